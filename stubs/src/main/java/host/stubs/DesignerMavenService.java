package host.stubs;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.talend.core.runtime.services.IDesignerMavenService;

/**
 * Host stand-in: the host's Maven service; the local repository is {@code <configuration>/.m2/repository}.
 */
public class DesignerMavenService implements IDesignerMavenService {

    @Override
    public String getLocalRepositoryPath() {
        return new File(Platform.getConfigurationLocation().getURL().getFile(), ".m2/repository").getPath();
    }
}
