package org.talend.repository.ui.dialog;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.talend.repository.preference.ProjectSettingPage;

/**
 * Host stand-in: the host's project settings dialog, a preference dialog holding the project setting pages.
 */
public class ProjectSettingsPreferenceDialog extends PreferenceDialog {

    public ProjectSettingsPreferenceDialog(Shell parentShell, PreferenceManager manager) {
        super(parentShell, manager);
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
