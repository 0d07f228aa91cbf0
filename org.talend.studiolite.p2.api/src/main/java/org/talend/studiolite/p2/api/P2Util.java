/*
 * Static helpers around p2 provisioning for the application: choosing launcher names per OS and
 * product, walking feature requirement graphs, installing and uninstalling units in a profile,
 * recording installed features in the project settings, reading update messages, and listing the
 * root features allowed. Most operations get the core p2 session, profiles and caches from
 * IStudioLiteP2Core.get() and the related feature-manager services. The install and uninstall
 * paths share one sequence: drop the cached timestamp file, resolve the operation, stop on cancel
 * or error, run the job without the trust-check phase, then drop the timestamp again. Several
 * flags are computed once and kept in static fields.
 */
package org.talend.studiolite.p2.api;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.expression.IContextExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.internal.loader.ModuleClassLoader;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.exception.ResourceNotFoundException;
import org.talend.commons.model.TalendObject;
import org.talend.commons.utils.VersionUtils;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.model.general.Project;
import org.talend.core.runtime.CoreRuntimePlugin;
import org.talend.core.ui.branding.IBrandingService;
import org.talend.json.JSONObject;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.studiolite.p2.api.exception.P2Exception;
import org.talend.studiolite.p2.api.i18n.Messages;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;

public class P2Util {

    private static final Logger log = Logger.getLogger(P2Util.class);

    /**
     * Read once when the class initialises; later changes to debug mode are not seen by isDebug().
     */
    private static boolean isDebug = CommonsPlugin.isDebugMode();

    /**
     * Holds at most one initialised service instance per service interface, so getServiceImpl can
     * dispose the instance it replaces.
     */
    private static Map<Class<?>, IStudioLiteService> cachedServiceMap = new ConcurrentHashMap<>();

    /**
     * Taken from the branding service when the class initialises, so the branding service must be
     * available before this class is first used.
     */
    private static boolean isTalendProduct = IBrandingService.get().isPoweredbyTalend();

    /**
     * Null means not yet computed; isJunitWorking() fills it on first call.
     */
    private static Boolean isJunitWorking = null;

    /**
     * Compared with the running target platform version in isUpgradingTargetPlatform(); any other
     * version counts as an upgrade.
     */
    private static final String TARGET_PLATFORM_VERSION = "4.30.0";

    /**
     * Null until isUpgradingTargetPlatform() first runs, then caches its answer for the life of
     * the class.
     */
    private static Boolean isUpgradingTargetPlatform = null;

    /**
     * A null monitor is accepted and never cancels; callers use this between long p2 steps so a
     * cancel surfaces as InterruptedException.
     */
    public static void checkCancel(IProgressMonitor monitor) throws InterruptedException {
        if (monitor != null && monitor.isCanceled()) {
            throw new InterruptedException(Messages.getString("P2Util.ex.cancel")); //$NON-NLS-1$
        }
    }

    /**
     * Only Linux on x86_64 or aarch64 and Windows on any architecture give a name; macOS and other
     * systems give null.
     */
    public static String getLauncherFileNameInP2(String os, String osArch) {
        if (Platform.OS_LINUX.equals(os) && Platform.ARCH_X86_64.equals(osArch)) {
            return "linux-gtk-x86_64";
        } else if (Platform.OS_LINUX.equals(os) && Platform.ARCH_AARCH64.equals(osArch)) {
            return "linux-gtk-aarch64";
        } else if (Platform.OS_WIN32.equals(os)) {
            return "win-x86_64.exe";
        }
        return null;
    }

    /**
     * For macOS the name depends on the running product ID, with a fallback suffix when the ID
     * matches neither branded product; every other OS, including unknown ones, gets the
     * packed-launchers name.
     */
    public static String getLauncherStorageFileInP2(String os, String osArch) {
        if (Platform.OS_LINUX.equals(os) && Platform.ARCH_X86_64.equals(osArch)) {
            return "packedLaunchers";
        } else if (Platform.OS_LINUX.equals(os) && Platform.ARCH_AARCH64.equals(osArch)) {
            return "packedLaunchers";
        } else if (Platform.OS_MACOSX.equals(os)) {
            // Platform.getProduct() is dereferenced directly, so this branch needs a product to be
            // defined.
            String product = Platform.getProduct().getId();
            String suffix = null;
            String productSuffix = ".product"; //$NON-NLS-1$
            final String jetl = "org.talend.rcp.branding.jetl" + productSuffix; //$NON-NLS-1$
            final String jetlBigdata = "org.talend.rcp.branding.jetl.bigdata" + productSuffix; //$NON-NLS-1$
            if (jetl.equals(product)) {
                suffix = "JETL";
            } else if (jetlBigdata.equals(product)) {
                suffix = "JETLBigData";
            } else {
                suffix = "Talend-Studio";
            }
            return "mac-" + suffix;
        }
        return "packedLaunchers";
    }

    /**
     * The prefix comes from the product ID and the rest from getLauncherSuffix; when the OS is not
     * recognised the suffix is null and string concatenation appends the text null.
     */
    public static String getLauncherDefaultName(String os, String osArch) {
        String product = Platform.getProduct().getId();
        String prefix = null;
        String productSuffix = ".product"; //$NON-NLS-1$

        final String jetl = "org.talend.rcp.branding.jetl" + productSuffix; //$NON-NLS-1$
        final String jetlBigdata = "org.talend.rcp.branding.jetl.bigdata" + productSuffix; //$NON-NLS-1$

        if (jetl.equals(product)) {
            prefix = "JETL-";
        } else if (jetlBigdata.equals(product)) {
            prefix = "JETLBigData-";
        } else {
            prefix = "Talend-Studio-";
        }

        return prefix + getLauncherSuffix(os, osArch);
    }

