package org.talend.repository.ui.dialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's progress dialog that runs a task off the UI thread, lets the user cancel it, and keeps
 * the task's result and the Throwable it ended with. Started on the UI thread.
 */
public abstract class AProgressMonitorDialogWithCancel<T> {

    private final Shell shell;

    private T executeResult;

    private Throwable executeException;

    private boolean userCancelled;

    public AProgressMonitorDialogWithCancel(Shell shell) {
        this.shell = shell;
    }

    protected abstract T runWithCancel(IProgressMonitor monitor) throws Throwable;

    /**
     * Runs the task under a progress dialog showing the executing message and returns when it ended; the task's own
     * failure is kept, not thrown.
     *
     * @param waitingFinishMessage not shown: the stand-in's dialog keeps the executing message until the task ends
     * @param cancellable whether the dialog offers Cancel
     * @param timeout not used: the dialog waits for the task to end
     */
    public void run(String executingMessage, String waitingFinishMessage, boolean cancellable, int timeout)
            throws Exception {
        new ProgressMonitorDialog(shell).run(true, cancellable, monitor -> {
            monitor.beginTask(executingMessage, IProgressMonitor.UNKNOWN);
            try {
                executeResult = runWithCancel(monitor);
            } catch (Throwable e) {
                executeException = e;
            } finally {
                userCancelled = monitor.isCanceled();
                monitor.done();
            }
        });
    }

    public T getExecuteResult() {
        return executeResult;
    }

    public Throwable getExecuteException() {
        return executeException;
    }

    public boolean isUserCanncelled() {
        return userCancelled;
    }
}
