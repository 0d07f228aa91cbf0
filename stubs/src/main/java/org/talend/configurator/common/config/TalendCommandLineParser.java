package org.talend.configurator.common.config;

import org.talend.commons.utils.system.EclipseCommandLine;

/**
 * Host stand-in: the host's reading of the launch command.
 */
public final class TalendCommandLineParser {

    private TalendCommandLineParser() {
    }

    /**
     * @return the value that follows the argument in the launch command, or null
     */
    public static String getEclipseCommandProperty(String key) {
        return EclipseCommandLine.getEclipseArgument(key);
    }
}
