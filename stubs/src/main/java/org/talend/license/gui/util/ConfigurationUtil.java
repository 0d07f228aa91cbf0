package org.talend.license.gui.util;

/**
 * Host stand-in: the host's licence configuration, which it reloads after a new licence; there is none here.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void reset() {
        // no licence configuration is held
    }
}
