package org.talend.core.runtime.services;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's Maven service (here only where the local repository is).
 */
public interface IDesignerMavenService {

    String getLocalRepositoryPath();

    static IDesignerMavenService get() {
        return HostServices.get(IDesignerMavenService.class);
    }
}
