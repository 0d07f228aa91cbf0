package org.talend.studiolite.p2.api.fix;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.talend.studiolite.p2.api.i18n.Messages;

/**
 * Tells that this studio needs Java 17 or newer; the studio closes after it.
 */
public class Java17RequirementDialog extends MessageDialog {

    public Java17RequirementDialog(Shell parentShell, String message) {
        super(parentShell, Messages.getString("JavaVersion.CheckWarning.title"), null, message, MessageDialog.ERROR, 0,
                IDialogConstants.OK_LABEL);
    }
}
