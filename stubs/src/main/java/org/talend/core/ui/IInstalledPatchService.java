package org.talend.core.ui;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's record of the patches installed. No patch has been installed here, so none is
 * registered.
 */
public interface IInstalledPatchService {

    String getLatestInstalledVersion(boolean withPatchName);

    static IInstalledPatchService get() {
        return HostServices.get(IInstalledPatchService.class);
    }
}