    /**
     * Windows ignores the architecture; macOS uses the aarch64 bundle name only for aarch64 and
     * the plain cocoa name for any other architecture; other systems give null.
     */
    public static String getLauncherSuffix(String os, String osArch) {
        String launcherSuffix = null;
        if (Platform.OS_WIN32.equals(os)) {
            launcherSuffix = "win-x86_64.exe";
        } else if (Platform.OS_LINUX.equals(os) && Platform.ARCH_X86_64.equals(osArch)) {
            launcherSuffix = "linux-gtk-x86_64";
        } else if (Platform.OS_LINUX.equals(os) && Platform.ARCH_AARCH64.equals(osArch)) {
            launcherSuffix = "linux-gtk-aarch64";
        } else if (Platform.OS_MACOSX.equals(os)) {
            if (Platform.ARCH_AARCH64.equals(osArch)) {
                launcherSuffix = "macosx-cocoa-aarch64.app";
            } else {
                launcherSuffix = "macosx-cocoa.app";
            }
        }
        return launcherSuffix;
    }

    /**
     * The first call decides and caches the answer; later calls return the cached value without
     * checking again.
     */
    public static boolean isUpgradingTargetPlatform() {
        if (isUpgradingTargetPlatform != null) {
            return isUpgradingTargetPlatform;
        }
        String targetPlatformVer = null;
        try {
            // A version equal to the constant means no upgrade, so any other string, including
            // null, counts as upgrading.
            targetPlatformVer = VersionUtils.getTargetPlatformVersion();
            isUpgradingTargetPlatform = !TARGET_PLATFORM_VERSION.equals(targetPlatformVer);
        } catch (NoSuchMethodError e) {
            isUpgradingTargetPlatform = true;
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            isUpgradingTargetPlatform = false;
        }

        log.info("Is upgrading target platform: " + isUpgradingTargetPlatform);
        return isUpgradingTargetPlatform;
    }

    /**
     * With ignoreVersion the units are matched by ID only, so every version of a listed ID is
     * removed; otherwise IInstallableUnit equality decides. The first collection is modified in
     * place and must support removal.
     */
    public static void removeAll(Collection<IInstallableUnit> set, Collection<IInstallableUnit> toBeRemoved,
            boolean ignoreVersion) {
        if (ignoreVersion) {
            // IDs go into a set so each membership check in the loop costs constant time.
            Collection<String> toBeRemovedIds = new HashSet<String>();
            toBeRemoved.forEach(iu -> toBeRemovedIds.add(iu.getId()));
            Iterator<IInstallableUnit> iter = set.iterator();
            // The emptiness check only matters when nothing is to be removed, in which case the
            // loop stops at once.
            while (iter.hasNext() && !toBeRemovedIds.isEmpty()) {
                IInstallableUnit iu = iter.next();
                String id = iu.getId();
                if (toBeRemovedIds.contains(id)) {
                    iter.remove();
                }
            }
        } else {
            set.removeAll(toBeRemoved);
        }
    }

    /**
     * Picks, among all registered services for the interface, the one from the bundle with the
     * highest version; a tie keeps the first seen. The lock on the Class object keeps concurrent
     * callers for the same interface from swapping the cache at the same time.
     */
    public static <T extends IStudioLiteService> T getServiceImpl(Class<T> clz) throws Exception {
        synchronized (clz) {
            BundleContext bc = FrameworkUtil.getBundle(P2Util.class).getBundleContext();
            // A null filter returns every registration of the interface.
            Collection<ServiceReference<T>> serviceReferences = bc.getServiceReferences(clz, null);
            Version highestVersion = null;
            ServiceReference<T> latestSr = null;
            for (ServiceReference<T> sr : serviceReferences) {
                Version version = sr.getBundle().getVersion();
                if (highestVersion == null || version.compareTo(highestVersion) > 0) {
                    highestVersion = version;
                    latestSr = sr;
                }
            }
            T impl = null;
            if (latestSr != null) {
                impl = bc.getService(latestSr);
            }
            // When the chosen instance differs from the cached one, the old one is disposed and
            // the new one initialised before caching, so each cached instance has had init called
            // exactly once here.
            IStudioLiteService existingImpl = cachedServiceMap.get(clz);
            if (existingImpl != impl) {
                if (existingImpl != null) {
                    existingImpl.dispose();
                }
                if (impl != null) {
                    impl.init(new NullProgressMonitor());
                    cachedServiceMap.put(clz, impl);
                } else {
                    cachedServiceMap.remove(clz);
                }
            }
            return impl;
        }
    }

    /**
     * Starts a fresh visited set for each call; the cache map is shared and filled on the first
     * call that finds it empty.
     */
    public static void retrieveAllFeatIUs(Map<String, IInstallableUnit> cachedAllIUs, Set<IInstallableUnit> allIUs, String uid)
            throws Exception {
        Set<String> visited = new HashSet<>();
        retrieveAllFeatIUs(cachedAllIUs, allIUs, visited, uid);
    }

