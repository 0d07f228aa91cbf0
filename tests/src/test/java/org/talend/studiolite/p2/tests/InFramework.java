package org.talend.studiolite.p2.tests;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside the Equinox framework that the host stand-in starts: outside, it starts the host with the
 * application {@code org.talend.studiolite.p2.tests.junit} on a new install folder and reports what that run
 * recorded; inside, it runs the class as JUnit does.
 */
public class InFramework extends BlockJUnit4ClassRunner {

    /** Set on the process the host runs in. */
    static final String INSIDE = "host.inFramework";

    /** JVM options for the host process, such as system properties the code reads at start. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface VmArgs {

        String[] value();
    }

    /** Runs the class in a workbench that the host's advisor opens, under Xvfb; the tests run off the UI thread. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Workbench {
    }

    public InFramework(Class<?> klass) throws InitializationError {
        super(klass);
    }

    @Override
    public void run(RunNotifier notifier) {
        if (Boolean.getBoolean(INSIDE)) {
            super.run(notifier);
            return;
        }
        Class<?> klass = getTestClass().getJavaClass();
        Map<String, String> results = new HashMap<>();
        String output;
        try {
            File install = Host.newInstall(klass.getSimpleName());
            File resultFile = new File(install, "junit.results");
            List<String> vmArgs = new ArrayList<>(List.of("-D" + INSIDE + "=true"));
            VmArgs extra = klass.getAnnotation(VmArgs.class);
            if (extra != null) {
                vmArgs.addAll(List.of(extra.value()));
            }
            List<String> args = new ArrayList<>(List.of("-application", "org.talend.studiolite.p2.tests.junit",
                    "-testClass", klass.getName(), "-results", resultFile.getPath()));
            if (klass.isAnnotationPresent(Workbench.class)) {
                args.add(JUnitApplication.WORKBENCH);
            }
            Host.Run run = Host.run(install, vmArgs, args.toArray(new String[0]));
            output = run.output;
            if (resultFile.exists()) {
                for (String line : Files.readAllLines(resultFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t", 2);
                    results.merge(parts[0], parts.length > 1 ? parts[1] : "", (a, b) -> a + "\n" + b);
                }
            }
        } catch (Exception e) {
            output = e.toString();
        }
        String classFailure = results.get(JUnitApplication.CLASS);
        for (FrameworkMethod method : getChildren()) {
            Description d = describeChild(method);
            if (isIgnored(method)) {
                notifier.fireTestIgnored(d);
                continue;
            }
            notifier.fireTestStarted(d);
            String result = results.get(method.getName());
            if (result == null || classFailure != null) {
                String why = classFailure != null ? decode(classFailure) : "The test did not run in the framework";
                notifier.fireTestFailure(new Failure(d, new AssertionError(why + "\n--- host output ---\n" + tail(output))));
            } else if (!result.isEmpty()) {
                notifier.fireTestFailure(new Failure(d, new AssertionError(decode(result))));
            }
            notifier.fireTestFinished(d);
        }
    }

    private static String decode(String encoded) {
        StringBuilder text = new StringBuilder();
        for (String part : encoded.split("\n")) {
            if (!part.isEmpty()) {
                text.append(new String(Base64.getDecoder().decode(part), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static String tail(String output) {
        return output.length() > 20000 ? output.substring(output.length() - 20000) : output;
    }
}
