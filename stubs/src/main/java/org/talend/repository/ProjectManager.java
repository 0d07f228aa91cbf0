package org.talend.repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.talend.commons.utils.workbench.resources.ResourceUtils;
import org.talend.core.model.general.Project;

/**
 * Host stand-in: the host's projects. A project is current once the host has opened it ({@link #openProject}): an
 * Eclipse project of the workspace (the instance area) whose folder is named by the technical label. There is no
 * remote connection, so no project has a branch, and no project references another.
 */
public final class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    private final Map<String, String> originVersions = new HashMap<>();

    private Project currentProject;

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    /**
     * What the host's logon does with a local project: creates its Eclipse project in the workspace when missing,
     * opens it and makes it the current project.
     *
     * @param type the project's product type, such as DI, or null
     * @param originVersion the product version that created the project, such as 8.0.1
     */
    public Project openProject(String label, String technicalLabel, String type, String originVersion)
            throws CoreException {
        IProject project = ResourceUtils.getProject(technicalLabel);
        if (!project.exists()) {
            project.create(new NullProgressMonitor());
        }
        project.open(new NullProgressMonitor());
        currentProject = new Project(label, technicalLabel, new org.talend.core.model.properties.Project(type));
        originVersions.put(label, originVersion);
        return currentProject;
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    public List<Project> getAllReferencedProjects() {
        return Collections.emptyList();
    }

    public List<Project> getAllReferencedProjects(Project project, boolean withSubProjects) {
        return Collections.emptyList();
    }

    /**
     * @return the label of each project opened to the product version that created it
     */
    public Map<String, String> getProjectLabelWithOriginVersion() {
        return Collections.unmodifiableMap(originVersions);
    }

    public String getMainProjectBranch(String technicalLabel) {
        return null;
    }

    public String getMainProjectBranch(Project project) {
        return null;
    }

    public static String getCurrentBranchLabel(Project project) {
        return null;
    }
}
