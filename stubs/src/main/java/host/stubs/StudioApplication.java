package host.stubs;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.talend.commons.CommonsPlugin;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * Host stand-in: the host studio's application, which is not available here. It starts as the host starts once the
 * framework is up: log output on the console, a headless run (no workbench), then the p2 service's preload.
 */
public class StudioApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        BasicConfigurator.configure();
        CommonsPlugin.setHeadless(true);
        context.applicationRunning();
        boolean restart = IStudioLiteP2Service.get().preload(new NullProgressMonitor());
        System.out.println("Studio started");
        return restart ? EXIT_RESTART : EXIT_OK;
    }

    @Override
    public void stop() {
        // nothing runs in the background
    }
}
