package org.talend.designer.runprocess;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service that builds and runs jobs. No job designer runs here, so none is registered.
 */
public interface IRunProcessService {

    void updateAllCodeCacheStatus(boolean isValid);

    static IRunProcessService get() {
        return HostServices.get(IRunProcessService.class);
    }
}
