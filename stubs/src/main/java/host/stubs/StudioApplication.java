package host.stubs;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Host stand-in: the host studio's application, which is not available here. It starts as the host starts once the
 * framework is up.
 */
public class StudioApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        context.applicationRunning();
        System.out.println("Studio started");
        return EXIT_OK;
    }

    @Override
    public void stop() {
        // nothing runs in the background
    }
}
