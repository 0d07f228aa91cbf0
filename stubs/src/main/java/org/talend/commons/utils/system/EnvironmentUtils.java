package org.talend.commons.utils.system;

import org.eclipse.core.runtime.Platform;

/**
 * Host stand-in: the host's test of the operating system.
 */
public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    public static boolean isWindowsSystem() {
        return Platform.OS_WIN32.equals(getEnvOs());
    }

    public static boolean isLinuxUnixSystem() {
        return Platform.OS_LINUX.equals(getEnvOs());
    }

    public static boolean isMacOsSytem() {
        return Platform.OS_MACOSX.equals(getEnvOs());
    }

    public static String getEnvOs() {
        return Platform.getOS();
    }
}
