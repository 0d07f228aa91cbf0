/*
 * Runs at workbench early startup. It schedules a background job, delayed five seconds, that
 * either shows the update notification or starts the update notifier's observation. With no remote
 * connection the notification is shown directly. With a remote connection it is shown only when
 * the update site config reports isOverwriteTmcUpdateSettings; otherwise UpdateNotifierManager
 * takes over. A system property can also request feature-mapping generation.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.service.IRemoteService;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.service.IStudioLiteP2Service.UpdateSiteConfig;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.manager.UpdateNotifierManager;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;

public class NotificationStartupTask implements IStartup {

    @Override
    public void earlyStartup() {
        showNotification();
        // Boolean.valueOf is true only for "true" in any letter case, and an unset property gives
        // false; the generation runs right away on this thread, since the notification job is only
        // scheduled and does not block it.
        if (Boolean.valueOf(System.getProperty("talend.generate.feature_mapping"))) {
            try {
                FeatManageUtils.generateFeatureMapping();
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
    }

    private void showNotification() {
        Job job = new Job("Notification") {

            @Override
            protected IStatus run(IProgressMonitor progressMonitor) {
                try {
                    IStudioLiteP2FeatManageUI p2ServiceUI = IStudioLiteP2FeatManageUI.get();
                    // Without the feature-manage UI service nothing happens, neither notification
                    // nor observation.
                    if (p2ServiceUI != null) {
                        if (IRemoteService.get() != null && IRemoteService.get().isRemotesConnection()) {
                            IStudioLiteP2Service liteP2Service = IStudioLiteP2Service.get();
                            IProgressMonitor monitor = new NullProgressMonitor();
                            UpdateSiteConfig config = liteP2Service.getUpdateSiteConfig(monitor);
                            if (config.isOverwriteTmcUpdateSettings(monitor)) {
                                p2ServiceUI.showNotification();
                            } else {
                                UpdateNotifierManager.getInstance().startObserve();
                            }
                        } else {
                            p2ServiceUI.showNotification();
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
                // Reports OK even after a logged exception, so a failure never surfaces as a job
                // error.
                return Status.OK_STATUS;
            }
        };
        // Delay is 5000 ms from scheduling.
        job.schedule(5000); // The notification job will run in 5 seconds after the studio startup
    }
}
