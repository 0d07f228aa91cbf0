package org.talend.repository.model;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service giving the repository factory.
 */
public interface IProxyRepositoryService {

    IProxyRepositoryFactory getProxyRepositoryFactory();

    static IProxyRepositoryService get() {
        return HostServices.get(IProxyRepositoryService.class);
    }
}
