package org.talend.repository.ui.dialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.talend.repository.preference.ProjectSettingPage;

/**
 * Host stand-in: the host's project settings dialog, a preference dialog holding the project setting pages.
 */
public class ProjectSettingsPreferenceDialog extends PreferenceDialog {

    /** The extension point of the project setting pages (stubs/plugin.xml). */
    public static final String PAGES_EXTENSION_POINT = "host.stubs.projectSettingPages";

    public ProjectSettingsPreferenceDialog(Shell parentShell, PreferenceManager manager) {
        super(parentShell, manager);
    }

    /**
     * The dialog as the host opens it: with the pages contributed to {@link #PAGES_EXTENSION_POINT}, each made when
     * it is first shown.
     */
    public ProjectSettingsPreferenceDialog(Shell parentShell) {
        this(parentShell, new PreferenceManager());
        for (IConfigurationElement page : Platform.getExtensionRegistry().getConfigurationElementsFor(PAGES_EXTENSION_POINT)) {
            getPreferenceManager().addToRoot(new PreferenceNode(page.getAttribute("id"), page.getAttribute("name"), null, null) {

                @Override
                public void createPage() {
                    try {
                        IPreferencePage created = (IPreferencePage) page.createExecutableExtension("class");
                        created.setTitle(getLabelText());
                        setPage(created);
                    } catch (CoreException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }

    /**
     * Saves the pages, then restarts the studio when a page asked for it.
     */
    @Override
    protected void okPressed() {
        super.okPressed();
        if (ProjectSettingPage.isRestart()) {
            PlatformUI.getWorkbench().restart();
        }
    }

    /**
     * Closes the dialog as its Cancel button does.
     */
    public void exeCancelPressed() {
        cancelPressed();
    }
}
