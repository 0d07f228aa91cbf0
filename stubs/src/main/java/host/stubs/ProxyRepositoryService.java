package host.stubs;

import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.model.IRepositoryService;

/**
 * Host stand-in: the host's repository factory, registered as a service (and as the host's
 * repository service, which gives the same factory). Work units run at once; the logon is
 * finished once the host has opened a project in a running workbench.
 */
public class ProxyRepositoryService implements IProxyRepositoryService, IRepositoryService, IProxyRepositoryFactory {

    @Override
    public IProxyRepositoryFactory getProxyRepositoryFactory() {
        return this;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void executeRepositoryWorkUnit(RepositoryWorkUnit workUnit) {
        try {
            workUnit.executeRun();
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public boolean isFullLogonFinished() {
        return ProjectManager.getInstance().getCurrentProject() != null && PlatformUI.isWorkbenchRunning();
    }
}
