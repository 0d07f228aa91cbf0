package host.stubs;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Host stand-in: how the host's service interfaces find their implementation, in the OSGi service registry.
 */
public final class HostServices {

    private HostServices() {
    }

    /**
     * @return the registered service of that type, or null when none is registered
     */
    public static <T> T get(Class<T> type) {
        BundleContext context = FrameworkUtil.getBundle(HostServices.class).getBundleContext();
        ServiceReference<T> ref = context == null ? null : context.getServiceReference(type);
        return ref == null ? null : context.getService(ref);
    }
}
