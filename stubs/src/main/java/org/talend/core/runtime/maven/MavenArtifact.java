package org.talend.core.runtime.maven;

/**
 * Host stand-in: the host's description of a Maven artifact (here only its version).
 */
public class MavenArtifact {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