    /**
     * Depth-first walk by ID through the default profile: every reachable unit is added, not only
     * features, and a visited ID set stops cycles. IDs absent from the profile are skipped without
     * error.
     */
    private static void retrieveAllFeatIUs(Map<String, IInstallableUnit> cachedAllIUs, Set<IInstallableUnit> allIUs,
            Set<String> visited, String uid) throws Exception {
        // Filling the cache here means callers can pass an empty map and let the first call load
        // every unit in the default profile keyed by ID; a later unit with the same ID overwrites
        // an earlier one.
        if (cachedAllIUs.isEmpty()) {
            IQueryResult<IInstallableUnit> result = IStudioLiteP2Core.get().getDefaultProfile(new NullProgressMonitor())
                    .query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
            if (null != result && !result.isEmpty()) {
                result.forEach(r -> cachedAllIUs.put(r.getId(), r));
            }
        }

        // Null, already visited, or unknown IDs end this branch, which also keeps a cyclic
        // requirement graph from recursing forever.
        if (uid == null || visited.contains(uid) || !cachedAllIUs.containsKey(uid)) {
            return;
        }
        visited.add(uid);
        IInstallableUnit iu = cachedAllIUs.get(uid);
        allIUs.add(iu);

        if (iu.getRequirements() == null || iu.getRequirements().isEmpty()) {
            return;
        }

        for (IRequirement rq : iu.getRequirements()) {
            // The first parameter of the requirement's match expression is taken as the required
            // unit ID.
            String id = (String) rq.getMatches().getParameters()[0];
            retrieveAllFeatIUs(cachedAllIUs, allIUs, visited, id);
        }
    }

    /**
     * Breadth-first walk from the first unit the query returns: each queue entry is visited once,
     * non-feature units are dropped and not expanded, and each requirement of a feature is
     * resolved to the latest unit with the required name. The result holds only units whose
     * group-type property is true, so a root that is not a feature gives an empty result.
     */
    public static Collection<IInstallableUnit> retrieveAllFeatIUs(IProgressMonitor monitor, IQueryable<IInstallableUnit> queryable,
            IQuery<IInstallableUnit> IUQuery) throws Exception {
        Collection<IInstallableUnit> result = new HashSet<>();

        IQueryResult<IInstallableUnit> rootIUQuery = queryable.query(IUQuery, monitor);
        // An empty root lookup fails with ResourceNotFoundException; for context expressions the
        // message lists the non-null parameters, since the query text alone would hide the ID
        // being searched.
        if (rootIUQuery == null || rootIUQuery.isEmpty()) {
            String id = IUQuery.toString();
            IExpression exp = IUQuery.getExpression();
            if (exp instanceof IContextExpression) {
                IContextExpression cexp = (IContextExpression) exp;
                // we need to print the parameters
                StringBuilder paramStr = new StringBuilder();
                Object[] params = cexp.getParameters();
                if (params != null) {
                    for (Object param : params) {
                        if (param != null) {
                            paramStr.append(param.toString()).append(",");
                        }
                    }
                }
                // Example: parameters a and b give text ending with "params: a,b," including the
                // trailing comma.
                id = cexp.toString() + ", params: " + paramStr.toString();
            }
            throw new ResourceNotFoundException("Can't find " + id);
        }

        IInstallableUnit rootIU = rootIUQuery.iterator().next();
        List<IInstallableUnit> toBeRetrieved = new LinkedList<>();
        toBeRetrieved.add(rootIU);

        Collection<IInstallableUnit> visited = new HashSet<>();
        while (!toBeRetrieved.isEmpty()) {
            // Cancellation is checked once per dequeued unit, so a large graph can be stopped
            // between queries.
            if (monitor != null && monitor.isCanceled()) {
                throw new InterruptedException();
            }
            // Taking from the head of the LinkedList makes this a FIFO queue, giving breadth-first
            // order.
            IInstallableUnit curIU = toBeRetrieved.remove(0);
            if (visited.contains(curIU)) {
                continue;
            }
            visited.add(curIU);

            // Boolean.valueOf gives false for a missing property, so units without the group-type
            // property are treated as non-features.
            boolean isFeature = Boolean.valueOf(curIU.getProperty(ApiConstants.PROP_P2_TYPE_GROUP));
            if (!isFeature) {
                // not feature
                continue;
            }

            result.add(curIU);
            Collection<IRequirement> requirements = curIU.getRequirements();
            if (requirements == null || requirements.isEmpty()) {
                continue;
            }
            for (IRequirement require : requirements) {
                IQueryResult<IInstallableUnit> reqIUs = queryable.query(
                        QueryUtil.createLatestQuery(QueryUtil.createIUQuery(RequiredCapability.extractName(require.getMatches()))),
                        monitor);
                // A requirement with no matching unit in the queryable is skipped silently instead
                // of failing.
                if (reqIUs == null || reqIUs.isEmpty()) {
                    continue;
                }
                toBeRetrieved.addAll(reqIUs.toSet());
            }
        }

        return result;
    }

    /**
     * Convenience form that searches for the latest version of the given ID as the root.
     */
    public static Collection<IInstallableUnit> retrieveAllFeatIUs(IProgressMonitor monitor, IQueryable<IInstallableUnit> queryable,
            String rootIUId) throws Exception {
        return retrieveAllFeatIUs(monitor, queryable, QueryUtil.createLatestQuery(QueryUtil.createIUQuery(rootIUId)));
    }

    /**
     * Only the ID is copied into the info object; version and other properties are not carried.
     */
    public static InstallableUnitInfo convert(IInstallableUnit iu) {
        InstallableUnitInfo iui = new InstallableUnitInfo();
        iui.setId(iu.getId());
        return iui;
    }

