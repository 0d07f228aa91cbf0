package org.talend.commons.ui.runtime.exception;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's error dialog with the exception's details.
 */
public final class ExceptionMessageDialog {

    private ExceptionMessageDialog() {
    }

    public static void openError(Shell shell, String title, String message, Throwable ex) {
        ErrorDialog.openError(shell, title, message,
                new Status(IStatus.ERROR, "host.stubs", ex == null ? message : String.valueOf(ex.getMessage()), ex));
    }
}
