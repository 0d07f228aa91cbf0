/*
 * Removes bundles from both the framework configuration held by a Manipulator and the p2 profile.
 * The map-based uninstallBundleInner validates the bundle and version entries and wraps them in a
 * one-element list. The collection-based overload groups requests by id and then version, and
 * walks the config data to select bundles by exact version or by the "*" wildcard. For each
 * selected bundle it removes every profile unit with that id and version and then the bundle
 * itself. uninstallBundle turns any throwable into an ERROR status.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.provisional.frameworkadmin.ConfigData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.update.touchpoint.action.model.BundleAdjustInfo;

public class UninstallProvisioningAction extends ProvisioningAction {

    private final static Logger log = Logger.getLogger(UninstallProvisioningAction.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
     */
    @Override
    public IStatus execute(Map<String, Object> parameters) {
        return uninstallBundle(parameters);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
     */
    @Override
    public IStatus undo(Map<String, Object> parameters) {
        // TODO not sure that we need to support undo
        return Status.OK_STATUS;
    }

    /**
     * Catches Throwable so bad casts, malformed versions and other failures return an ERROR status
     * with the cause instead of propagating to the engine.
     */
    public static IStatus uninstallBundle(Map<String, Object> parameters) {
        try {
            return uninstallBundleInner(parameters);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return new Status(IStatus.ERROR, "org.talend.studiolite.p2.update", e.getMessage(), e);
        }
    }

    public static IStatus uninstallBundleInner(Map<String, Object> parameters) throws Exception {

        // Only the manipulator and profile are read. The internal Profile type provides
        // removeInstallableUnit, used below.
        Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
        Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$

        String bundleId = (String) parameters.get("bundle"); //$NON-NLS-1$
        if (StringUtils.isBlank(bundleId)) {
            throw new InvalidParameterException("bundle is not specified");
        }

        String version = (String) parameters.get("version"); //$NON-NLS-1$
        if (StringUtils.isBlank(version)) {
            throw new InvalidParameterException("version is not specified");
        }

        BundleAdjustInfo bai = new BundleAdjustInfo();
        bai.setId(bundleId);
        bai.setVersion(version);

        // The HashSet collects removed units but is dropped here; this entry point only returns
        // the status.
        return uninstallBundleInner(profile, manipulator, Arrays.asList(bai), new HashSet<IInstallableUnit>());
    }

    /**
     * 
     * @param profile
     * @param manipulator
     * @param bundAdjustInfos
     * @param uninstalledIUs the uninstalled bundles will be set into this
     * @return
     * @throws Exception
     */
    public static IStatus uninstallBundleInner(Profile profile, Manipulator manipulator,
            Collection<BundleAdjustInfo> bundAdjustInfos, Collection<IInstallableUnit> uninstalledIUs) throws Exception {

        log.info("Bundles to be uninstalled: " + bundAdjustInfos.toString());

        // Maps id to (version to request). Ids and versions are trimmed, so each request needs a
        // non-null id and version, and a later request with the same id and version replaces the
        // earlier one.
        Map<String, Map<String, BundleAdjustInfo>> bundAdjMap = new HashMap<String, Map<String, BundleAdjustInfo>>();
        for (BundleAdjustInfo bai : bundAdjustInfos) {
            String id = bai.getId().trim();
            String version = bai.getVersion().trim();

            Map<String, BundleAdjustInfo> versionMap = bundAdjMap.get(id);
            if (versionMap == null) {
                versionMap = new HashMap<String, BundleAdjustInfo>();
                bundAdjMap.put(id, versionMap);
            }
            versionMap.put(version, bai);
        }

        Map<BundleInfo, BundleAdjustInfo> toBeUnintalled = new HashMap<BundleInfo, BundleAdjustInfo>();
        ConfigData configData = manipulator.getConfigData();
        // Every configured bundle is checked, but only those whose symbolic name was requested go
        // further.
        for (BundleInfo bundle : configData.getBundles()) {
            String id = bundle.getSymbolicName();

            Map<String, BundleAdjustInfo> versionMap = bundAdjMap.get(id);
            if (versionMap == null || versionMap.isEmpty()) {
                continue;
            }

            String version = bundle.getVersion();
            // check if any version included wildcard symbol
            BundleAdjustInfo matchBai = versionMap.get("*");
            if (matchBai != null) {
                // ignore the bundle version which is the same as the updated version.
                if (!StringUtils.equals(version, matchBai.getUpdateVersion())) {
                    toBeUnintalled.put(bundle, matchBai);
                }
            } else {
                // Exact string match between the configured version and the trimmed request
                // version; for example, a request of "1.0.0 " matches "1.0.0".
                BundleAdjustInfo bai = versionMap.get(version);
                if (bai != null) {
                    toBeUnintalled.put(bundle, bai);
                }
            }
        }

        log.info("Bundles to be uninstalled filtered: " + toBeUnintalled.toString());

        NullProgressMonitor monitor = new NullProgressMonitor();
        for (Map.Entry<BundleInfo, BundleAdjustInfo> entry : toBeUnintalled.entrySet()) {
            BundleInfo bi = entry.getKey();
            String bundleId = bi.getSymbolicName();
            String version = bi.getVersion();

            log.info("Start to uninstall bundle: " + bundleId + " " + version);

            // Parses the configured version string for an exact id and version query against the
            // profile.
            IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(bundleId, Version.create(version));

            IQueryResult<IInstallableUnit> toBeUninstalledIUs = profile.query(query, monitor);
            // Removal runs over this copied set while the profile is modified.
            Set<IInstallableUnit> iuSet = toBeUninstalledIUs.toSet();
            for (IInstallableUnit toBeRemovedIU : iuSet) {
                profile.removeInstallableUnit(toBeRemovedIU);
                uninstalledIUs.add(toBeRemovedIU);
            }
            // The bundle leaves the config data even when the profile held no matching unit.
            configData.removeBundle(bi);

            log.info("Succeed to uninstall bundle: " + bundleId + " " + version);
        }

        // Returns OK even when no configured bundle matched any request.
        return Status.OK_STATUS;
    }

}
