package host.stubs;

import org.talend.core.ui.branding.IBrandingService;

/**
 * Host stand-in: the branding of the host's own product (not an OEM one), registered as a service.
 */
public class BrandingService implements IBrandingService {

    @Override
    public boolean isPoweredbyTalend() {
        return true;
    }
}
