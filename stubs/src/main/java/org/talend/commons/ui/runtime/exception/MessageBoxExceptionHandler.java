package org.talend.commons.ui.runtime.exception;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.talend.commons.exception.ExceptionHandler;

/**
 * Host stand-in: the host's message box for an exception; called on the UI thread.
 */
public final class MessageBoxExceptionHandler {

    private MessageBoxExceptionHandler() {
    }

    public static void showMessage(Throwable ex, Shell shell) {
        ExceptionHandler.process(ex);
        MessageDialog.openError(shell, "Error", String.valueOf(ex.getMessage()));
    }
}
