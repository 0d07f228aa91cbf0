package org.talend.core.services;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.model.general.Project;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service for the management server. None is registered here: there is no server.
 */
public interface ICoreTisService {

    void syncProjectUpdateSettingsFromServer(IProgressMonitor monitor, Project project) throws Exception;

    static ICoreTisService get() {
        return HostServices.get(ICoreTisService.class);
    }
}
