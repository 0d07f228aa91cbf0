/*
 * Runs as a p2 touchpoint action that copies the contents of a folder inside the installed
 * artifact into either the installation location or the configuration folder. sourceFolder is
 * relative to the artifact location, and targetFolder must be the keyword __root__ or __config__,
 * compared case-insensitively. Failures are logged through ExceptionHandler and returned as ERROR
 * statuses, and a CoreException keeps its own status. undo only logs a warning and returns OK, so
 * copied files stay in place.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.configurator.common.utils.Utils;
import org.talend.studiolite.p2.update.UpdateConstants;
import org.talend.utils.io.FilesUtils;

public class FileProvisioningAction extends ProvisioningAction {

    private static final Logger log = Logger.getLogger(FileProvisioningAction.class);

    private final static String SOURCE_FOLDER = "sourceFolder"; //$NON-NLS-1$

    private final static String TARGET_FOLDER = "targetFolder"; //$NON-NLS-1$

    private static final String PARAM_INSTALLATION_FOLDER = "__root__"; //$NON-NLS-1$

    private static final String PARAM_CONFIGURATION_FOLDER = "__config__"; //$NON-NLS-1$

    @Override
    public IStatus execute(Map<String, Object> parameters) {
        try {
            final IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
            final String pluginId = iu.getId();
            final String sourceFolderPath = (String) parameters.get(SOURCE_FOLDER);
            if (StringUtils.isBlank(sourceFolderPath)) {
                throw new Exception("Parameter " + SOURCE_FOLDER + " is not defined in the p2.inf of " + pluginId);
            }
            final String targetFolderPath = (String) parameters.get(TARGET_FOLDER);
            if (StringUtils.isBlank(targetFolderPath)) {
                throw new Exception("Parameter " + TARGET_FOLDER + " is not defined in the p2.inf of " + pluginId);
            }

            // The source folder path is joined to the resolved artifact location, just as the
            // adjust action does for its file.
            final String bundlePath = Util.resolveArtifactParam(parameters);
            File sourceFolder = new File(bundlePath + "/" + sourceFolderPath); //$NON-NLS-1$
            if (!sourceFolder.exists()) {
                throw new Exception("File is not found in " + pluginId + " : " + sourceFolder.toString());
            }
            log.info("Start to sync folder: " + pluginId + " from "+ sourceFolderPath + " to " + targetFolderPath);
            File targetFolder = null;
            // The keyword match ignores case, so "__ROOT__" is accepted; any other value fails the
            // action.
            if (targetFolderPath.equalsIgnoreCase(PARAM_INSTALLATION_FOLDER)) {
                targetFolder = new File(Platform.getInstallLocation().getURL().getPath());
            } else if (targetFolderPath.equalsIgnoreCase(PARAM_CONFIGURATION_FOLDER)) {
                targetFolder = Utils.getConfigurationFolder();
            } else {
                throw new Exception("Unknown paramter " + targetFolderPath + " for " + pluginId );
            }
            // listFiles returns null when the source is a plain file rather than a folder; the
            // resulting NullPointerException is caught below and reported as an ERROR status. Each
            // direct child is copied against the same target folder.
            for (File srcFile: sourceFolder.listFiles()) {
                FilesUtils.copyDirectory(srcFile, targetFolder);
            }
            log.info("Succeed to sync folder: " + pluginId + " from "+ sourceFolderPath + " to " + targetFolderPath);
        } catch (CoreException e) {
            ExceptionHandler.process(e);
            return e.getStatus();
        } catch (Exception e) {
            ExceptionHandler.process(e);
            return new Status(IStatus.ERROR, UpdateConstants.BUNDLE_ID, e.getMessage());
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(Map<String, Object> parameters) {
        log.warn("Undo folder sync is not supported");
        return Status.OK_STATUS;
    }

}
