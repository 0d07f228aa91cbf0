package org.talend.core.ui.services;

import org.eclipse.core.runtime.IProgressMonitor;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's service for projects kept in git. No remote project is opened here, so none is
 * registered.
 */
public interface IGitUIProviderService {

    /**
     * @return true when a restart is needed; throws OperationCanceledException when the user cancels
     */
    boolean migrateOption(IProgressMonitor monitor, String newVersion, boolean doUpdate);

    static IGitUIProviderService get() {
        return HostServices.get(IGitUIProviderService.class);
    }
}
