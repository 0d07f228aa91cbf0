package org.talend.repository.preference;

import org.eclipse.jface.preference.PreferencePage;

/**
 * Host stand-in: the base of the pages of the host's project settings dialog
 * ({@link org.talend.repository.ui.dialog.ProjectSettingsPreferenceDialog}).
 */
public abstract class ProjectSettingPage extends PreferencePage {

    private static boolean restart;

    public abstract void refresh();

    /**
     * Asks the project settings dialog to restart the studio once it closes with OK.
     */
    public static void setRestart(boolean needRestart) {
        restart = needRestart;
    }

    public static boolean isRestart() {
        return restart;
    }
}
