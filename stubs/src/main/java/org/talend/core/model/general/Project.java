package org.talend.core.model.general;

import java.util.Objects;

/**
 * Host stand-in: a project of the host's repository, named by its label and its technical label (the name of its
 * folder in the workspace). Projects are local here (no remote repository) and reference no other project, so each
 * is a main project.
 */
public class Project {

    private final String label;

    private final String technicalLabel;

    private final org.talend.core.model.properties.Project emfProject;

    public Project(String label, String technicalLabel) {
        this(label, technicalLabel, new org.talend.core.model.properties.Project(null));
    }

    public Project(String label, String technicalLabel, org.talend.core.model.properties.Project emfProject) {
        this.label = label;
        this.technicalLabel = technicalLabel;
        this.emfProject = emfProject;
    }

    public String getLabel() {
        return label;
    }

    public String getTechnicalLabel() {
        return technicalLabel;
    }

    public org.talend.core.model.properties.Project getEmfProject() {
        return emfProject;
    }

    /**
     * @return true: no remote (server) connection exists here, so every project is local
     */
    public boolean isLocal() {
        return true;
    }

    public boolean isMainProject() {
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
