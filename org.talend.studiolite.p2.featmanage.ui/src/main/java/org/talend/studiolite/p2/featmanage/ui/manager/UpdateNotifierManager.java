/*
 * Keeps one background thread that repeats a round every interval while it runs. Each round syncs
 * the current project's update settings from the server and refreshes the workbench title. When
 * updates are enabled and one is found, it highlights the toolbar and shows at most one
 * notification popup. startObserve does nothing if a thread is already running or if the
 * update-site config overwrites the server settings. interruptObserve stops the loop by
 * interrupting the thread and clearing the field that the loop checks.
 */
package org.talend.studiolite.p2.featmanage.ui.manager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.Project;
import org.talend.core.model.utils.TalendWorkbenchUtil;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.services.ICoreTisService;
import org.talend.core.ui.branding.IBrandingService;
import org.talend.repository.ProjectManager;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.dialog.NotificationPopUp;

public class UpdateNotifierManager {

    private static final long DEFAULT_OBSERVE_INTERVAL = 15 * 60 * 1000; // 15minutes

    /**
     * 10000 * 6 * 6 = 360000 ms, six minutes, passed to each NotificationPopUp.
     */
    private static final long POPUP_CLOSE_DURATION = 10000 * 6 * 6; // 6 minutes

    private long observeInterval;

    private Thread updateObserveThread;

    private boolean avoidPopup;

    private UpdateNotifierManager() {
        super();
        // The talend.studio.update.observe_interval property is in milliseconds. A non-numeric
        // value makes Long.valueOf throw during class initialisation, because the single instance
        // is created in a static field.
        observeInterval = Long.valueOf(
                System.getProperty("talend.studio.update.observe_interval", String.valueOf(DEFAULT_OBSERVE_INTERVAL))); //$NON-NLS-1$
    }

    private static UpdateNotifierManager instance = new UpdateNotifierManager();

    public static UpdateNotifierManager getInstance() {
        return instance;
    }

    public void startObserve() {
        // don't start observer one more time when one is already running
        if (updateObserveThread != null && !updateObserveThread.isInterrupted()) {
            return;
        }
        // With no lite P2 service the observer always starts. With a service, the observer stays
        // off if the config overwrites the server update settings or if reading the config fails.
        IStudioLiteP2Service liteP2Service = IStudioLiteP2Service.get();
        if (liteP2Service != null) {
            try {
                IProgressMonitor monitor = new NullProgressMonitor();
                IStudioLiteP2Service.UpdateSiteConfig config = liteP2Service.getUpdateSiteConfig(monitor);
                if (config.isOverwriteTmcUpdateSettings(monitor)) {
                    return;
                }
            } catch (Exception e) {
                ExceptionHandler.process(e);
                return;
            }
        }
        updateObserveThread = new Thread(() -> {
            // The loop rereads the field each round, so a null set by interruptObserve stops the
            // loop even if the interrupt flag has been cleared along the way.
            while (updateObserveThread != null && !updateObserveThread.isInterrupted()) {
                try {
                    Project currentProject = ProjectManager.getInstance().getCurrentProject();
                    NullProgressMonitor monitor = new NullProgressMonitor();
                    ICoreTisService.get().syncProjectUpdateSettingsFromServer(monitor, currentProject);
                    // refresh the workbench window title
                    Display.getDefault().asyncExec(() -> resetWorkbenchTitle());
                    // don't popup notification and check update when not enabled.
                    if (IStudioLiteP2Service.get() != null
                            && IStudioLiteP2Service.get().getUpdateSiteConfig(monitor).isEnableTmcUpdateSettings(monitor)) {
                        // checkUpdate can take a while, so the field is checked again after it
                        // returns. A stop request made during the check ends the thread before any
                        // highlight or popup.
                        boolean update = NotificationPopUp.checkUpdate();
                        if (updateObserveThread == null || updateObserveThread.isInterrupted()) {
                            // intercept it since the thread has exited when run here
                            return;
                        }
                        if (update) {
                            IStudioLiteP2FeatManageUI p2FeatManageUI = IStudioLiteP2FeatManageUI.get();
                            IStudioLiteP2FeatManageUI.IFeatManageToolbarHook toolbarHook = p2FeatManageUI
                                    .getFeatManageToolbarHook();
                            if (toolbarHook != null) {
                                toolbarHook.highlightUpdate(update);
                            }
                            if (updateObserveThread != null) {
                                // A popup opens only when popups are not suppressed, the branding
                                // reports Talend, and no NotificationPopUp shell is already open,
                                // so a round that finds one still showing adds none.
                                if (!avoidPopup && IBrandingService.get().isPoweredbyTalend()) {
                                    if (!isNotificationPopUp()) {
                                        Display.getDefault()
                                                .asyncExec(() -> new NotificationPopUp(POPUP_CLOSE_DURATION).open());
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt raised from the round's work ends the thread at once and skips
                    // the sleep.
                    return;
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
                try {
                    // Waits observeInterval milliseconds between rounds. An interrupt here, as
                    // sent by interruptObserve, leaves the loop.
                    Thread.sleep(observeInterval);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "talend-update-observe"); //$NON-NLS-1$
        updateObserveThread.start();
    }

    /**
     * Clearing the field also lets a later startObserve create a new thread, since its guard
     * treats a null field as not running.
     */
    public void interruptObserve() {
        if (updateObserveThread != null) {
            updateObserveThread.interrupt();
            updateObserveThread = null;
        }
    }

    public void setAvoidPopup(boolean avoidPopup) {
        this.avoidPopup = avoidPopup;
    }

    /**
     * Called from the observer thread. syncExec blocks that thread until the UI thread has scanned
     * every shell, and the one-element array carries the answer out of the lambda. Popup shells
     * are recognised by a NotificationPopUp stored as their data.
     */
    private boolean isNotificationPopUp() {
        final boolean[] popup = new boolean[1];
        Display.getDefault().syncExec(() -> {
            Shell[] shells = Display.getDefault().getShells();
            for (Shell shell : shells) {
                if (null == shell) {
                    continue;
                }
                if (shell.getData() instanceof NotificationPopUp) {
                    popup[0] = true;
                }
            }
        });

        return popup[0];
    }

    /**
     * Runs on the UI thread. The shell text is set only when it differs from the computed title,
     * and a null or disposed shell is left untouched.
     */
    private void resetWorkbenchTitle() {
        try {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            Shell workbenchShell = window.getShell();
            if (workbenchShell == null || workbenchShell.isDisposed()) {
                return;
            }

            String title = TalendWorkbenchUtil.getWorkbenchWindowTitle();
            if (!title.equals(workbenchShell.getText())) {
                workbenchShell.setText(title);
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

}
