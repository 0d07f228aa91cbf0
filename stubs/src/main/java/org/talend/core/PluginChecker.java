package org.talend.core;

import org.eclipse.core.runtime.Platform;

/**
 * Host stand-in: the host's test of which optional plug-ins are installed.
 */
public final class PluginChecker {

    private PluginChecker() {
    }

    public static boolean isSWTBotLoaded() {
        return Platform.getBundle("org.eclipse.swtbot.eclipse.finder") != null;
    }
}
