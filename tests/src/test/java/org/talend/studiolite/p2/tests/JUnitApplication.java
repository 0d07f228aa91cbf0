package org.talend.studiolite.p2.tests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.FrameworkUtil;

import host.stubs.StudioWorkbenchAdvisor;

/**
 * Runs one test class inside the framework and records, per test method, an empty line when it passed or its failure,
 * for {@link InFramework} to report.
 */
public class JUnitApplication implements IApplication {

    /** The key of a failure that is no test method's, such as one in a {@code @BeforeClass}. */
    static final String CLASS = "*";

    /** The argument that runs the class in a workbench. */
    static final String WORKBENCH = "-workbench";

    @Override
    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        String testClass = null;
        Path results = null;
        boolean workbench = false;
        for (int i = 0; i < args.length; i++) {
            if (WORKBENCH.equals(args[i])) {
                workbench = true;
            } else if (i + 1 == args.length) {
                break;
            } else if ("-testClass".equals(args[i])) {
                testClass = args[i + 1];
            } else if ("-results".equals(args[i])) {
                results = Path.of(args[i + 1]);
            }
        }
        context.applicationRunning();
        // the code's log lines go to the run's output, as the host's application sets them up
        BasicConfigurator.configure();
        Path out = results;
        Files.deleteIfExists(out);
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {

            @Override
            public void testFinished(Description d) throws IOException {
                record(out, d.getMethodName(), "");
            }

            @Override
            public void testFailure(Failure f) throws IOException {
                String name = f.getDescription().getMethodName();
                record(out, name == null ? CLASS : name,
                        Base64.getEncoder().encodeToString(f.getTrace().getBytes(StandardCharsets.UTF_8)));
            }
        });
        Class<?> klass = FrameworkUtil.getBundle(getClass()).loadClass(testClass);
        if (!workbench) {
            return core.run(klass).wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
        }
        AtomicBoolean passed = new AtomicBoolean();
        Display display = PlatformUI.createDisplay();
        PlatformUI.createAndRunWorkbench(display, new StudioWorkbenchAdvisor() {

            @Override
            public void postStartup() {
                super.postStartup();
                Thread tests = new Thread(() -> {
                    try {
                        passed.set(core.run(klass).wasSuccessful());
                    } finally {
                        display.asyncExec(() -> {
                            // dialogs a failed test left open would keep the workbench from closing
                            for (Shell shell : display.getShells()) {
                                if (!shell.isDisposed() && shell.getData() instanceof Window) {
                                    ((Window) shell.getData()).close();
                                }
                            }
                            display.asyncExec(() -> PlatformUI.getWorkbench().close());
                        });
                    }
                }, "tests");
                tests.setDaemon(true);
                tests.start();
            }
        });
        return passed.get() ? EXIT_OK : Integer.valueOf(1);
    }

    private static void record(Path out, String key, String value) throws IOException {
        Files.writeString(out, key + "\t" + value + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    @Override
    public void stop() {
        // the run ends by itself
    }

}
