package host.stubs;

import java.io.File;

import org.talend.configurator.common.utils.Utils;
import org.talend.core.runtime.services.IDesignerMavenService;

/**
 * Host stand-in: the host's Maven service; the local repository is {@code <configuration>/.m2/repository}.
 */
public class DesignerMavenService implements IDesignerMavenService {

    @Override
    public String getLocalRepositoryPath() {
        return new File(Utils.getConfigurationFolder(), ".m2/repository").getPath();
    }
}
