package org.talend.commons.utils.workbench.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Host stand-in: the host's access to the Eclipse projects of its workspace.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @return the workspace's project named by the technical label
     */
    public static IProject getProject(String technicalLabel) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(technicalLabel);
    }
}
