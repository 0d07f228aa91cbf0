package org.talend.core.model.general;

import java.util.Objects;

/**
 * Host stand-in: a project of the host's repository, named by its label and its technical label (the name of its
 * folder in the workspace).
 */
public class Project {

    private final String label;

    private final String technicalLabel;

    public Project(String label, String technicalLabel) {
        this.label = label;
        this.technicalLabel = technicalLabel;
    }

    public String getLabel() {
        return label;
    }

    public String getTechnicalLabel() {
        return technicalLabel;
    }

    /**
     * @return true: no remote (server) connection exists here, so every project is local
     */
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Project && Objects.equals(technicalLabel, ((Project) obj).technicalLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(technicalLabel);
    }

    @Override
    public String toString() {
        return label;
    }
}
