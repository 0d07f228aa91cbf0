package host.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.talend.configurator.common.utils.Utils;
import org.talend.core.runtime.maven.MavenArtifact;
import org.talend.core.ui.IInstalledPatchService;

/**
 * Host stand-in: the host's install history of patches, one line {@code info<TAB>version<TAB>comment} per installed
 * patch in {@code <configuration>/installed_patches}, the latest last.
 */
public class InstalledPatchService implements IInstalledPatchService {

    public static File historyFile() {
        return new File(Utils.getConfigurationFolder(), "installed_patches");
    }

    private static String[] latest() {
        try {
            List<String> lines = historyFile().exists() ? Files.readAllLines(historyFile().toPath(), StandardCharsets.UTF_8)
                    : List.of();
            return lines.isEmpty() ? null : lines.get(lines.size() - 1).split("\t", -1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getLatestInstalledVersion(boolean withPatchName) {
        String[] latest = latest();
        String[] info = latest == null ? null : latest[0].split(",");
        return info == null || info.length < 2 ? null : info[1];
    }

    @Override
    public String getLatestInstalledPatchVersion() {
        String[] latest = latest();
        return latest == null ? null : latest[1];
    }

    @Override
    public MavenArtifact getLastIntalledP2Patch() {
        String version = getLatestInstalledPatchVersion();
        if (version == null) {
            return null;
        }
        MavenArtifact artifact = new MavenArtifact();
        artifact.setVersion(version);
        return artifact;
    }

    @Override
    public void updatePatchInstalled(String info, String version, String comment) {
        try {
            Files.writeString(historyFile().toPath(), info + "\t" + version + "\t" + comment + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
