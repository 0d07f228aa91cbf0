package host.stubs;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.CommonsPlugin;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * Host stand-in: the host studio's application, which is not available here. It starts as the host starts once the
 * framework is up: log output on the console, the p2 service's preload, then the workbench, or nothing more in a
 * headless run (one without a display).
 */
public class StudioApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        BasicConfigurator.configure();
        CommonsPlugin.setHeadless(System.getenv("DISPLAY") == null);
        context.applicationRunning();
        boolean restart = IStudioLiteP2Service.get().preload(new NullProgressMonitor());
        System.out.println("Studio started");
        if (restart) {
            return EXIT_RESTART;
        }
        if (CommonsPlugin.isHeadless()) {
            return EXIT_OK;
        }
        Display display = PlatformUI.createDisplay();
        int code = PlatformUI.createAndRunWorkbench(display, new StudioWorkbenchAdvisor());
        return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
    }

    @Override
    public void stop() {
        // the workbench closes itself
    }
}
