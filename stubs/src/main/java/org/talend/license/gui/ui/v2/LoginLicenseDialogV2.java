package org.talend.license.gui.ui.v2;

import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's licence dialog. The licence stand-in always refuses: the dialog is declined, gives no
 * licence text and asks for no restart.
 */
public class LoginLicenseDialogV2 {

    public LoginLicenseDialogV2(Shell shell, int style) {
        // no dialog is shown
    }

    public void setNeedCheckAgreement(boolean needCheckAgreement) {
        // no agreement is shown
    }

    public boolean openDialog() {
        return false;
    }

    public String getlicenseText() {
        return null;
    }

    public boolean isForceRestart() {
        return false;
    }
}
