package org.talend.core.ui;

import org.talend.core.runtime.maven.MavenArtifact;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's record of the patches installed (registered: {@code host.stubs.InstalledPatchService}).
 */
public interface IInstalledPatchService {

    /**
     * @return the name of the latest installed patch, or null
     */
    String getLatestInstalledVersion(boolean withPatchName);

    /**
     * @return the product version of the latest installed patch, or null
     */
    String getLatestInstalledPatchVersion();

    /**
     * @return the latest patch installed through p2, or null
     */
    MavenArtifact getLastIntalledP2Patch();

    /**
     * Records an installed patch; info is {@code <patch id>,<patch name>,<version>}.
     */
    void updatePatchInstalled(String info, String version, String comment);

    static IInstalledPatchService get() {
        return HostServices.get(IInstalledPatchService.class);
    }
}
