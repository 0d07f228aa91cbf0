package org.talend.commons.ui.swt.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's error dialog with a details area, shown when it is made (on the UI thread).
 */
public class ErrorDialogWidthDetailArea {

    public ErrorDialogWidthDetailArea(Shell shell, String pluginId, String mainMessage, String details) {
        MultiStatus status = new MultiStatus(pluginId, IStatus.ERROR, mainMessage, null);
        if (details != null) {
            for (String line : details.split("\\R")) {
                status.add(new Status(IStatus.ERROR, pluginId, line));
            }
        }
        ErrorDialog.openError(shell, "Error", mainMessage, status);
    }
}
