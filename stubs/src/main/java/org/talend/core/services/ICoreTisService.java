package org.talend.core.services;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.model.general.Project;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service for the management server, registered by {@link host.stubs.CoreTisService}.
 */
public interface ICoreTisService {

    void syncProjectUpdateSettingsFromServer(IProgressMonitor monitor, Project project) throws Exception;

    static ICoreTisService get() {
        return HostServices.get(ICoreTisService.class);
    }
}
