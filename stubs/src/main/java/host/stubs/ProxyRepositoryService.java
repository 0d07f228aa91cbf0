package host.stubs;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.model.IProxyRepositoryService;

/**
 * Host stand-in: the host's repository factory, registered as a service. Work units run at once; no logon runs here.
 */
public class ProxyRepositoryService implements IProxyRepositoryService, IProxyRepositoryFactory {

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
        return false;
    }
}
