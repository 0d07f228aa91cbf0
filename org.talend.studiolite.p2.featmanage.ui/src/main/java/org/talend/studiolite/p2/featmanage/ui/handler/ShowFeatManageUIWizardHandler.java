/*
 * Runs the feature-manager command. A cancelable progress dialog runs an update check on a worker
 * thread, then opens either the update wizard or the plain install wizard back on the UI thread. A
 * static lock lets only one check run at a time across all handler instances, and a second request
 * while one is running is dropped without notice. A pending restart stops the check early with an
 * information message. The fromNotificationPopup flag, which callers set beforehand, is passed on
 * to the update wizard when it opens.
 */
package org.talend.studiolite.p2.featmanage.ui.handler;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.ui.swt.dialogs.ErrorDialogWidthDetailArea;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageProvisioningUI;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.wizard.FeatManageUIInstallWizard;
import org.talend.studiolite.p2.featmanage.ui.wizard.dialog.FeatManageProvisioningWizardDialog;

public class ShowFeatManageUIWizardHandler extends AbstractHandler {

    /**
     * Static so every handler instance shares it. It is held for the whole of checkUpdate, and new
     * requests only test it and never wait on it.
     */
    private static ReentrantLock jobLock = new ReentrantLock();

    private boolean fromNotificationPopup;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        checkUpdateJob();

        return null;
    }

    /**
     * Runs on the progress dialog's worker thread, so each dialog it shows is posted to the UI
     * thread with asyncExec instead of being opened directly.
     */
    private void checkUpdate(IProgressMonitor monitor) {
        try {
            IStudioLiteP2FeatManageUI featManageUI = IStudioLiteP2FeatManageUI.get();
            if (featManageUI.restartRequired()) {
                Display.getDefault().asyncExec(() -> {
                    MessageDialog.openInformation(DisplayUtils.getDefaultShell(),
                            Messages.getString("ShowFeatManageUIWizardHandler.restart.title"),
                            Messages.getString("ShowFeatManageUIWizardHandler.restart.desc"));
                });
                return;
            }

            IMultipleCheckUpdateHook checkUpdateForAllBranches = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor,
                    false);
            // A null hook counts as no update, so the runnable below falls back to the install
            // wizard.
            Boolean realtimeHasUpdate = checkUpdateForAllBranches != null && checkUpdateForAllBranches.hasUpdate();
            IStudioLiteP2FeatManageUI.IFeatManageToolbarHook toolbarHook = featManageUI.getFeatManageToolbarHook();
            if (toolbarHook != null) {
                toolbarHook.highlightUpdate(realtimeHasUpdate);
            }
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    if (realtimeHasUpdate) {
                        openUpdateDialog(checkUpdateForAllBranches, true);
                    } else {
                        FeatManageProvisioningUI.getDefaultUI().openInstallWizard(null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    new ErrorDialogWidthDetailArea(null, "org.talend.studiolite.p2.featmanage.ui", //$NON-NLS-1$
                            Messages.getString("ShowFeatManageUIWizardHandler.errorWhenCheckingFeatureManagerUpdate"), //$NON-NLS-1$
                            e.getMessage());
                }
            });
            // The error is logged as well as shown. The method then returns normally, so the
            // caller's finally block still releases the lock.
            ExceptionHandler.process(e);
        }
    }

    /**
     * Returns the result of the dialog's open(), which blocks until the dialog closes, so this
     * must be called on the UI thread. The wizard is given its dialog before open because the two
     * are built separately.
     */
    public int openUpdateDialog(IMultipleCheckUpdateHook mulUpdateHook, boolean updateInBackground) {
        FeatManageProvisioningUI provUI = FeatManageProvisioningUI.getDefaultUI();
        provUI.clearMetadataRepositoryManager();
        FeatManageUIInstallWizard updateWizard = new FeatManageUIInstallWizard(provUI, null, null, null, mulUpdateHook,
                updateInBackground);
        org.talend.studiolite.p2.featmanage.ui.wizard.dialog.FeatManageProvisioningWizardDialog updateDialog = new FeatManageProvisioningWizardDialog(
                ProvUI.getDefaultParentShell(), updateWizard);
        updateWizard.setDialog(updateDialog);
        updateDialog.setPageSize(1250, 800);

        updateWizard.setFromNotificationPopup(fromNotificationPopup);
        return updateDialog.open();
    }

    private void checkUpdateJob() {
        // Fast path on the UI thread: if a check already holds the lock, no progress dialog is
        // opened at all.
        if (jobLock.isLocked()) {
            return;
        }
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(DisplayUtils.getDefaultShell());
        try {
            // fork is true, so the runnable runs off the UI thread and the dialog stays
            // responsive. cancelable is true, so the Cancel button reaches the monitor handed to
            // checkUpdate.
            dialog.run(true, true, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        monitor.beginTask(
                                Messages.getString("ShowFeatManageUIWizardHandler.checkingFeatureManagerUpdate"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                        // Checked again because another check can take the lock after the
                        // UI-thread test. Returning here skips this run instead of waiting in
                        // lockInterruptibly.
                        if (jobLock.isLocked()) {
                            return;
                        }
                        jobLock.lockInterruptibly();
                        checkUpdate(monitor);
                    } catch (Exception e) {
                        ExceptionHandler.process(e);
                    } finally {
                        // The early-return path never acquired the lock, so an unconditional
                        // unlock would throw IllegalMonitorStateException.
                        if (jobLock.isHeldByCurrentThread()) {
                            jobLock.unlock();
                        }
                    }
                }
            });

        } catch (Exception e1) {
            ExceptionHandler.process(e1);
        }
    }

    /**
     * Setter for fromNotificationPopup.
     * 
     * @param fromNotificationPopup the fromNotificationPopup to set
     */
    public void setFromNotificationPopup(boolean fromNotificationPopup) {
        // Read only when openUpdateDialog builds the wizard, so it must be set before the command
        // executes.
        this.fromNotificationPopup = fromNotificationPopup;
    }

}