    /**
     * Results go into a HashSet, so the order of the input is not kept.
     */
    public static Collection<InstallableUnitInfo> convertIU(Collection<IInstallableUnit> ius) {
        Collection<InstallableUnitInfo> result = new HashSet<>();
        for (IInstallableUnit iu : ius) {
            result.add(convert(iu));
        }
        return result;
    }

    /**
     * Points the path properties of the profile at the running install, where they point elsewhere (the install was
     * moved or copied), and saves the profile.
     */
    public static void updateProfileProperties(IProfileRegistry profileRegistry, IProfile profile) throws Exception {
        // The three path targets are derived from the running install and configuration locations;
        // the launcher ini keeps its file name but is moved under the install folder.
        File install = new File(Platform.getInstallLocation().getURL().getFile());
        Map<String, String> expected = new HashMap<>();
        expected.put(IProfile.PROP_INSTALL_FOLDER, install.getPath());
        expected.put(IProfile.PROP_CACHE, install.getPath());
        expected.put("org.eclipse.equinox.p2.configurationFolder",
                new File(Platform.getConfigurationLocation().getURL().getFile()).getPath());
        String launcherIni = profile.getProperty("org.eclipse.equinox.p2.launcherConfiguration");
        if (launcherIni != null) {
            // Example: an install at /opt/app and a stored value /old/dir/app.ini give
            // /opt/app/app.ini.
            expected.put("org.eclipse.equinox.p2.launcherConfiguration", new File(install, new File(launcherIni).getName()).getPath());
        }
        boolean changed = false;
        for (Map.Entry<String, String> e : expected.entrySet()) {
            String value = profile.getProperty(e.getKey());
            // Only properties that already exist are rewritten; comparing File objects avoids
            // rewriting when the path string is the same.
            if (value != null && !new File(value).equals(new File(e.getValue()))) {
                ((Profile) profile).setProperty(e.getKey(), e.getValue());
                changed = true;
            }
        }
        if (changed) {
            // saveProfile is not public, so it is called by reflection; this needs the registry to
            // be a SimpleProfileRegistry and only runs when a property changed.
            Method save = SimpleProfileRegistry.class.getDeclaredMethod("saveProfile", Profile.class);
            save.setAccessible(true);
            save.invoke(profileRegistry, profile);
            log.info("Profile " + profile.getProfileId() + " now points at " + install);
        }
    }

    /**
     * Path relative to the project where the required feature list is kept; addRequiredFeatures
     * reads and writes this file.
     */
    public static String getSettingsFilePath() {
        return ".settings/requiredFeatures.json";
    }

    /**
     * Merges the given units into the project's required feature list inside a repository work
     * unit, so the change goes through the repository factory.
     */
    public static void addRequiredFeatures(IProgressMonitor monitor, Project project, Collection<IInstallableUnit> addedIUs)
            throws Exception {
        RepositoryWorkUnit repositoryWorkUnit = new RepositoryWorkUnit(project, "Add required features") { //$NON-NLS-1$

            @Override
            public void run() throws PersistenceException, LoginException {
                try {
                    RequiredFeaturesModel mainModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, project,
                            P2Util.getSettingsFilePath());
                    // A missing settings file gives a new empty model instead of an error.
                    if (mainModel == null) {
                        mainModel = RequiredFeaturesModel.create();
                    }
                    // Existing and new entries are merged through a set, so an entry added twice
                    // is kept once, but the saved list order follows the set and not insertion.
                    Set<InstallableUnitInfo> allFeats = new HashSet<>();
                    List<InstallableUnitInfo> reqFeatInfos = mainModel.getRequiredInstallableUnits();
                    if (reqFeatInfos != null) {
                        allFeats.addAll(reqFeatInfos);
                    }
                    allFeats.addAll(P2Util.convertIU(addedIUs));
                    mainModel.setRequiredInstallableUnits(new LinkedList<>(allFeats));
                    mainModel.save(monitor, project, P2Util.getSettingsFilePath());
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
            }
        };
        IProxyRepositoryFactory factory = CoreRuntimePlugin.getInstance().getProxyRepositoryFactory();
        factory.executeRepositoryWorkUnit(repositoryWorkUnit);
    }

    /**
     * The install runs first; the project list is updated only after it returns without throwing,
     * so a failed install records nothing.
     */
    public static void installFeatures(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext,
            Collection<IInstallableUnit> toBeInstalledIUs, boolean updateProjectFeatList) throws Exception {
        doInstallFeatures(monitor, profile, pContext, toBeInstalledIUs);

        if (updateProjectFeatList) {
            // Uses the project currently open in the project manager, not one passed in.
            Project currentProject = ProjectManager.getInstance().getCurrentProject();
            P2Util.addRequiredFeatures(monitor, currentProject, toBeInstalledIUs);
        }
    }

