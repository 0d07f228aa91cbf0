/*
 * Deploys Maven artifacts packed in an installed bundle. execute reads the unit and the sourceZip
 * parameter and resolves that zip inside the bundle's artifact location. It then unzips the
 * archive into the parent folder of the local Maven repository reported by IDesignerMavenService.
 * A CoreException returns its own status, any other failure becomes an ERROR status, and undo only
 * logs a warning.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.runtime.services.IDesignerMavenService;
import org.talend.utils.io.FilesUtils;

public class M2ProvisioningAction extends ProvisioningAction {

    private final static Logger log = Logger.getLogger(M2ProvisioningAction.class);

    /**
     * Name of the parameter that holds the zip's path relative to the bundle's root.
     */
    private static final String SOURCE_ZIP = "sourceZip";

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
     */
    @Override
    public IStatus execute(Map<String, Object> parameters) {
        try {
            // A missing iu entry causes a NullPointerException at getId, which is caught below and
            // returned as an ERROR status.
            IInstallableUnit iu = (IInstallableUnit) parameters.get("iu");
            final String pluginId = iu.getId();
            String sourceZipPath = (String) parameters.get(SOURCE_ZIP);
            if (StringUtils.isBlank(sourceZipPath)) {
                // sourceZip is required to deploy the m2
                throw new Exception("Parameter " + SOURCE_ZIP + " is not defined in the p2.inf of " + pluginId);
            }

            log.info("Start to deploy m2: " + pluginId + " " + sourceZipPath);

            String bundlePath = Util.resolveArtifactParam(parameters);
            // Joins the bundle location and the relative path with "/". For example,
            // /pool/plugins/x_1.0 and m2/repo.zip give /pool/plugins/x_1.0/m2/repo.zip.
            File zipFile = new File(bundlePath + "/" + sourceZipPath);
            if (!zipFile.exists()) {
                throw new Exception("File is not found in " + pluginId + " : " + zipFile.toString());
            }

            IDesignerMavenService mvnService = IDesignerMavenService.get();
            if (mvnService == null) {
                throw new Exception("Can't find " + IDesignerMavenService.class.getSimpleName() + " implementation");
            }

            String localRepositoryPath = mvnService.getLocalRepositoryPath();
            // Uses the parent of the repository folder, e.g. /home/u/.m2/repository gives
            // /home/u/.m2, so a zip entry such as repository/org/a.jar lands inside the local
            // repository.
            File localM2Folder = new File(localRepositoryPath).getParentFile();
            // When that folder does not exist nothing is unzipped, yet execute still returns OK.
            if (localM2Folder.exists()) {
                FilesUtils.unzip(zipFile.getAbsolutePath(), localM2Folder.getAbsolutePath(), false, new String[0]);
            } else {
                log.warn("M2 folder is empty, won't sync m2 for " + pluginId);
            }

            log.info("Succeed to deploy m2: " + pluginId + " " + sourceZipPath);
        } catch (CoreException e) {
            ExceptionHandler.process(e);
            return e.getStatus();
        } catch (Exception e) {
            ExceptionHandler.process(e);
            // Other failures produce a status with the message only, without the exception object.
            return new Status(IStatus.ERROR, "org.talend.studiolite.p2.update", e.getMessage());
        }
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
     */
    @Override
    public IStatus undo(Map<String, Object> parameters) {
        // TODO not sure that we need to support undo
        log.warn("Undo m2 deployment is not supported");
        return Status.OK_STATUS;
    }

}
