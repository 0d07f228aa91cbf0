package org.talend.studiolite.p2.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the host stand-in in its own process, as the README's start command does, with the test bundle installed
 * beside the project's bundles.
 */
public final class Host {

    /** The install folder, the exit code and what the process printed. */
    public static final class Run {

        public final File install;

        public final int exitCode;

        public final String output;

        Run(File install, int exitCode, String output) {
            this.install = install;
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private Host() {
    }

    /** A new, empty install folder for the given name. */
    public static File newInstall(String name) throws IOException {
        File install = new File(System.getProperty("host.work", "target/host"), name).getAbsoluteFile();
        if (install.exists()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(install.toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        install.mkdirs();
        return install;
    }

    /**
     * Runs the host stand-in on the install folder with the given JVM options and Eclipse arguments. Secure storage
     * is kept in the install folder.
     */
    public static Run run(File install, List<String> vmArgs, String... args) throws Exception {
        File keyring = new File(install, "secure_storage");
        File password = new File(install.getParentFile(), install.getName() + ".password");
        Files.writeString(password.toPath(), "test-password");
        List<String> cmd = new ArrayList<>();
        if (Arrays.asList(args).contains(JUnitApplication.WORKBENCH)) {
            // A display of its own for each run.
            cmd.addAll(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1600x1200x24"));
        }
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(vmArgs);
        cmd.addAll(Arrays.asList("-jar", System.getProperty("host.launcher"), "--install", install.getPath(),
                "--bundle", System.getProperty("host.testBundle")));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("-consoleLog", "-eclipse.keyring", keyring.getPath(), "-eclipse.password",
                password.getPath()));
        File log = new File(install.getParentFile(), install.getName() + ".log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            // xvfb-run leaves its children running
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        return new Run(install, p.exitValue(), Files.readString(log.toPath(), StandardCharsets.UTF_8));
    }
}
