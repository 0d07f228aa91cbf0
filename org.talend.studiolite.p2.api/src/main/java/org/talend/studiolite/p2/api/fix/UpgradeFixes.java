package org.talend.studiolite.p2.api.fix;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * Repairs preload makes after an upgrade.
 */
public class UpgradeFixes {

    private static final Logger log = Logger.getLogger(UpgradeFixes.class);

    private static final String CLEAN_M2 = "-talendCleanM2";

    /**
     * An upgrade managed by the management server needs its update URL; without it no update can succeed.
     *
     * @return false when updates must not run
     */
    public boolean fixFailureOfUpgradeUsingTmc(IStudioLiteP2Service service) throws Exception {
        IProgressMonitor monitor = new NullProgressMonitor();
        if (service.isUpdateManagedByTmc(monitor)
                && StringUtils.isBlank(service.getUpdateSiteConfig(monitor).getTmcUpdate(monitor))) {
            log.error("The update is managed by the management server, but its update URL is missing.");
            return false;
        }
        return true;
    }

    /**
     * The update that ended the previous run asked for the .m2 folder to be cleaned (launch argument -talendCleanM2):
     * clean it once, and drop the argument from the next launch.
     */
    public void cleanUpM2Artifacts() {
        if (Boolean.parseBoolean(EclipseCommandLine.getEclipseArgument(CLEAN_M2))) {
            IStudioLiteP2Service.get().cleanM2(new NullProgressMonitor());
            EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand(CLEAN_M2, null, true);
        }
    }
}
