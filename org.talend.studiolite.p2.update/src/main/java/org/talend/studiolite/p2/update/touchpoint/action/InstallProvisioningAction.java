/*
 * Installs OSGi bundles into a p2 profile during provisioning. execute hands the parameter map to
 * installBundle, which turns any throwable into an ERROR status. The map-based installBundleInner
 * reads the agent, profile, manipulator, context, bundle and version entries and passes a
 * one-element list to the collection-based installBundleInner. That method skips units already in
 * the profile and resolves the rest against the context metadata. It then uses collect to download
 * artifacts missing from the aggregated bundle repository into the bundle pool, and only after
 * that adds each bundle to the manipulator's config data and its unit to the profile, so a failure
 * while resolving or downloading leaves both unchanged.
 */
package org.talend.studiolite.p2.update.touchpoint.action;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.p2.engine.DownloadManager;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.update.touchpoint.action.model.BundleAdjustInfo;

@SuppressWarnings("restriction")
public class InstallProvisioningAction extends ProvisioningAction {

    private final static Logger log = Logger.getLogger(InstallProvisioningAction.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
     */
    @Override
    public IStatus execute(Map<String, Object> parameters) {
        return installBundle(parameters);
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
     * Install the bundle in the profile. Need to check if the corresponding artifact exist in the repository. If not,
     * we need to download the artifact from the mirrors
     * 
     * @param parameters
     * @return
     */
    public static IStatus installBundle(Map<String, Object> parameters) {
        // Catches Throwable rather than Exception, so runtime exceptions and errors are also
        // returned to the engine as an ERROR status carrying the cause. This covers bad parameter
        // casts, malformed versions and failed downloads.
        try {
            return installBundleInner(parameters);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return new Status(IStatus.ERROR, "org.talend.studiolite.p2.update", e.getMessage(), e);
        }
    }

    /**
     * Installs the single bundle given by the "bundle" and "version" parameters.
     * 
     * @param parameters
     * @return
     */
    public static IStatus installBundleInner(Map<String, Object> parameters) throws Exception {
        // Each cast assumes the engine put that key in the map with that type. A wrong type throws
        // ClassCastException, which installBundle reports. The internal Profile type is used
        // because addInstallableUnit is called on it later.
        IProvisioningAgent agent = (IProvisioningAgent) parameters.get("agent"); //$NON-NLS-1$
        Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$
        Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
        ProvisioningContext context = (ProvisioningContext) parameters.get("context"); //$NON-NLS-1$

        // isBlank rejects null, empty and whitespace-only values before any profile work starts.
        String bundleId = (String) parameters.get("bundle"); //$NON-NLS-1$
        if (StringUtils.isBlank(bundleId)) {
            throw new InvalidParameterException("bundle is not specified");
        }

        // The version string is later parsed by Version.create. A malformed value throws there and
        // ends as an ERROR status.
        String version = (String) parameters.get("version"); //$NON-NLS-1$
        if (StringUtils.isBlank(version)) {
            throw new InvalidParameterException("version is not specified");
        }

        BundleAdjustInfo bai = new BundleAdjustInfo();
        bai.setId(bundleId);
        bai.setVersion(version);

        // The HashSet receives the installed units but is dropped here; callers of this entry
        // point only get the status.
        return installBundleInner(agent, profile, context, manipulator, Arrays.asList(bai), new HashSet<IInstallableUnit>());
    }

    /**
     * 
     * @param agent
     * @param profile
     * @param context
     * @param manipulator
     * @param bundAdjustInfos
     * @param installedIUs the used bundles will be set into this
     * @return
     * @throws Exception
     */
    public static IStatus installBundleInner(IProvisioningAgent agent, Profile profile, ProvisioningContext context,
            Manipulator manipulator, Collection<BundleAdjustInfo> bundAdjustInfos, Collection<IInstallableUnit> installedIUs)
            throws Exception {
        log.info("Bundles to be installed: " + bundAdjustInfos);

        // for artifact
        Map<IArtifactKey, IInstallableUnit> artifactsToBeInstalled = new HashMap<IArtifactKey, IInstallableUnit>();

        NullProgressMonitor monitor = new NullProgressMonitor();
        for (BundleAdjustInfo bai : bundAdjustInfos) {
            String bundleId = bai.getId();
            String version = bai.getVersion();
            // check if the IU is already installed, if yes, skip installing it
            Version ver = Version.create(version);
            // Exact id and version query against the profile. A hit means the unit is already
            // installed, which makes repeated calls with the same request a no-op.
            IQueryResult<IInstallableUnit> query = profile.query(QueryUtil.createIUQuery(bundleId, ver), monitor);
            if (!query.isEmpty()) {
                // found it installed in the profile, skip this
                continue;
            }
            // Looks the unit up in the metadata of the provisioning context's repositories. When
            // several units match, the first one returned by the iterator is used.
            IQueryResult<IInstallableUnit> available = context.getMetadata(monitor).query(
                    QueryUtil.createIUQuery(bundleId, ver), monitor);
            if (available.isEmpty()) {
                String msg = "Can't find " + bundleId + " " + version;
                throw new InvalidParameterException(msg);
            }
            IInstallableUnit toBeInstalled = available.iterator().next();
            Collection<IArtifactKey> artifacts = toBeInstalled.getArtifacts();
            // A unit with no artifacts aborts the whole batch. Nothing has been changed yet,
            // because all changes happen after this loop.
            if (artifacts == null || artifacts.isEmpty()) {
                String msg = "There is no artifact in " + bundleId + " " + version;
                throw new Exception(msg);
            }

            // Picks the first artifact whose id and version equal the requested ones; the
            // classifier is not compared. For example, bundle a.b 1.0.0 with artifacts a.b.src
            // 1.0.0 and a.b 1.0.0 picks a.b 1.0.0.
            IArtifactKey artifactKey = null;
            for (IArtifactKey key : artifacts) {
                String id = key.getId();
                Version v = key.getVersion();
                if (StringUtils.equals(bundleId, id) && v != null && v.equals(ver)) {
                    artifactKey = key;
                    break;
                }
            }
            if (artifactKey == null) {
                String msg = "Can't find artifacts in " + bundleId + " " + version;
                throw new Exception(msg);
            }
            artifactsToBeInstalled.put(artifactKey, toBeInstalled);
        }
        // Every requested unit was already in the profile, so no download or config change is
        // made.
        if (artifactsToBeInstalled.isEmpty()) {
            log.info("All bundles to be installed have already exists: " + bundAdjustInfos.toString());
            return Status.OK_STATUS;
        }
        log.info("Start to prepare bundles: " + artifactsToBeInstalled.toString());

        // before installing, download the missing artifacts into the bundle pool
        IArtifactRequest[] artReqs = collect(agent, profile, artifactsToBeInstalled);
        // collect returns mirror requests only for keys missing from the aggregated bundle
        // repository, possibly none; the download manager mirrors them into the bundle pool.
        DownloadManager downloader = new DownloadManager(context, agent);
        downloader.add(artReqs);
        IStatus result = downloader.start(monitor);
        // Only ERROR severity aborts; a WARNING result lets installation go on.
        if (result.getSeverity() == IStatus.ERROR) {
            throw new Exception(result.getMessage(), result.getException());
        }

        for (Map.Entry<IArtifactKey, IInstallableUnit> entry : artifactsToBeInstalled.entrySet()) {
            IArtifactKey artifactKey = entry.getKey();
            IInstallableUnit iu = entry.getValue();

            String artifactId = artifactKey.getId();
            String artifactVersion = artifactKey.getVersion().toString();
            log.info("Start to install bundle: " + artifactId + " " + artifactVersion);

            // get the bundle file from the aggregated bundle repo
            File bundleFile = Util.getArtifactFile(agent, artifactKey, profile);
            // The file is looked up for the key through the profile's repositories. A null or
            // missing file aborts here, but bundles handled earlier in this loop stay in the
            // config data and the profile.
            if (bundleFile == null || !bundleFile.exists()) {
                String msg = "Artifact file is not found: " + artifactId + " " + artifactVersion + ", file: " + bundleFile;
                throw new Exception(msg);
            }

            // Builds the framework bundle description from the downloaded file and the unit's
            // metadata; null aborts as with a missing file.
            BundleInfo bundleInfo = Util.createBundleInfo(bundleFile, iu);
            if (bundleInfo == null) {
                String msg = "Failed to create bundleInfo for " + artifactId + " " + artifactVersion + ", file: "
                        + bundleFile;
                throw new Exception(msg);
            }

            // Registers the bundle in the manipulator's in-memory configuration.
            manipulator.getConfigData().addBundle(bundleInfo);

            // must add
            profile.addInstallableUnit(iu);
            // Only units actually added here reach the caller's collection; units skipped as
            // already installed are left out.
            installedIUs.add(iu);

            log.info("Succeed to install bundle: " + artifactId + " " + artifactVersion);
        }
        return Status.OK_STATUS;
    }

    /**
     * Check the ITouchpointData in the IU for the "zipped" instruction
     * 
     * @param data
     * @return true if any touchpoint data has the "zipped" instruction, otherwise false
     */
    public static boolean isZipped(Collection<ITouchpointData> data) {
        // Null or empty touchpoint data means not zipped.
        if (data == null || data.size() == 0)
            return false;

        for (ITouchpointData td : data) {
            // Any "zipped" instruction counts, whatever its body.
            org.eclipse.equinox.p2.metadata.ITouchpointInstruction v = td.getInstruction("zipped");//$NON-NLS-1$
            if (v != null)
                return true;
        }
        return false;
    }

    /**
     * Returns null for units without a zipped instruction. Otherwise it returns a map with
     * artifact.folder set to true, which p2 uses to mark folder-shaped artifacts, and collect
     * passes it on as the mirror request's descriptor properties.
     */
    public static Map<String, String> createArtifactDescriptorProperties(IInstallableUnit installableUnit) {
        Map<String, String> descriptorProperties = null;
        if (isZipped(installableUnit.getTouchpointData())) {
            descriptorProperties = new HashMap<String, String>();
            descriptorProperties.put("artifact.folder", Boolean.TRUE.toString()); //$NON-NLS-1$
        }
        return descriptorProperties;
    }

    /**
     * Builds one mirror request per artifact not yet in the aggregated bundle repository, each
     * targeting the profile's bundle pool. A profile without a bundle pool raises
     * ProvisionException.
     */
    static IArtifactRequest[] collect(IProvisioningAgent agent, IProfile profile,
            Map<IArtifactKey, IInstallableUnit> artifactsToBeInstalled) throws ProvisionException {

        // An empty or null map needs no repository lookups and yields the shared empty request
        // array.
        if (artifactsToBeInstalled == null || artifactsToBeInstalled.isEmpty()) {
            return IArtifactRepositoryManager.NO_ARTIFACT_REQUEST;
        }
        IFileArtifactRepository aggregatedBundleRepository = Util.getAggregatedBundleRepository(agent, profile);
        IFileArtifactRepository bundlePoolRepository = Util.getBundlePoolRepository(agent, profile);
        if (bundlePoolRepository == null)
            throw new ProvisionException(Util.createError("No bundle pool defined for profile: " + profile.getProfileId()));
        ArrayList<IArtifactRequest> requests = new ArrayList<IArtifactRequest>();
        for (Map.Entry<IArtifactKey, IInstallableUnit> entry : artifactsToBeInstalled.entrySet()) {
            IArtifactKey key = entry.getKey();
            IInstallableUnit iu = entry.getValue();
            // Keys already in the aggregated repository need no download; installBundleInner later
            // finds their files through the same profile.
            if (aggregatedBundleRepository.contains(key))
                continue;
            Map<String, String> repositoryProperties = createArtifactDescriptorProperties(iu);
            // The profile's stats parameters are passed through unchanged to the request.
            requests.add(Util.getArtifactRepositoryManager(agent).createMirrorRequest(
                    key,
                    bundlePoolRepository,
                    null,
                    repositoryProperties,
                    profile.getProperty("org.eclipse.equinox.p2.stats.parameters"))); //$NON-NLS-1$

        }
        // When every artifact was already present, the shared empty constant is returned instead
        // of a new empty array.
        if (requests.isEmpty())
            return IArtifactRepositoryManager.NO_ARTIFACT_REQUEST;
        return requests.toArray(new IArtifactRequest[requests.size()]);
    }

}
