package org.talend.core.ui.branding;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's branding service; false from isPoweredbyTalend() means an OEM product.
 */
public interface IBrandingService {

    boolean isPoweredbyTalend();

    static IBrandingService get() {
        return HostServices.get(IBrandingService.class);
    }
}
