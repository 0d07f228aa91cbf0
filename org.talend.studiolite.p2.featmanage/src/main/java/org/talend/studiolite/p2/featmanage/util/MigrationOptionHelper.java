/*
 * Runs the git-backed migration for a login and, if requested, installs an available patch,
 * reporting outcomes by LoginException: code 2 on cancel, code 1 when a restart is needed. A
 * normal return means no restart is required.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.talend.commons.exception.LoginException;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.ui.services.IGitUIProviderService;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

public class MigrationOptionHelper {

    public static void migrateOption(IProgressMonitor monitor, Project proj, String projectNames, String newVersion,
            boolean doUpdate, InternalCheckUpdateHook choosenUpdateHook) throws Exception {
        boolean restart = false;
        boolean testMode = false;
        boolean isCanceled = false;
        if (choosenUpdateHook != null) {
            Properties pProps = choosenUpdateHook.getPatchProperties(monitor);
            String verStr = pProps.getProperty("product.version"); //$NON-NLS-1$
            // The patch properties must hold product.version, since System.setProperty rejects a
            // null value.
            System.setProperty("migrate.patch.version", verStr); //$NON-NLS-1$         
        }
        IGitUIProviderService gitService = IGitUIProviderService.get();
        try {
            testMode = gitService.migrateOption(monitor, newVersion, doUpdate);
            // The service's result doubles as test mode and as the restart flag, so a true result
            // forces a restart even without an update.
            restart = testMode;
        } catch (OperationCanceledException e) {
            isCanceled = true;
        }
        if (isCanceled) {
            throw new LoginException(2, "User cannelled: " + //$NON-NLS-1$
                    Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.productionNewerCancel", projectNames, //$NON-NLS-1$
                            newVersion));
        }        
        // check update
        if (doUpdate && choosenUpdateHook != null && choosenUpdateHook.hasUpdate()) {
            IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
            // Throws LoginException before anything is installed when the patch is incompatible.
            P2FeatManageUtil.checkUpdateCompatibility(choosenUpdateHook.getPatchProperties(monitor));
            p2Service.performUpdate(monitor, choosenUpdateHook);
            // Restart logon parameters are written only outside test mode.
            if (!testMode) {
                P2FeatManageUtil.addContinueLogonParamAfterRestart(proj);
            }
            restart = true;
        }
        // Thrown after the update so callers restart instead of continuing the login.
        if (restart) {
            throw new LoginException(1, "restart"); //$NON-NLS-1$
        }
    }
}
