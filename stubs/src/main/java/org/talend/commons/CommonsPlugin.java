package org.talend.commons;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Host stand-in: the host's commons plug-in: its log output and its run modes. Headless is set by the application that
 * starts; the script, TUJ and JUnit modes of the host are never on here.
 */
public final class CommonsPlugin {

    private static boolean headless;

    static {
        // the host's log output goes to the console, unless the starting application has set it up already
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
    }

    private CommonsPlugin() {
    }

    public static boolean isHeadless() {
        return headless;
    }

    public static void setHeadless(boolean isHeadless) {
        headless = isHeadless;
    }

    public static boolean isScriptCmdlineMode() {
        return false;
    }

    public static boolean isTUJTest() {
        return false;
    }

    public static boolean isDebugMode() {
        return Platform.inDebugMode();
    }

    public static boolean isJUnitTest() {
        return false;
    }

    /** On with the launch switch -dev. */
    public static boolean isDevMode() {
        return Platform.inDevelopmentMode();
    }

    public static boolean isWorkbenchCreated() {
        return PlatformUI.isWorkbenchRunning();
    }
}
