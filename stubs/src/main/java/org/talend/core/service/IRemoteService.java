package org.talend.core.service;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service for remote (server) projects. None is registered here: projects are local.
 */
public interface IRemoteService {

    boolean isRemotesConnection();

    static IRemoteService get() {
        return HostServices.get(IRemoteService.class);
    }
}
