package org.talend.repository.model;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's repository service, giving the same repository factory as IProxyRepositoryService.
 */
public interface IRepositoryService {

    IProxyRepositoryFactory getProxyRepositoryFactory();

    static IRepositoryService get() {
        return HostServices.get(IRepositoryService.class);
    }
}
