package host.stubs;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.model.general.Project;
import org.talend.core.services.ICoreTisService;

/**
 * Host stand-in: the host's service for the management server, registered as a service. The management server is not
 * rebuilt: there is no server to sync from, so the project's update settings stay as they stand.
 */
public class CoreTisService implements ICoreTisService {

    @Override
    public void syncProjectUpdateSettingsFromServer(IProgressMonitor monitor, Project project) throws Exception {
    }
}
