/*
 * Runs a one-page wizard that checks for and applies a p2 update through the studio-lite p2
 * service, either as a user-visible background Job or inside the wizard container's progress run.
 * The constructor flag picks the mode, and both paths go through performUpdate. That method
 * records on the feature-management UI whether a restart is needed, then either asks for a restart
 * (background mode only) or clears the toolbar's update highlight. Failures are logged and shown
 * in an error dialog posted to the UI thread. Cancelling after opening from the notification popup
 * can tell the notifier to stop showing popups.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.exception.MessageBoxExceptionHandler;
import org.talend.commons.ui.swt.dialogs.ErrorDialogWidthDetailArea;
import org.talend.core.service.IRemoteService;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.manager.UpdateNotifierManager;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.FeatManageUpdateWizardPage;

public class FeatManageUpdateWizard extends Wizard {

    private FeatManageUpdateWizardPage mainPage;

    private boolean fromNotificationPopup;

    private boolean updateInBackground = true;

    /**
     * A wizard progress monitor is requested only in foreground mode, because the background Job
     * is given its own monitor by the job framework.
     */
    public FeatManageUpdateWizard(boolean background) {
        updateInBackground = background;
        setNeedsProgressMonitor(!updateInBackground);
    }

    @Override
    public void addPages() {
        mainPage = new FeatManageUpdateWizardPage();
        addPage(mainPage);
        setWindowTitle(Messages.getString("FeatManageUpdateWizard.title"));
    }

    @Override
    public boolean performFinish() {
        // Background mode returns true at once, so the wizard closes before the update ends. The
        // Job always reports OK because performUpdate handles its own errors.
        if (updateInBackground) {
            Job job = new Job(Messages.getString("FeatManageUpdateWizard.update.message")) {

                @Override
                public IStatus run(IProgressMonitor monitor) {
                    performUpdate(monitor);
                    return Status.OK_STATUS;
                }
            };
            job.setUser(true);
            job.schedule();
            return true;
        } else {
            AtomicBoolean succeed = new AtomicBoolean(false);
            try {
                // The update is forked off the UI thread and cannot be cancelled. Its result comes
                // back through the AtomicBoolean, which stays false if run throws, so the wizard
                // then stays open.
                getContainer().run(true, false, monitor -> {
                    boolean suc = performUpdate(monitor);
                    succeed.set(suc);
                });
            } catch (Exception e) {
                ExceptionHandler.process(e);
                MessageBoxExceptionHandler.showMessage(e, getShell());
            }
            return succeed.get();
        }
    }

    private boolean performUpdate(IProgressMonitor monitor) {
        try {
            IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
            if (p2Service == null) {
                return false;
            }
            // restart stays false when there is no hook or no update. That path still returns true
            // and clears the toolbar highlight.
            boolean restart = false;
            IStudioLiteP2Service.CheckUpdateHook updateHook = p2Service.checkForUpdate(monitor);
            if (updateHook != null && updateHook.hasUpdate()) {
                restart = p2Service.performUpdate(monitor, updateHook);
            }

            IStudioLiteP2FeatManageUI fmUI = IStudioLiteP2FeatManageUI.get();
            fmUI.setRestartRequired(restart);
            // popup for user
            if (restart && updateInBackground) {
                FeatManageUtils.askRequestRestart();
            } else {
                // no restart prompt, so cancel the highlight update icon
                IStudioLiteP2FeatManageUI.IFeatManageToolbarHook hook = fmUI.getFeatManageToolbarHook();
                if (hook != null) {
                    hook.highlightUpdate(false);
                }
            }

            return true;
        } catch (Exception e) {
            // asyncExec is used because this code may run on a worker thread, either the Job or
            // the forked run. The dialog is built with no parent shell.
            Display.getDefault().asyncExec(() -> {
                String mainMsg = Messages.getString("FeatManageUpdateWizard.update.failureTitle") + " "
                        + Messages.getString("FeatManageUpdateWizard.update.failureMessage");
                new ErrorDialogWidthDetailArea(null, "org.talend.studiolite.p2.featmanage.ui", mainMsg,
                        ExceptionUtils.getFullStackTrace(e));
            });
            ExceptionHandler.process(e);
        }
        return false;
    }

    @Override
    public boolean performCancel() {
        try {
            if (fromNotificationPopup) {
                // The popup is suppressed only for a remote connection whose updates report as
                // TMC-managed. Any exception is just logged, so cancel still goes ahead.
                if (IRemoteService.get() != null && IRemoteService.get().isRemotesConnection()
                        && IStudioLiteP2Service.get().isUpdateManagedByTmc(new NullProgressMonitor())) {
                    UpdateNotifierManager.getInstance().setAvoidPopup(true);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }

        return super.performCancel();
    }

    /**
     * Must be set before the wizard is cancelled for performCancel to consider suppressing the
     * notification popup.
     */
    public void setFromNotificationPopup(boolean fromNotificationPopup) {
        this.fromNotificationPopup = fromNotificationPopup;
    }

}
