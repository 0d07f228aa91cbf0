package org.talend.commons.utils.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host stand-in: the host's access to the launch command. Arguments are read from {@code eclipse.commands}; the
 * command of the next launch is {@code eclipse.exitdata} (one argument a line), which starts as the current command.
 */
public final class EclipseCommandLine {

    private static final String COMMANDS = "eclipse.commands";

    private static final String EXIT_DATA = "eclipse.exitdata";

    private static final String VMARGS = "-vmargs";

    private EclipseCommandLine() {
    }

    /**
     * @return the value that follows the argument in the launch command, or null
     */
    public static String getEclipseArgument(String key) {
        List<String> args = lines(System.getProperty(COMMANDS));
        int i = args.indexOf(key);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }

    public static void updateOrCreateExitDataPropertyWithCommand(String command, String value, boolean delete) {
        updateOrCreateExitDataPropertyWithCommand(command, value, delete, false);
    }

    /**
     * A value sets the argument with that value; no value and delete removes the argument (with its value unless it
     * is a flag); no value and no delete adds the argument as a flag.
     */
    public static void updateOrCreateExitDataPropertyWithCommand(String command, String value, boolean delete,
            boolean isFlagOnly) {
        String exitData = System.getProperty(EXIT_DATA);
        List<String> args = lines(exitData == null || exitData.isBlank() ? System.getProperty(COMMANDS) : exitData);
        int i = args.indexOf(command);
        if (i >= 0) {
            boolean hasValue = !isFlagOnly && i + 1 < args.size() && !args.get(i + 1).startsWith("-");
            args.remove(i);
            if (hasValue) {
                args.remove(i);
            }
        }
        if (value != null || !delete) {
            int at = args.indexOf(VMARGS) >= 0 ? args.indexOf(VMARGS) : args.size();
            args.add(at, command);
            if (value != null) {
                args.add(at + 1, value);
            }
        }
        System.setProperty(EXIT_DATA, String.join("\n", args) + "\n");
    }

    private static List<String> lines(String text) {
        List<String> args = new ArrayList<>();
        if (text != null) {
            Arrays.stream(text.split("\n")).filter(s -> !s.isEmpty()).forEach(args::add);
        }
        return args;
    }
}
