/*
 * Adds and removes JVM arguments for the installed application in two places: the .ini files in
 * the install folder, and the JVM argument array of an Equinox LauncherData. Argument strings are
 * split on "|", and a literal backslash-n inside a part joins several lines into one multi-line
 * argument (see getArgLines). addArgs and removeArgs rewrite what follows the "-vmargs" marker in
 * each .ini file, then mirror the change into the "eclipse.exitdata" system property. The static
 * LauncherData methods return what they changed, so the matching revert method can undo exactly
 * that.
 */
package org.talend.studiolite.p2.touchpoint.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;

public class JVMArgumentUtil {

    private static final ILog logger = Platform.getLog(JVMArgumentUtil.class);

    /**
     * Null until the first getConfigFiles call, then cached for the object's life; an empty list
     * is cached too when listing failed, so it is not retried.
     */
    private List<File> iniFiles = null;

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * A file that cannot be read is logged and skipped, but a write failure returns an error at
     * once, leaving earlier files rewritten and the exit data untouched; the "ci.mode" check makes
     * the whole call a no-op.
     */
    public IStatus addArgs(String argLine) {
        boolean ciMode = Boolean.getBoolean("ci.mode"); //$NON-NLS-1$
        if (ciMode) {
            return Status.OK_STATUS;
        }
        List<File> configFiles = getConfigFiles();
        if (configFiles.isEmpty()) {
            return Status.error("Failed to list all ini files.");
        }
        List<String> args = getArgLines(argLine);
        for (File iniFile : configFiles) {
            List<String> lines = null;
            try {
                lines = Files.readAllLines(iniFile.toPath()).stream().map(String::trim).collect(Collectors.toList());
            } catch (IOException e) {
                logger.error("Failed to read from " + iniFile.getAbsolutePath(), e);
                continue;
            }
            List<String> vmargs = getVMArgs(lines);
            // Removing before appending moves any argument already present to the end instead of
            // duplicating it; a multi-line one stands in the file as its parts.
            vmargs.removeAll(args.stream().flatMap(arg -> Stream.of(arg.split("\n"))).collect(Collectors.toList()));
            vmargs.addAll(args);
            // Example: args ["-Xmx2g", "-Da=1\n-Db=2"] and file vmargs ["-Xmx1g", "-Xmx2g"] give
            // ["-Xmx1g", "-Xmx2g", "-Da=1\n-Db=2"], then ["-Xmx1g", "-Xmx2g", "-Da=1", "-Db=2"],
            // so the file gets one line per part.
            List<String> specialArgs = vmargs.stream().filter(arg -> arg.contains("\n")).collect(Collectors.toList());
            if (!specialArgs.isEmpty()) {
                vmargs.removeAll(specialArgs);
                vmargs.addAll(
                        specialArgs.stream().flatMap(arg -> Stream.of(arg.split("\n"))).collect(Collectors.toList()));
            }

            // Lines before the marker are kept and everything after it is replaced by vmargs; a
            // file without the marker gets it appended at its end.
            if (lines.contains("-vmargs")) {
                lines = new ArrayList<>(lines.subList(0, lines.indexOf("-vmargs") + 1));
            } else {
                lines.add("-vmargs");
            }
            lines.addAll(vmargs);

            StringBuilder builder = new StringBuilder();
            lines.forEach(line -> builder.append(line).append("\n"));

            try {
                // Every line, the last included, ends with a newline; the whole file is
                // overwritten.
                Files.write(iniFile.toPath(), builder.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                logger.error("Failed to write to " + iniFile.getAbsolutePath(), e);
                return Status.error("Failed to write to " + iniFile.getAbsolutePath(), e);
            }
        }
        addVMArgsToExitData(args);
        return Status.OK_STATUS;

    }

    /**
     * Single-line arguments are removed by exact match of a trimmed line; a multi-line argument is
     * removed only where its parts stand as consecutive lines in the same order.
     */
    public IStatus removeArgs(String argLine) {
        boolean ciMode = Boolean.getBoolean("ci.mode"); //$NON-NLS-1$
        if (ciMode) {
            return Status.OK_STATUS;
        }
        List<File> configFiles = getConfigFiles();
        if (configFiles.isEmpty()) {
            return Status.error("Failed to list all ini files.");
        }
        List<String> args = getArgLines(argLine);
        for (File iniFile : configFiles) {
            List<String> lines = null;
            try {
                lines = Files.readAllLines(iniFile.toPath()).stream().map(String::trim).collect(Collectors.toList());
            } catch (IOException e) {
                logger.error("Failed to read " + iniFile.getAbsolutePath(), e);
                continue;
            }
            List<String> vmargs = getVMArgs(lines);

            // A file with no marker or nothing after it is left as is.
            if (vmargs.isEmpty()) {
                continue;
            }

            // Multi-line arguments never equal a single line, so only single-line ones go here;
            // the rest are cut from the joined text below.
            vmargs.removeAll(args);
            StringBuilder vmargsBuilder = new StringBuilder();
            vmargs.forEach(arg -> vmargsBuilder.append(arg).append("\n"));
            String vmargsContent = vmargsBuilder.toString();

            List<String> specialArgs = args.stream().filter(arg -> arg.contains("\n")).collect(Collectors.toList());

            for (String specialArg : specialArgs) {
                vmargsContent = StringUtils.remove(vmargsContent, specialArg + "\n");
            }
            int vmargsIndex = lines.indexOf("-vmargs");
            // If nothing is left after the removal, the "-vmargs" marker is dropped as well. The
            // index is never -1 here because a file without the marker has empty vmargs and is
            // skipped above.
            lines = new ArrayList<>(
                    lines.subList(0, StringUtils.isNotBlank(vmargsContent) ? vmargsIndex + 1 : vmargsIndex));

            StringBuilder builder = new StringBuilder();
            lines.forEach(line -> builder.append(line).append("\n"));
            // Trimming drops the trailing newline, so unlike addArgs the rewritten file does not
            // end with one.
            builder.append(vmargsContent.trim());

            try {
                Files.write(iniFile.toPath(), builder.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                logger.error("Failed to write " + iniFile.getAbsolutePath(), e);
                return Status.error("Failed to write " + iniFile.getAbsolutePath(), e);
            }
        }
        removeVMArgsFromExitData(args);
        return Status.OK_STATUS;
    }

    /**
     * Lists only the direct children of the install location whose names end in ".ini"; any
     * exception while resolving the folder is logged and leaves the list empty, as does a location
     * that is not a directory.
     */
    protected List<File> getConfigFiles() {
        if (iniFiles == null) {
            File[] files = null;
            try {
                File installFolder = URIUtil.toFile(URIUtil.toURI(Platform.getInstallLocation().getURL()));
                files = installFolder.listFiles(f -> {
                    return f.getName().endsWith(".ini"); //$NON-NLS-1$
                });
            } catch (Exception e1) {
                logger.error("Failed to get studio configuration files", e1);
            }
            iniFiles = files != null ? Arrays.asList(files) : Collections.emptyList();
        }
        return iniFiles;
    }

    /**
     * Returns the trimmed lines after the first line equal to "-vmargs"; with no marker the result
     * is empty.
     */
    private List<String> getVMArgs(List<String> lines) {
        boolean foundVMArgs = false;
        List<String> vmargs = new ArrayList<>();
        for (String line : lines) {
            if (!foundVMArgs) {
                if ("-vmargs".equals(line)) {
                    foundVMArgs = true;
                }
                continue;
            }
            vmargs.add(line);
        }
        return vmargs;
    }

    /**
     * Lines before "-vmargs" go to aboves, the marker and what follows to belows. Each argument
     * missing from a part is inserted at index 1 of it, walking the arguments backwards so they
     * keep their given order. Example: "a\nb\n-vmargs\nc" with ["x", "y"] gives aboves [a, x, y,
     * b] and belows [-vmargs, x, y, c].
     */
    private void addVMArgsToExitData(List<String> args) {
        String exitData = System.getProperty("eclipse.exitdata");
        if (StringUtils.isBlank(exitData)) {
            return;
        }

        List<String> lines = Arrays.asList(exitData.split("\n"));
        int vmArgsIndex = lines.indexOf("-vmargs");
        if (vmArgsIndex < 0) {
            return;
        }

        List<String> aboves = new ArrayList<>();
        List<String> belows = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (i < vmArgsIndex) {
                aboves.add(line);
            } else {
                belows.add(line);
            }
        }
        for (int i = args.size() - 1; i >= 0; i--) {
            String arg = args.get(i);
            if (!aboves.contains(arg)) {
                aboves.add(1, arg);
            }
            if (!belows.contains(arg)) {
                belows.add(1, arg);
            }
        }
        StringBuilder builder = new StringBuilder();
        Stream.concat(aboves.stream(), belows.stream()).forEach(item -> {
            builder.append(item).append("\n");
        });

        System.setProperty("eclipse.exitdata", builder.toString());
    }

    /**
     * Each argument followed by a newline is cut as text anywhere in the exit data, both above and
     * below the marker.
     */
    private void removeVMArgsFromExitData(List<String> args) {
        String exitData = System.getProperty("eclipse.exitdata");
        if (StringUtils.isBlank(exitData)) {
            return;
        }

        if (!exitData.contains("-vmargs")) {
            return;
        }

        for (String arg : args) {
            exitData = StringUtils.remove(exitData, arg + "\n");
        }
        System.setProperty("eclipse.exitdata", exitData);
    }

    /**
     * Example: "-Xmx2g| |-Da=1\\n-Db=2 " gives ["-Xmx2g", "-Da=1\n-Db=2"]; blank parts are dropped
     * and each part is trimmed after the newline conversion.
     */
    private static List<String> getArgLines(String argLine) {
        return Stream.of(argLine.split("\\|")).filter(arg -> StringUtils.isNotBlank(arg))
                .map(arg -> (arg.contains("\\n") ? arg.replace("\\n", "\n") : arg).trim()).collect(Collectors.toList());
    }

    /**
     * Appends only the arguments not already present and returns exactly those, in order, so that
     * revertUpdatedVMArgs removes nothing that was there before.
     */
    public static Collection<String> updateVMArgs(LauncherData launcherData, String argLine) {
        Collection<String> addedArgs = new ArrayList<>();
        List<String> newArgs = getArgLines(argLine);
        String[] jvmArgs = launcherData.getJvmArgs();
        List<String> curArgs = new LinkedList<>(Arrays.asList(jvmArgs));
        newArgs.forEach(arg -> {
            if (!curArgs.contains(arg)) {
                curArgs.add(arg);
                addedArgs.add(arg);
            }
        });
        launcherData.setJvmArgs(null);
        launcherData.setJvmArgs(curArgs.toArray(new String[0]));
        return addedArgs;
    }

    public static void revertUpdatedVMArgs(LauncherData launcherData, Collection<String> argsToRemove) {
        String[] jvmArgs = launcherData.getJvmArgs();
        List<String> curArgs = new LinkedList<>(Arrays.asList(jvmArgs));
        // removeAll drops every equal element; the arguments passed in were absent before
        // updateVMArgs added them.
        curArgs.removeAll(argsToRemove);
        launcherData.setJvmArgs(null);
        launcherData.setJvmArgs(curArgs.toArray(new String[0]));
    }

    /**
     * A single-line argument that is present loses its first occurrence only. Multi-line arguments
     * are then matched against the joined text, and their parts are reported as removed, one entry
     * each.
     */
    public static Collection<String> removeVMArgs(LauncherData launcherData, String argLine) {
        Collection<String> removedArgs = new ArrayList<>();
        String[] jvmArgs = launcherData.getJvmArgs();
        List<String> curArgs = new LinkedList<>(Arrays.asList(jvmArgs));
        List<String> removingArgs = getArgLines(argLine);
        for (String arg : removingArgs) {
            if (curArgs.contains(arg)) {
                curArgs.remove(arg);
                removedArgs.add(arg);
            }
        }
        // Each argument ends with a newline, so a multi-line argument matches at the end too.
        String vmargsContent = String.join("\n", curArgs) + "\n";
        List<String> specialArgs = removingArgs.stream().filter(arg -> arg.contains("\n")).collect(Collectors.toList());
        for (String specialArg : specialArgs) {
            // Matches only where the parts stand consecutively and in order in curArgs.
            if (vmargsContent.contains(specialArg)) {
                removedArgs.addAll(Arrays.asList(specialArg.split("\n")));
                vmargsContent = StringUtils.remove(vmargsContent, specialArg + "\n");
            }
        }

        // Nothing left gives no argument, not a single empty one.
        String[] newArgs = vmargsContent.isEmpty() ? new String[0] : vmargsContent.split("\n");
        launcherData.setJvmArgs(null);
        launcherData.setJvmArgs(newArgs);
        return removedArgs;
    }

    /**
     * Restored arguments go to the end of the list, not back to their former places.
     */
    public static void revertRemovedVMArgs(LauncherData launcherData, Collection<String> argsToAdd) {
        String[] jvmArgs = launcherData.getJvmArgs();
        List<String> curArgs = new LinkedList<>(Arrays.asList(jvmArgs));
        curArgs.addAll(argsToAdd);
        launcherData.setJvmArgs(null);
        launcherData.setJvmArgs(curArgs.toArray(new String[0]));
    }

}