    /**
     * Works on a copy so the caller's collection is not changed.
     */
    public static void doInstallFeatures(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext,
            Collection<IInstallableUnit> toBeInstalledIUs) throws Exception {
        Collection<IInstallableUnit> newInstallList = new HashSet<>(toBeInstalledIUs);
        // When the system property is true, the update feature is uninstalled first and its latest
        // version from the context metadata is added to this install, so it is installed again in
        // the same operation.
        if (Boolean.getBoolean("talend.studio.lite.p2.inst.re_exec_patch")) {
            uninstallPatchInfo(monitor, profile, pContext);
            IQueryable<IInstallableUnit> metadata = pContext.getMetadata(monitor);
            Set<IInstallableUnit> updateInfo = metadata
                    .query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group")),
                            monitor)
                    .toSet();
            newInstallList.addAll(updateInfo);
        }
        installBundles(monitor, profile, pContext, newInstallList);
    }

    /**
     * The default profile is never touched; for other profiles the timestamp file next to the
     * cached bundles info is deleted, and delete() returning false for a missing file is ignored.
     */
    public static void deleteCachedBaseBundlesInfoTimestampFile(String profileId) throws Exception {
        if (IStudioLiteP2Core.get().getDefaultProfileId().equals(profileId)) {
            return; // default profile
        }
        File cachedBundlesInfoFile = IStudioLiteP2FeatManage.get().getCachedBundlesInfoFile(profileId);
        File cachedTimestampFile = new File(cachedBundlesInfoFile.getParentFile(), ".baseBundlesInfoTimestamp");
        cachedTimestampFile.delete();
    }

    /**
     * Order matters: the timestamp file is dropped before and after the change, resolution errors
     * stop before any job runs, and the caches are cleared last so later queries see the new
     * profile.
     */
    public static void installBundles(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext,
            Collection<IInstallableUnit> toBeInstalledIUs) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        String workingProfileId = profile.getProfileId();

        deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
        InstallOperation operation = new InstallOperation(p2.getSession(), toBeInstalledIUs);
        operation.setProfileId(workingProfileId);
        operation.setProvisioningContext(pContext);

        // resolveModal blocks until the plan is computed for the profile and repositories in the
        // context.
        IStatus resolveStatus = operation.resolveModal(monitor);
        P2Util.checkCancel(monitor);
        if (resolveStatus.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (resolveStatus.getSeverity() == IStatus.ERROR) {
            String details = operation.getResolutionDetails();
            // When the operation has no resolution text, the status message and its direct
            // children are used instead.
            if (StringUtils.isBlank(details)) {
                details = getDetails(resolveStatus);
            }
            throw new P2Exception(Messages.getString("StudioLiteP2Service.ex.installFailed", details), resolveStatus);
        }

        // removals in the installer plan are not supported
        IProvisioningPlan installerPlan = operation.getProvisioningPlan().getInstallerPlan();
        // A plan that would remove units from the installer profile is rejected before the job
        // runs.
        if (installerPlan != null) {
            IQueryResult<IInstallableUnit> removals = installerPlan.getRemovals().query(QueryUtil.createIUAnyQuery(), monitor);
            if (!removals.isEmpty()) {
                throw new Exception(Messages.getString("StudioLiteP2Service.ex.unhandledInstallerPlan"));
            }
        }

        // All default phases run except the trust check, so no trust prompt appears during the
        // install.
        IPhaseSet talendPhaseSet = PhaseSetFactory.createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST });

        P2Util.checkCancel(monitor);
        // The cast assumes the operation returns a ProfileModificationJob so its phase set can be
        // replaced.
        ProfileModificationJob provisioningJob = (ProfileModificationJob) operation.getProvisioningJob(monitor);
        if (provisioningJob == null) {
            throw new Exception(Messages.getString("StudioLiteP2Service.installRequired.wizard.ex.createProvJobFailed"));
        }
        provisioningJob.setPhaseSet(talendPhaseSet);
        P2Util.checkCancel(monitor);
        // The job is run directly on this thread with the caller's monitor, not scheduled.
        IStatus installationStatus = provisioningJob.run(monitor);

        if (installationStatus.getSeverity() == IStatus.ERROR) {
            throw new Exception(Messages.getString("StudioLiteP2Service.ex.installFailed", getDetails(installationStatus)),
                    installationStatus.getException());
        } else if (IStatus.CANCEL == installationStatus.getSeverity()) {
            throw new OperationCanceledException();
        }

        deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
        p2.clearCache(monitor);
        IStudioLiteP2Update.get().clearCache(monitor);
    }

    /**
     * Looks up the latest installed version of the update feature group in the profile; when none
     * is installed it only logs a warning and returns.
     */
    public static void uninstallPatchInfo(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext)
            throws Exception {
        Set<IInstallableUnit> set = profile
                .query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group")),
                        monitor)
                .toSet();
        if (set.isEmpty()) {
            log.warn("Feature not found: org.talend.lite.p2.update.feature.feature.group");
            return;
        }
        IInstallableUnit iu = set.iterator().next();
        uninstallBundles(monitor, profile, pContext, Arrays.asList(iu));
    }

    /**
     * Follows the same steps as installBundles but with an UninstallOperation; only an ERROR
     * severity after the run raises, and the p2 caches are not cleared here.
     */
    public static void uninstallBundles(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext,
            Collection<IInstallableUnit> toBeUninstalled) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();

        String workingProfileId = profile.getProfileId();

        deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);

        UninstallOperation operation = new UninstallOperation(p2.getSession(), toBeUninstalled);
        operation.setProfileId(workingProfileId);
        operation.setProvisioningContext(pContext);

        IStatus resolveStatus = operation.resolveModal(monitor);
        P2Util.checkCancel(monitor);
        // A cancelled resolution is reported as OperationCanceledException.
        if (resolveStatus.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (resolveStatus.getSeverity() == IStatus.ERROR) {
            throw new Exception(Messages.getString("StudioLiteP2Service.ex.uninstallFailed", operation.getResolutionDetails()));
        }

        // The trust check phase is excluded here as for installs.
        IPhaseSet talendPhaseSet = PhaseSetFactory.createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST });

        P2Util.checkCancel(monitor);
        ProfileModificationJob provisioningJob = (ProfileModificationJob) operation.getProvisioningJob(monitor);
        if (provisioningJob == null) {
            throw new Exception(Messages.getString("StudioLiteP2Service.installRequired.wizard.ex.createProvJobFailed"));
        }
        provisioningJob.setPhaseSet(talendPhaseSet);
        P2Util.checkCancel(monitor);
        IStatus installationStatus = provisioningJob.run(monitor);

        if (installationStatus.getSeverity() == IStatus.ERROR) {
            throw new Exception(Messages.getString("StudioLiteP2Service.ex.uninstallFailed", getDetails(installationStatus)),
                    installationStatus.getException());
        }

        deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
    }

    /**
     * Only the top status and its direct children are included; deeper descendants appear only
     * through each child's toString.
     */
    public static String getDetails(IStatus status) {
        StringBuilder details = new StringBuilder();
        details.append(status.getMessage());
        IStatus[] children = status.getChildren();
        if (children != null && children.length > 0) {
            for (IStatus child : children) {
                details.append("\n").append(child);
            }
        }
        return details.toString();
    }

    public static boolean isTalendProduct() {
        return isTalendProduct;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * Scans the command line for the value after -application; the loop stops one short of the end
     * so args[i + 1] is always in range, and the last occurrence wins.
     */
    public static boolean isJunitWorking() {
        if (isJunitWorking == null) {
            try {
                final String[] args = Platform.getCommandLineArgs();
                String applicationId = null;
                for (int i = 0; i < args.length - 1; i++) {
                    if (args[i].equalsIgnoreCase("-application")) {
                        applicationId = args[i + 1];
                    }
                }
                // Only the two named test applications count as a JUnit run; any other or missing
                // application gives false.
                if (applicationId != null && (applicationId.equals("org.eclipse.swtbot.eclipse.junit.headless.swtbottestapplication")
                        || applicationId.equals("org.eclipse.pde.junit.runtime.uitestapplication"))) {
                    isJunitWorking = true;
                } else {
                    isJunitWorking = false;
                }
            } catch (Throwable e) {
                isJunitWorking = false;
            }
        }
        // Kept so the method never unboxes null.
        if (isJunitWorking == null) {
            isJunitWorking = false;
        }
        return isJunitWorking;
    }

    /**
     * Example: a patch name "R123" is returned as is; a name not starting with R, or null, gives
     * the updating version string.
     */
    public static String getDisplayPatchVersion(String patchName, String updatingVersionStr) {
        if (patchName != null && patchName.startsWith("R")) { //$NON-NLS-1$
            return patchName;
        } else {
            return updatingVersionStr;
        }
    }

    /**
     * Only P2Exception carries a status to search; any other exception, or one without a status,
     * gives false.
     */
    public static boolean checkCodeFromStatus(Exception e, int statusCode) {
        if (e instanceof P2Exception) {
            IStatus status = ((P2Exception) e).getStatus();
            if (status != null) {
                return findStatusCode(status, statusCode);
            }
        }
        return false;
    }

    /**
     * Depth-first search through the status tree, returning true as soon as any node's code equals
     * the given code.
     */
    private static boolean findStatusCode(IStatus status, int statusCode) {
        if (status == null) {
            return false;
        }
        if (statusCode == status.getCode()) {
            return true;
        }
        if (status.getChildren() != null && status.getChildren().length > 0) {
            for (IStatus child : status.getChildren()) {
                if (findStatusCode(child, statusCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only methods declared on the class itself, not inherited ones. With checkParams false
     * any method with that name matches; otherwise parameter types must equal the given classes
     * exactly, position by position, with no subtype matching.
     */
    public static boolean hasMethod(Class<?> clazz, String methodName, boolean checkParams, Class<?>... methodParams)
            throws Exception {
        boolean has = false;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (StringUtils.equals(method.getName(), methodName)) {
                if (!checkParams) {
                    has = true;
                    break;
                }
                Class[] parameterTypes = method.getParameterTypes();
                // Overloads with a different parameter count are skipped so the index loop below
                // stays in range.
                if (parameterTypes == null || parameterTypes.length != methodParams.length) {
                    continue;
                }
                has = true;
                for (int i = 0; i < methodParams.length; i++) {
                    if (methodParams[i].equals(parameterTypes[i])) {
                        continue;
                    }
                    // One differing type rules out this overload, but the outer loop goes on to
                    // try other overloads with the same name.
                    has = false;
                    break;
                }
                if (has) {
                    break;
                }
            }
        }
        return has;
    }

    /**
     * 
     * Read the message from messages.properties and messages_<NL>.properties of the update repository.
     * 
     * @param monitor
     * @param properties, contains the update repository URI
     * @return the values read from the messages files
     */
    public static Map<String, Object> readUpdateMessages(IProgressMonitor monitor, Properties properties) throws Exception {
        Map<String, Object> valueFromProperty = new HashMap<>();

        // read the messages file
        String messagesFile = "messages.properties";
        // The base file is read first so keys from the locale file read next overwrite it.
        readMessagesProperties(monitor, valueFromProperty, properties, messagesFile);

        // read the real file that match with the NL
        if (!I18nUtil.isEnNL()) {
            String language = I18nUtil.getCurrentNL();
            String messagesNlFile = "messages_" + language + ".properties";
            readMessagesProperties(monitor, valueFromProperty, properties, messagesNlFile);
        }

        return valueFromProperty;
    }

    /**
     * Fills and returns the given map; any failure is passed to ExceptionHandler and the map is
     * returned with what was read so far.
     */
    private static Map<String, Object> readMessagesProperties(IProgressMonitor monitor, Map<String, Object> valueFromProperty,
            Properties properties, String messagesFile) {
        try {
            if (properties != null) {
                Object obj = properties.get("talend.studio.p2.update");
                // The repository location must be stored as a URI object; a string value for this
                // key is ignored and nothing is read.
                if (obj != null && (obj instanceof URI)) {
                    IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
                    Map<URI, File> fileMap = p2.getFileFromP2(monitor, (URI) obj, messagesFile);
                    if (fileMap == null || fileMap.isEmpty()) {
                        throw new Exception("Can't find " + messagesFile + " from " + obj);
                    }
                    // More than one match is reported but not fatal; the first entry of the map is
                    // used.
                    if (1 < fileMap.size()) {
                        ExceptionHandler
                                .process(new Exception("Multiple message files are found, will pick the first one: " + fileMap.keySet()));
                    }
                    File file = fileMap.values().iterator().next();
                    if (file != null && file.exists()) {
                        // The file is read as UTF-8 through a Reader, so Properties.load does not
                        // apply its ISO-8859-1 default.
                        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {

                            java.util.Properties props = new java.util.Properties();
                            props.load(in);
                            Iterator<Object> iterator = props.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next().toString();
                                String value = props.getProperty(key);
                                // Blank values are skipped, so they never overwrite a value read
                                // from an earlier file.
                                if (StringUtils.isNotBlank(value)) {
                                    if ("update.name".equalsIgnoreCase(key)) {
                                        String patchInfo = value;
                                        // Example: "name\nwarning" stores "warning" under
                                        // update.warning and formats only "name"; any third line
                                        // is dropped.
                                        if (value.contains("\n")) { //$NON-NLS-1$
                                            String[] arr = value.split("\n"); //$NON-NLS-1$
                                            // first line is the patch info, second line, if any, is a warning
                                            patchInfo = arr[0];
                                            if (arr.length > 1) {
                                                valueFromProperty.put("update.warning", arr[1]);
                                            }
                                        }
                                        value = VersionUtils.getDisplayPatchVersion(patchInfo);
                                    }

                                    valueFromProperty.put(key, value);
                                }
                            }
                        } catch (Exception e) {
                            ExceptionHandler.process(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        return valueFromProperty;
    }

    /**
     * 
     * @param monitor
     * @return true if the latest api bundle in the p2 repository is not older than the installed one
     * @throws Exception
     */
    public static boolean isApiBundleVersionMatched(IProgressMonitor monitor) throws Exception {
        // Compares the latest API bundle unit in the p2 metadata with the version of the bundle
        // that loaded this code; false when the metadata has no such unit or it is older.
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();

        IQueryable<IInstallableUnit> metadata = p2.getContext().getMetadata(monitor);
        IQueryResult<IInstallableUnit> result = metadata
                .query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery("org.talend.studiolite.p2.api")), monitor);
        if (result != null && !result.isEmpty()) {
            IInstallableUnit apiBundleIU = result.iterator().next();
            org.eclipse.equinox.p2.metadata.Version latestApiBundleVer = apiBundleIU.getVersion();
            // get the currently installed api bundle
            org.osgi.framework.Version curApiBundleOsgiVer = ((ModuleClassLoader) ApiConstants.class.getClassLoader()).getBundle()
                    .getVersion();
            // The OSGi version is converted through its string form so both sides are p2 metadata
            // versions and can be compared.
            org.eclipse.equinox.p2.metadata.Version curApiBundleVer = org.eclipse.equinox.p2.metadata.Version
                    .parseVersion(curApiBundleOsgiVer.toString());
            if (latestApiBundleVer.compareTo(curApiBundleVer) >= 0) {
                return true;// latest one in p2 repository is not older than the installed one
            }
        }
        return false;
    }

    /**
     * Builds the same set of allowed root feature IDs as getPermittedRootFeatures, except that
     * step 3.1 derives the features from the categories in the cached p2 metadata instead of
     * asking the feature-manager UI service.
     */
    public static Collection<String> getPermittedRootFeaturesBeforeUpdate(IProgressMonitor monitor) throws Exception {
        IProgressMonitor progressMonitor = monitor;
        // Outside headless mode the monitor is wrapped in a SubMonitor.
        if (!CommonsPlugin.isHeadless()) {
            progressMonitor = SubMonitor.convert(progressMonitor);
        }

        Collection<String> permittedFeatures = new HashSet<String>();

        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        IProfile defaultProfile = p2Core.getDefaultProfile(progressMonitor);

        IStudioLiteP2FeatManage p2FeatManage = IStudioLiteP2FeatManage.get();

        // 1. add builtin root features
        IQueryResult<IInstallableUnit> builtinFeatures = p2FeatManage.getBuiltinFeatures(progressMonitor);
        // A built-in feature counts only when the default profile marks it as a root unit.
        builtinFeatures.forEach(iu -> {
            String isRoot = defaultProfile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root");
            if (Boolean.valueOf(isRoot)) {
                permittedFeatures.add(iu.getId());
            }
        });

        // 2. add 3rd party features
        Collection<IInstallableUnit> thirdPartyFeatures = p2FeatManage.get3rdPartyFeatures(progressMonitor);
        thirdPartyFeatures.forEach(iu -> {
            permittedFeatures.add(iu.getId());
        });

        // 3. add root features defined in the license products
        TalendObject license = Utils.getTalendObject();
        JSONObject products = license.getProperties().getJSONObject("products");
        // The product type value read here is not used afterwards.
        products.getString("default.product.type");

        // 3.1 add root features that shown in Studio feature manager
        IQueryable<IInstallableUnit> cachedP2Metadatas = IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(progressMonitor);
        // Filled from forEach callbacks, so a synchronized set is used.
        Collection<String> rootFeaturesShownInFeatManager = Collections.synchronizedSet(new HashSet<String>());
        IQueryResult<IInstallableUnit> categoryIU = cachedP2Metadatas
                .query(QueryUtil.createIUPropertyQuery("org.eclipse.equinox.p2.type.category", "true"), progressMonitor);
        // Collects every feature group ID so that category entries pointing at units missing from
        // the metadata are left out.
        Set<String> allfeatues = cachedP2Metadatas.query(QueryUtil.createIUGroupQuery(), progressMonitor).toSet().stream()
                .map(iu -> iu.getId()).collect(Collectors.toSet());
        categoryIU.forEach(iu -> {
            Collection<IRequirement> requirements = iu.getRequirements();
            if (requirements != null) {
                requirements.forEach(req -> {
                    // Each requirement of a category names a feature shown under it; blank names
                    // are skipped.
                    String featId = RequiredCapability.extractName(req.getMatches());
                    if (StringUtils.isNotBlank(featId) && allfeatues.contains(featId)) {
                        rootFeaturesShownInFeatManager.add(featId);
                    }
                });
            }
        });
        permittedFeatures.addAll(rootFeaturesShownInFeatManager);
        // 3.2 add others
        IStudioLiteP2FeatManage.get().getTopFeatures(products).forEach(feat -> permittedFeatures.add(feat + ".feature.group"));

        return permittedFeatures;
    }

    /**
     * Unites built-in root features, third-party features, the features shown in the feature
     * manager for the default product type and the top features of the products node; IDs listed
     * by more than one source appear once.
     */
    public static Collection<String> getPermittedRootFeatures(IProgressMonitor monitor) throws Exception {

        IProgressMonitor progressMonitor = monitor;
        if (!CommonsPlugin.isHeadless()) {
            progressMonitor = SubMonitor.convert(progressMonitor);
        }

        Collection<String> permittedFeatures = new HashSet<String>();

        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        IProfile defaultProfile = p2Core.getDefaultProfile(progressMonitor);

        IStudioLiteP2FeatManage p2FeatManage = IStudioLiteP2FeatManage.get();

        // 1. add builtin root features
        IQueryResult<IInstallableUnit> builtinFeatures = p2FeatManage.getBuiltinFeatures(progressMonitor);
        builtinFeatures.forEach(iu -> {
            String isRoot = defaultProfile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root");
            if (Boolean.valueOf(isRoot)) {
                permittedFeatures.add(iu.getId());
            }
        });

        // 2. add 3rd party features
        Collection<IInstallableUnit> thirdPartyFeatures = p2FeatManage.get3rdPartyFeatures(progressMonitor);
        thirdPartyFeatures.forEach(iu -> {
            permittedFeatures.add(iu.getId());
        });

        // 3. add root features defined in the license products
        TalendObject license = Utils.getTalendObject();
        JSONObject products = license.getProperties().getJSONObject("products");
        // The default product type selects which features the feature-manager service reports.
        String defultProjType = products.getString("default.product.type");

        // 3.1 add root features that shown in Studio feature manager
        Collection<String> featuresShownInFeatManager = IStudioLiteP2FeatManageUI.get()
                .getFeaturesShownInFeatManager(progressMonitor, defultProjType);
        permittedFeatures.addAll(featuresShownInFeatManager);
        // 3.2 add others
        IStudioLiteP2FeatManage.get().getTopFeatures(products).forEach(feat -> permittedFeatures.add(feat + ".feature.group"));

        return permittedFeatures;
    }

    /**
     * Preferences are stored in the configuration scope, so they are shared by every workspace
     * using the same configuration.
     */
    public static IEclipsePreferences getApiPref() {
        return ConfigurationScope.INSTANCE.getNode("org.talend.studiolite.p2.api");
    }

    /**
     * Returns the sign of comparing the patch product.version with the running internal version:
     * positive when the patch is newer, zero when equal or when no properties are given. Example:
     * a patch version of 8.0.2 against 8.0.1 gives a positive result.
     */
    public static int compareNewPatchVersionWithStudio(Properties patchProps) throws Exception {
        if (patchProps != null) {
            String updatingVersionStr = patchProps.getProperty("product.version");
            // Version parsing throws for a missing or badly formed version string, so patch
            // properties must carry a valid product.version.
            Version updatingVer = new Version(updatingVersionStr);
            String studioVersionStr = VersionUtils.getInternalVersion();
            Version studioVer = new Version(studioVersionStr);

            return updatingVer.compareTo(studioVer);
        }
        return 0;
    }

    /**
     * The same repository URIs serve as both metadata and artifact sources for the context.
     */
    public static ProvisioningContext createProvisioningContext(IProvisioningAgent agent, Collection<URI> uris) {
        ProvisioningContext context = new ProvisioningContext(agent);
        context.setMetadataRepositories(uris.toArray(new URI[0]));
        context.setArtifactRepositories(uris.toArray(new URI[0]));
        return context;
    }

}
