/*
 * Runs as a p2 touchpoint action that reads a bundle adjustment file, located by the filePath
 * parameter relative to the installed artifact, and sorts its entries into bundles to remove and
 * bundles to add. Delete entries are only removed, add entries only installed, and update entries
 * both: the existing bundle is uninstalled, then the new version installed. Uninstalling runs
 * first through UninstallProvisioningAction, and the IUs it reports as removed decide which update
 * entries are reinstalled. undo returns OK without doing any work.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.update.UpdateConstants;
import org.talend.studiolite.p2.update.touchpoint.action.model.BundleAdjustInfo;
import org.talend.studiolite.p2.update.touchpoint.action.model.BundleAdjustModel;

public class AdjustBundlesProvisioningAction extends ProvisioningAction {

    private static final Logger log = Logger.getLogger(AdjustBundlesProvisioningAction.class);

    private final static String FILE_PATH = "filePath"; //$NON-NLS-1$

    /**
     * Any Throwable, Errors included, goes to ExceptionHandler and becomes an ERROR status under
     * the bundle id, so the engine sees a failed action instead of an exception.
     */
    @Override
    public IStatus execute(Map<String, Object> parameters) {
        try {
            return execute(parameters, false);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return new Status(IStatus.ERROR, UpdateConstants.BUNDLE_ID, e.getMessage(), e);
        }
    }

    @Override
    public IStatus undo(Map<String, Object> parameters) {
        boolean needUndo = false;
        if (!needUndo) {
            return Status.OK_STATUS;
        }

        try {
            return execute(parameters, true);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return new Status(IStatus.ERROR, UpdateConstants.BUNDLE_ID, e.getMessage(), e);
        }
    }

    /**
     * Expects the engine to supply agent, profile, manipulator, iu, context and filePath. A
     * missing iu fails at getId with a NullPointerException, which the public execute turns into
     * an ERROR status.
     */
    private IStatus execute(Map<String, Object> parameters, boolean isUndo) throws Exception {
        final IProvisioningAgent agent = (IProvisioningAgent) parameters.get("agent"); //$NON-NLS-1$
        final Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$
        final Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
        ProvisioningContext context = (ProvisioningContext) parameters.get(UpdateConstants.TOUCHPOINT_PRAM_CONTEXT);
        final IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
        final String pluginId = iu.getId();
        final String filePath = (String) parameters.get(FILE_PATH);
        if (StringUtils.isBlank(filePath)) {
            throw new Exception("Parameter " + FILE_PATH + " is not defined in the p2.inf of " + pluginId);
        }

        // filePath is joined to the resolved artifact location, so it is looked up inside the
        // installed bundle.
        final String bundlePath = Util.resolveArtifactParam(parameters);
        File infoFile = new File(bundlePath + "/" + filePath); //$NON-NLS-1$
        if (!infoFile.exists()) {
            throw new Exception("File is not found in " + pluginId + " : " + infoFile.toString());
        }
        BundleAdjustModel bam = BundleAdjustModel.readModel(infoFile);
        List<BundleAdjustInfo> bundles = bam.getBundles();

        Collection<BundleAdjustInfo> toBeRemoved = new HashSet<>();
        Collection<BundleAdjustInfo> toBeAdd = new HashSet<>();
        // Entries that are flagged neither add, delete nor update are ignored.
        for (BundleAdjustInfo bai : bundles) {
            if (bai.isAdd()) {
                toBeAdd.add(bai);
            } else if (bai.isDelete()) {
                toBeRemoved.add(bai);
            } else if (bai.isUpdate()) {
                toBeAdd.add(bai);
                // The removal copy carries version "*" and remembers the new version in
                // updateVersion; an update of bundle X to 2.0 becomes an install of X 2.0 plus a
                // removal of X at "*" with updateVersion 2.0.
                BundleAdjustInfo remove = bai.clone();
                remove.setVersion("*"); //$NON-NLS-1$
                remove.setUpdateVersion(bai.getVersion());
                toBeRemoved.add(remove);
            }
        }
        // The file is read and classified before this check, so on the undo path a missing or
        // unreadable file is reported before the unsupported-operation error.
        if (isUndo) {
            throw new UnsupportedOperationException();
        }

        Collection<IInstallableUnit> removedIUs = new HashSet<IInstallableUnit>();
        UninstallProvisioningAction.uninstallBundleInner(profile, manipulator, toBeRemoved, removedIUs);
        // removedIUs is filled by uninstallBundleInner; only the ids are kept for the check below.
        Collection<String> removed = removedIUs.stream().map(IVersionedId::getId).collect(Collectors.toSet());
        // only re-add updated bundles whose previous version was actually removed
        for (Iterator<BundleAdjustInfo> iterator = toBeAdd.iterator(); iterator.hasNext();) {
            BundleAdjustInfo next = iterator.next();
            // Plain add entries are always installed; an update entry for X stays only if X
            // appears among the removed ids.
            if (!next.isUpdate()) {
                continue;
            }
            String id = next.getId();
            if (!removed.contains(id)) {
                iterator.remove();
            }
        }
        // Installing is skipped when nothing remains; the fresh set passed last is not read
        // afterwards.
        if (!toBeAdd.isEmpty()) {
            InstallProvisioningAction.installBundleInner(agent, profile, context, manipulator, toBeAdd, new HashSet<>());
        }

        return Status.OK_STATUS;
    }

}
