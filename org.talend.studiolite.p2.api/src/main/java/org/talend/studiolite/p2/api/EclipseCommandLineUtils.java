package org.talend.studiolite.p2.api;

/**
 * Values of the command that launched the studio ({@code eclipse.commands}, one argument a line).
 */
public final class EclipseCommandLineUtils {

    private EclipseCommandLineUtils() {
    }

    /**
     * @return the value that follows the parameter, or null
     */
    public static String getEclipseCommandParamValue(String param) {
        String commands = System.getProperty("eclipse.commands");
        if (commands == null) {
            return null;
        }
        String[] lines = commands.split("\r?\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (param.equals(lines[i])) {
                return lines[i + 1];
            }
        }
        return null;
    }
}
