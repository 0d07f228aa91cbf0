package org.talend.repository;

import org.talend.core.model.general.Project;

/**
 * Host stand-in: the host's projects. No logon runs here, so no project is current, and there is no remote
 * connection, so no project has a branch.
 */
public final class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project getCurrentProject() {
        return null;
    }

    public String getMainProjectBranch(String technicalLabel) {
        return null;
    }

    public String getMainProjectBranch(Project project) {
        return null;
    }
}
