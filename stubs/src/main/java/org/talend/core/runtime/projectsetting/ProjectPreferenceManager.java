package org.talend.core.runtime.projectsetting;

import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.talend.commons.utils.workbench.resources.ResourceUtils;
import org.talend.core.model.general.Project;

/**
 * Host stand-in: the settings of a project, kept in the project's own folder ({@code .settings/<qualifier>.prefs}).
 */
public class ProjectPreferenceManager {

    private final IEclipsePreferences preferences;

    public ProjectPreferenceManager(Project project, String qualifier, boolean isCommon) {
        preferences = new ProjectScope(ResourceUtils.getProject(project.getTechnicalLabel())).getNode(qualifier);
    }

    public String getValue(String key) {
        return preferences.get(key, null);
    }
}
