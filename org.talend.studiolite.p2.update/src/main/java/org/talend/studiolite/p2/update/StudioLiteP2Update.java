/*
 * Checks p2 update sites for studio updates and turns each finding into a CheckUpdateHookImpl that
 * carries the resolved plan and can later run it. checkForUpdate first runs the registered
 * listeners and then checkForUpdateInner. That method reloads the update sites and calls
 * performCheckForUpdate, which tries in turn a patch-system update, a profile OS fix, removal of
 * features the patch no longer ships, and a general update of the installed units, returning the
 * first result that has an update. Results, the latest patch properties, the TMC properties and
 * the preference nodes are cached lazily under separate locks. clearCheckUpdateCache resets the
 * caches and raises drop flags so that a fill already in progress repeats itself.
 */
package org.talend.studiolite.p2.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.internal.p2.repository.helpers.RepositoryHelper;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.utils.VersionUtils;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.ui.IInstalledPatchService;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.MultipleCheckUpdateHookImpl;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.URIUtil;
import org.talend.studiolite.p2.api.java8.Java8Update;
import org.talend.studiolite.p2.update.i18n.Messages;

/**
 * Implements the studio-lite update service; the restriction suppression covers the internal p2
 * classes it uses, such as ProvisioningPlan, GarbageCollector, RequiredCapability and
 * PlanExecutionHelper.
 */
@SuppressWarnings("restriction")
public class StudioLiteP2Update implements IStudioLiteP2Update {

    private static final Logger log = Logger.getLogger(StudioLiteP2Update.class);

    /**
     * Update hooks keyed by branch name, "main" or "maintenance"; null means nothing has been
     * computed since the last clear, and a fresh map replaces it only when a main hook was
     * produced.
     */
    private Map<String, IStudioLiteP2Service.CheckUpdateHook> cachedUpdateHooks;

    private final Object cachedUpdateHookLock = new Object();

    /**
     * Raised by clearCheckUpdateCache and lowered by checkForUpdateInner just before it checks; if
     * it is raised again when the check ends, the result is thrown away and the check is repeated,
     * so a clear made during a check takes effect.
     */
    private boolean dropUpdateCache = false;

    /**
     * Same retry signal as dropUpdateCache, but for the latestUpdateProps fill in
     * getLatestUpdateProps.
     */
    private boolean dropLatestPatchPropsCache = false;

    private final Object checkUpdateLock = new Object();

    /**
     * Listeners notified before every check, in registration order; a listener registered twice is
     * kept once.
     */
    private LinkedHashSet<IStudioLiteP2Service.AbsCheckUpdateListener> checkUpdateListeners = new LinkedHashSet<>();

    /**
     * Set while the listeners run; checkUpdateLock is reentrant, so without this flag a listener
     * calling checkForUpdate on the same thread would enter the check again instead of blocking.
     */
    private boolean isExecutingCheckUpdateListener = false;

    /**
     * Patch properties with the highest product.version from the configured update URIs; null
     * until read or after a clear.
     */
    private Properties latestUpdateProps;

    private final Object latestUpdatePropsLock = new Object();

    /**
     * Cached patch properties from the TMC update site, filled by getTmcUpdateProps.
     */
    private Properties tmcUpdateProps;

    private final Object tmcUpdatePropsLock = new Object();

    /**
     * Preference node of this plugin, created on first use by getPref; holds the check.profile.os
     * flag.
     */
    private IEclipsePreferences pref;

    private final Object prefLock = new Object();

    /**
     * Preference node returned by P2Util.getApiPref, created on first use; holds the
     * continue-update flag and its update URIs.
     */
    private IEclipsePreferences apiPref;

    private final Object apiPrefLock = new Object();

    /**
     * Holds no resources that need releasing.
     */
    @Override
    public void dispose() {
    }

    /**
     * Nothing to prepare; every cache fills lazily on first use.
     */
    @Override
    public void init(IProgressMonitor monitor) throws Exception {
    }

    @Override
    public void preload(IProgressMonitor monitor) throws Exception {
        // Warms both caches so later calls with reuseCache true can answer from memory.
        checkForUpdate(monitor, true);
        getLatestUpdateProps(monitor, true);
    }

    @Override
    public void clearCheckUpdateCache() {
        // Takes no lock; the two drop flags let a check or properties read that is already running
        // notice the clear and start over.
        cachedUpdateHooks = null;
        latestUpdateProps = null;
        tmcUpdateProps = null;
        dropUpdateCache = true;
        dropLatestPatchPropsCache = true;
    }

    @Override
    public void clearCache(IProgressMonitor monitor) {
        clearP2ServiceCache(monitor);
    }

    @Override
    public void clearP2ServiceCache(IProgressMonitor monitor) {
        // Update hooks and patch properties are the only caches this service keeps, so clearing
        // the service cache means clearing them.
        clearCheckUpdateCache();
    }

    private IEclipsePreferences getPref() {
        // Double-checked lazy creation; the first caller creates the node and flushes it once.
        if (pref == null) {
            synchronized (prefLock) {
                if (pref == null) {
                    pref = ConfigurationScope.INSTANCE.getNode("org.talend.studiolite.p2.update"); //$NON-NLS-1$
                    validatePref(pref);
                }
            }
        }
        return pref;
    }

    /**
     * Same lazy, double-checked creation as getPref, for the API preference node.
     */
    private IEclipsePreferences getApiPref() {
        if (apiPref == null) {
            synchronized (apiPrefLock) {
                if (apiPref == null) {
                    apiPref = P2Util.getApiPref();
                    validatePref(apiPref);
                }
            }
        }
        return apiPref;
    }

    /**
     * Flushes a newly obtained node; a failure is only logged, so callers still get the node even
     * when the backing store cannot be written.
     */
    private void validatePref(IEclipsePreferences preferences) {
        try {
            preferences.flush();
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    /**
     * checkUpdate update url and sites
     */
    @Override
    public IStudioLiteP2Service.CheckUpdateHook checkForUpdate(IProgressMonitor monitor, boolean reuseCache) throws Exception {
        IStudioLiteP2Service.CheckUpdateHook result = null;
        // The whole check runs under checkUpdateLock, so concurrent callers wait and then, with
        // reuseCache true, read the hook the first caller cached.
        synchronized (checkUpdateLock) {
            if (isExecutingCheckUpdateListener) {
                // A listener on this thread already holds the lock; checking from inside it would
                // start the listener round again.
                throw new Exception("Bad logic: can't check for update in checkUpdateListener"); //$NON-NLS-1$
            }
            if (!checkUpdateListeners.isEmpty()) {
                try {
                    isExecutingCheckUpdateListener = true;
                    // Iterates over a copy, so a listener may register or unregister listeners
                    // during the call without breaking the iteration.
                    for (IStudioLiteP2Service.AbsCheckUpdateListener listener : new LinkedList<>(checkUpdateListeners)) {
                        listener.beforeCheckUpdate(monitor);
                    }
                } finally {
                    // Cleared in finally, so a listener that throws does not block every later
                    // check.
                    isExecutingCheckUpdateListener = false;
                }
            }
            result = checkForUpdateInner(monitor, reuseCache);
        }
        return result;
    }

    private IStudioLiteP2Service.CheckUpdateHook checkForUpdateInner(IProgressMonitor monitor, boolean reuseCache)
            throws Exception {
        // With reuseCache false every call rebuilds the hooks, even when a cached map exists.
        boolean forceCheck = !reuseCache;
        // Unlocked fast path: with a cache and reuseCache true, control goes straight to the read
        // at the end.
        if (cachedUpdateHooks == null || forceCheck) { // double check
            synchronized (cachedUpdateHookLock) {
                P2Util.checkCancel(monitor);
                if (cachedUpdateHooks == null || forceCheck) {
                    // Also empties the latest and TMC properties and raises both drop flags;
                    // dropUpdateCache is lowered again just before the check.
                    clearCheckUpdateCache();
                    IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
                    Set<URI> uris = new HashSet<>();
                    // for check the credentials by uris set
                    Collection<URI> updateUri = p2Core.getUpdateUris(false);
                    uris.addAll(updateUri);
                    // Credentials are checked for the URIs returned by getUpdateUris(false),
                    // before the URIs that the check itself uses are fetched.
                    IStudioLiteP2FeatManageUI.get().checkCredentials(uris);

                    // for checkForUpdate
                    updateUri = p2Core.getUpdateUris();
                    // With no update URIs nothing is checked, cachedUpdateHooks stays null and the
                    // method returns null.
                    if (updateUri != null && !updateUri.isEmpty()) {
                        dropUpdateCache = false;
                        p2Core.reloadP2Sites(monitor);
                        // Runs while checkUpdateLock is held, which keeps getLatestUpdateProps,
                        // called inside it, from re-running the listeners.
                        IStudioLiteP2Service.CheckUpdateHook performCheckForUpdate = performCheckForUpdate(monitor);
                        if (performCheckForUpdate != null) {
                            Map<String, IStudioLiteP2Service.CheckUpdateHook> updateHooks = new HashMap<>();
                            updateHooks.put("main", performCheckForUpdate); //$NON-NLS-1$
                            cachedUpdateHooks = updateHooks;
                        }
                        // A clear arrived during the check; the fresh result is dropped and the
                        // public entry point repeats the listeners and the check with the same
                        // reuseCache.
                        if (dropUpdateCache) {
                            cachedUpdateHooks = null;
                            return checkForUpdate(monitor, reuseCache);
                        }
                    }

                }
            }
        }
        IStudioLiteP2Service.CheckUpdateHook updateHook = null;
        // Read under the lock so that a map being replaced by another thread is not seen half-set.
        synchronized (cachedUpdateHookLock) {
            if (cachedUpdateHooks != null) {
                updateHook = cachedUpdateHooks.get("main"); //$NON-NLS-1$
            }
        }

        return updateHook;
    }

    @Override
    public IMultipleCheckUpdateHook checkUpdateForAllBranches(IProgressMonitor monitor, boolean reuseCache) throws Exception {
        // Collects one hook per branch that has an update; a branch that finds none is left out of
        // the result.
        MultipleCheckUpdateHookImpl multipleUpdateHooks = new MultipleCheckUpdateHookImpl();

        // Main branch, through the normal cached check and its listeners.
        IStudioLiteP2Service.CheckUpdateHook normalUpdate = checkForUpdate(monitor, reuseCache);
        if (normalUpdate != null) {
            // The cast assumes every hook this class creates implements InternalCheckUpdateHook,
            // which is true of CheckUpdateHookImpl.
            InternalCheckUpdateHook hook = (InternalCheckUpdateHook) normalUpdate;
            hook.setProperty("branch", "main"); //$NON-NLS-1$//$NON-NLS-2$
            multipleUpdateHooks.putHook("main", hook); //$NON-NLS-1$
        }

        IProgressMonitor progressMonitor = monitor;
        // Only outside headless mode is the monitor wrapped in a SubMonitor for the maintenance
        // check.
        if (!CommonsPlugin.isHeadless()) {
            progressMonitor = SubMonitor.convert(monitor);
        }
        // Any failure in the maintenance branch is logged and swallowed, so the main hook is still
        // returned.
        try {
            IStudioLiteP2Service.CheckUpdateHook maintenanceUpdateHook = null;
            synchronized (cachedUpdateHookLock) {
                if (cachedUpdateHooks != null) {
                    maintenanceUpdateHook = cachedUpdateHooks.get("maintenance"); //$NON-NLS-1$
                }
            }
            // The maintenance branch is computed only when it is not cached; after a check with
            // reuseCache false the map is new and lacks it, so it is recomputed.
            if (maintenanceUpdateHook == null) {
                String updateUrlForJava8 = new Java8Update().getUpdateUrlForJava8(progressMonitor);
                if (StringUtils.isNotBlank(updateUrlForJava8)) {
                    Collection<URI> java8Uris = Arrays.asList(new URI[] { new URI(updateUrlForJava8) });
                    // Reads the patch properties of the Java 8 site directly, bypassing the
                    // latestUpdateProps cache, which belongs to the main URIs.
                    Properties patchPropsForJava8 = readLatestUpdateProps(progressMonitor, java8Uris);
                    maintenanceUpdateHook = performCheckForUpdate(monitor, java8Uris, patchPropsForJava8);

                    if (maintenanceUpdateHook != null) {
                        InternalCheckUpdateHook hook = (InternalCheckUpdateHook) maintenanceUpdateHook;
                        hook.setProperty("branch", "maintenance"); //$NON-NLS-1$ //$NON-NLS-2$
                        synchronized (cachedUpdateHookLock) {
                            // When the main branch found nothing the map is null, so the
                            // maintenance hook is not cached and is recomputed on the next call.
                            if (cachedUpdateHooks != null) {
                                cachedUpdateHooks.put("maintenance", hook); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
            if (maintenanceUpdateHook != null) {
                multipleUpdateHooks.putHook("maintenance", (InternalCheckUpdateHook) maintenanceUpdateHook); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }

        return multipleUpdateHooks;
    }

    /**
     * checkUpdate p2 update against the configured update uris, marking the result as the main branch
     */
    private IStudioLiteP2Service.CheckUpdateHook performCheckForUpdate(IProgressMonitor monitor) throws Exception {
        IProgressMonitor progressMonitor = monitor;
        // Headless runs keep the caller's monitor; otherwise the monitor is wrapped in a
        // SubMonitor.
        if (!CommonsPlugin.isHeadless()) {
            progressMonitor = SubMonitor.convert(monitor);
        }

        // Uses the cached latest patch properties, which drive the version checks inside the
        // three-argument overload.
        Properties patchProps = getLatestUpdateProps(progressMonitor, true);

        IStudioLiteP2Service.CheckUpdateHook updateForLatest = performCheckForUpdate(monitor,
                IStudioLiteP2Core.get().getUpdateUris(), patchProps);
        // Marks the hook as the main branch, matching the key it is cached under.
        if (updateForLatest instanceof InternalCheckUpdateHook) {
            ((InternalCheckUpdateHook) updateForLatest).setProperty("branch", "main"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return updateForLatest;
    }

    public IStudioLiteP2Service.CheckUpdateHook performCheckForUpdate(IProgressMonitor monitor, Collection<URI> p2Uris,
            Properties patchProps) throws Exception {
        // One DownloadSupport bound to p2Uris is shared by every hook this call may return.
        DownloadSupport downloadSupport = new DownloadSupport(p2Uris);

        try {
            // check if the latest patch version is lower than studio version
            int compareResult = P2Util.compareNewPatchVersionWithStudio(patchProps);
            // When the newest patch is older than the studio, nothing is checked at all; a failing
            // comparison is logged and the check goes on.
            if (compareResult < 0) {
                return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
            }
        } catch (Throwable e) {
            log.error(e, e);
        }

        CheckUpdateHookImpl checkForUpdateResult = null;

        IProfile currentProfile = IStudioLiteP2Core.get().getCurrentProfile(monitor);

        // for patch system
        if (Boolean.getBoolean("talend.studio.p2.skipPatchSystemCheck")) { //$NON-NLS-1$
            checkForUpdateResult = CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        } else {
            // A pending update of the patch system itself takes precedence over every other step
            // and is returned at once.
            checkForUpdateResult = checkUpdateForPatchSystem(monitor, currentProfile, p2Uris, downloadSupport);
            if (checkForUpdateResult.hasUpdate()) {
                return checkForUpdateResult;
            }
        }

        // for fixing profileOS
        // while upgrading, skip the profileOS check unless it is explicitly enabled
        boolean isUpgrading = P2Util.isUpgradingTargetPlatform();
        // The empty branch skips the OS fix while the target platform is being upgraded, unless
        // the system property asks for it.
        if (isUpgrading && !Boolean.getBoolean("talend.studio.p2.updating.checkOSProfile")) { //$NON-NLS-1$
        } else {
            checkForUpdateResult = checkProfileOS(monitor, p2Uris, patchProps, downloadSupport);
            if (checkForUpdateResult.hasUpdate()) {
                return checkForUpdateResult;
            }
        }

        // Third step: removal of root features that the patch repositories no longer contain.
        checkForUpdateResult = updateP2ProfileForDeletedFeatures(monitor, downloadSupport);
        if (checkForUpdateResult.hasUpdate()) {
            return checkForUpdateResult;
        }

        // for other p2 information
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        // The default profile is the one updated here; the current profile may differ, which
        // decides below whether a restart is needed.
        IProfile defProfile = p2Core.getDefaultProfile(monitor);
        String defProfileId = defProfile.getProfileId();

        IProvisioningAgent provisioningAgent = p2Core.getSession().getProvisioningAgent();
        ProvisioningContext context = P2Util.createProvisioningContext(provisioningAgent, p2Uris);

        boolean hasPatchInfoUpdate = false;
        // When the update-info feature is not installed but the repositories offer it,
        // hasPatchInfoUpdate is set on the general result.
        Collection<IInstallableUnit> ius = defProfile
                .query(QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group"), monitor).toSet(); //$NON-NLS-1$
        if (ius == null || ius.isEmpty()) {
            IQueryResult<IInstallableUnit> queryResult = context.getMetadata(monitor)
                    .query(QueryUtil.createLatestQuery(
                            QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group")), //$NON-NLS-1$
                            monitor);
            if (!queryResult.isEmpty()) {
                hasPatchInfoUpdate = true;
            }
        }

        // Every installed unit of the default profile is offered to the general update, minus the
        // one bcprov build filtered out below.
        Set<IInstallableUnit> installedIUs = defProfile.query(QueryUtil.createIUAnyQuery(), monitor).toSet();
        // exclude this specific bcprov version from the units to update
        installedIUs.removeIf(iu -> "org.bouncycastle.bcprov".equals(iu.getId()) //$NON-NLS-1$
                && "1.65.1.v20200529-1514".equals(iu.getVersion().toString())); //$NON-NLS-1$

        // for p2 common updates
        checkForUpdateResult = checkForUpdate(monitor, defProfileId, context, installedIUs, downloadSupport);
        checkForUpdateResult.setHasPatchInfoUpdate(hasPatchInfoUpdate);
        if (checkForUpdateResult.hasUpdate() && checkForUpdateResult.getUpdateOperation() != null) {
            // An installer plan changes the running installation and has to be executed from the
            // default profile.
            IProvisioningPlan installerPlan = checkForUpdateResult.getUpdateOperation().getProvisioningPlan().getInstallerPlan();
            if (installerPlan != null) {
                String curProfileId = p2Core.getCurrentProfile(monitor).getProfileId();
                // the installer plan has to be executed from the default profile, so restart to it first
                if (!defProfileId.equals(curProfileId)) {
                    // Returns a restart request for these URIs instead of the found update.
                    return CheckUpdateHookImpl.createRestart2DefaultRequest(p2Uris);
                }
                Set<IInstallableUnit> runtimeRemoveSet = installerPlan.getRemovals()
                        .query(QueryUtil.createIUAnyQuery(), monitor).toSet();
                // Nothing is removed from the running installation, so the update can run as it
                // is.
                if (runtimeRemoveSet.isEmpty()) {
                    return checkForUpdateResult;
                }

                // if the installer plan removes org.bouncycastle.bcprov, keep the update as it is
                if (runtimeRemoveSet.stream().anyMatch(iu -> "org.bouncycastle.bcprov".equals(iu.getId()))) { //$NON-NLS-1$
                    return checkForUpdateResult;
                }

                // else, try to update packaging info feat before the touchpoint action

                // dig for possible IIUs in the updateInfoFeats
                Set<IInstallableUnit> updateInfoFeats = defProfile.query(
                        QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group"), monitor).toSet(); //$NON-NLS-1$
                if (updateInfoFeats != null && !updateInfoFeats.isEmpty()) {
                    // When several update-info features are installed, only the first one returned
                    // is used.
                    IInstallableUnit updateInfoFeat = updateInfoFeats.iterator().next();
                    Collection<IInstallableUnit> updateInfoIUs = IStudioLiteP2FeatManage.get().getRequirements(monitor,
                            defProfile, updateInfoFeat, false, false);
                    // Gathers the ids of the update-info feature and of the requirements that
                    // getRequirements returns for it.
                    Collection<String> updateInfoIds = new HashSet<>();
                    updateInfoIds.addAll(updateInfoIUs.stream().map(IVersionedId::getId).collect(Collectors.toSet()));
                    updateInfoIds.add(updateInfoFeat.getId());

                    // removal the repeat plugins which are also belong to updateInfo Feature in the all installed IUs
                    if (updateInfoFeats != null && !updateInfoFeats.isEmpty()) {
                        // Drops installed units whose id belongs to the update-info set, at most
                        // one unit per id. Example: ids {A, B} and installed A, C, B remove A and
                        // B, keep C, and stop after B because the id set is then empty.
                        Iterator<IInstallableUnit> iter = installedIUs.iterator();
                        while (iter.hasNext()) {
                            IInstallableUnit next = iter.next();
                            String id = next.getId();
                            if (updateInfoIds.contains(id)) {
                                updateInfoIds.remove(id);
                                iter.remove();
                            }
                            if (updateInfoIds.isEmpty()) {
                                break;
                            }
                        }
                    }

                    // Resolves the update again without those units, against the default profile
                    // and the same context.
                    checkForUpdateResult = checkForUpdate(monitor, p2Core.getDefaultProfileId(), context, installedIUs,

                            downloadSupport);
                    // The second pass must still find an update and its installer plan must remove
                    // nothing; either failure is raised to the caller.
                    if (!checkForUpdateResult.hasUpdate()) {
                        // unsupported case, let the caller handle it
                        throw new Exception("Unhandled case: can't update basic bundles for touchpoint actions"); //$NON-NLS-1$
                    }
                    IProvisioningPlan instPlan = checkForUpdateResult.getUpdateOperation().getProvisioningPlan()
                            .getInstallerPlan();
                    if (instPlan != null && !instPlan.getRemovals().query(QueryUtil.createIUAnyQuery(), monitor).isEmpty()) {
                        // unsupported case, let the caller handle it
                        throw new Exception("Unhandled case: can't update basic bundles for touchpoint actions"); //$NON-NLS-1$
                    }
                    // The returned hook asks for a restart to continue, with its patch-info flag
                    // cleared.
                    checkForUpdateResult.setHasPatchInfoUpdate(false);
                    checkForUpdateResult.setRestartToContinue(true);
                }
            }
        } else {
            // no regular update found, flag the case where only the patch version is higher than studio version
            int compareResult = P2Util.compareNewPatchVersionWithStudio(patchProps);
            boolean hasUpdate = false;
            // A positive result means the patch version is above the studio version, for example
            // patch 8.0.2 against studio 8.0.1.
            if (compareResult > 0) {
                hasUpdate = true;
            }
            if (hasUpdate) {
                checkForUpdateResult.setOnlyPatchVersionHigher(true);
            }
        }
        return checkForUpdateResult;
    }

    private CheckUpdateHookImpl updateP2ProfileForDeletedFeatures(IProgressMonitor monitor, DownloadSupport downloadSupport)
            throws Exception {
        // The system property turns the whole removal step off.
        boolean skip = Boolean.getBoolean("patchSystem.skip.remove"); //$NON-NLS-1$
        if (skip) {
            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        ProvisioningContext context = P2Util.createProvisioningContext(p2Core.getP2Agent(), downloadSupport.getP2Uris());
        // read patch metadata
        IQueryable<IInstallableUnit> patchMetadata = context.getMetadata(monitor);
        // Ids of every group unit, which covers the features, in the patch repositories.
        Set<String> featuresInPatch = patchMetadata.query(QueryUtil.createIUGroupQuery(), monitor).toSet().stream()
                .map(iu -> iu.getId()).collect(Collectors.toSet());

        // read the first layer IIU of current target profile
        IProfile defaultProfile = p2Core.getDefaultProfile(monitor);
        Collection<IInstallableUnit> curTarFeatures = IStudioLiteP2FeatManage.get().getCurrentFeaturesOfTargetProfile(monitor,
                defaultProfile).toSet();
        Map<String, IInstallableUnit> iuMapInProfile = new HashMap<>();
        Set<String> featuresInStudioProfile = new HashSet<>();

        // Counts only features marked as root or carrying inclusion rules in the default profile,
        // mapped by id so they can be looked up below.
        for (IInstallableUnit iUnit : curTarFeatures) {
            Map<String, String> props = defaultProfile.getInstallableUnitProperties(iUnit);
            if (props != null && (!StringUtils.isBlank(props.get("org.eclipse.equinox.p2.type.root")) //$NON-NLS-1$
                    || !StringUtils.isBlank(props.get("org.eclipse.equinox.p2.internal.inclusion.rules")))) { //$NON-NLS-1$
                String id = iUnit.getId();
                iuMapInProfile.put(id, iUnit);
                featuresInStudioProfile.add(id);
            }
        }

        Collection<IInstallableUnit> the3rdPartyFeatures = IStudioLiteP2FeatManage.get().get3rdPartyFeatures(monitor);
        Set<String> the3rdPartyFeaturesSet = the3rdPartyFeatures.stream().map(iu -> iu.getId()).collect(Collectors.toSet());

        // compare
        featuresInStudioProfile.removeAll(featuresInPatch);
        featuresInStudioProfile.removeAll(the3rdPartyFeaturesSet);
        // Every profile feature is still shipped by the patch or is third-party, so nothing is
        // removed.
        if (featuresInStudioProfile.size() <= 0) {
            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }

        StringBuffer toRemovedFeatures = new StringBuffer();
        featuresInStudioProfile.forEach(feaID -> {
            toRemovedFeatures.append(feaID).append("\n"); //$NON-NLS-1$
        });
        log.info("to remove feature(s): \n" + toRemovedFeatures); //$NON-NLS-1$

        // remove the features first
        Set<IInstallableUnit> toBeAdd = iuMapInProfile.values().stream()
                .filter(iu -> !featuresInStudioProfile.contains(iu.getId())).collect(Collectors.toSet());

        // Maps the ids back to the profile's units; each id came from iuMapInProfile, so every
        // lookup finds a unit.
        Set<IInstallableUnit> toBeRemoved = featuresInStudioProfile.stream().map(iuID -> iuMapInProfile.get(iuID))
                .collect(Collectors.toSet());

        return adpatFeaturesForRemove(monitor, downloadSupport, defaultProfile, toBeAdd, toBeRemoved);
    }

    private CheckUpdateHookImpl adpatFeaturesForRemove(IProgressMonitor monitor, DownloadSupport downloadSupport,
            IProfile tarProfile, Collection<IInstallableUnit> toBeAdd, Collection<IInstallableUnit> toBeRemoved)
            throws Exception {
        // remove relative IIUs (eg: bundles)
        Collection<IInstallableUnit> allToBeRemoved = new HashSet<>(toBeRemoved);
        IQueryResult<IInstallableUnit> allIUs = tarProfile.query(QueryUtil.createIUAnyQuery(), monitor);
        allIUs.forEach(iu -> {
            // Only root units are candidates; dependencies pulled in by other units are left to
            // the planner.
            if (!Boolean.valueOf(tarProfile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root"))) { //$NON-NLS-1$
                return;
            }
            // Categories, groups, products and patches are kept out of the extra removals, so the
            // root units added here are the remaining kinds, such as plain bundles.
            if (QueryUtil.isCategory(iu) || QueryUtil.isGroup(iu) || QueryUtil.isProduct(iu) || QueryUtil.isPatch(iu)) {
                return;
            } else {
                allToBeRemoved.add(iu);
            }
        });

        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        IPlanner planner = p2.getPlanner();

        IProfileChangeRequest changeRequest = planner.createChangeRequest(tarProfile);
        changeRequest.addAll(toBeAdd);
        changeRequest.removeAll(allToBeRemoved);
        allToBeRemoved.forEach(iu -> {
            // Clears the inclusion rules and the root marker of each removed unit, so nothing in
            // the profile keeps requesting it.
            changeRequest.removeInstallableUnitInclusionRules(iu);
            changeRequest.removeInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.root"); //$NON-NLS-1$
        });

        ProvisioningContext provisioningContext = new ProvisioningContext(p2.getSession().getProvisioningAgent());
        // The set stays empty, so the context lists no metadata or artifact repositories and the
        // planner works from the profile and the request alone.
        Collection<URI> p2Uris = new HashSet<URI>();
        provisioningContext.setMetadataRepositories(p2Uris.toArray(new URI[0]));
        provisioningContext.setArtifactRepositories(p2Uris.toArray(new URI[0]));

        IProvisioningPlan provisioningPlan = planner.getProvisioningPlan(changeRequest, provisioningContext, monitor);

        IStatus status = provisioningPlan.getStatus();
        // A cancelled plan becomes OperationCanceledException, an error plan an exception with its
        // details, and nothing to update a no-update hook.
        if (status.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (status.getSeverity() == IStatus.ERROR) {
            throw new Exception(P2Util.getDetails(status));
        } else if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }

        // The hook reports an update unconditionally, because a plan that was resolved without
        // error or empty result is available.
        CheckUpdateHookImpl hook = new CheckUpdateHookImpl(null, null, allToBeRemoved, status, downloadSupport) {

            @Override
            public boolean hasUpdate() {
                return true;
            }

            @Override
            protected boolean doRun(IProgressMonitor monitor) throws Exception {
                // Artifacts are downloaded first; automatic garbage collection is then switched
                // off for the run and restored in finally, even if the plan fails.
                predownload(monitor, downloadSupport);

                try {
                    downloadSupport.disableAutoGC(monitor);

                    IPhaseSet talendPhaseSet = PhaseSetFactory.createDefaultPhaseSet();
                    Set<IInstallableUnit> additions = provisioningPlan.getAdditions()
                            .query(QueryUtil.createIUAnyQuery(), monitor).toSet();
                    Set<IInstallableUnit> removals = provisioningPlan.getRemovals()
                            .query(QueryUtil.createIUAnyQuery(), monitor).toSet();
                    StudioLiteP2Update.log.info("Starting to update in adpat features remove" + //$NON-NLS-1$
                            ", will remove " + removals.toString() //$NON-NLS-1$
                            + ",\n----------\nthen install " + additions.toString()); //$NON-NLS-1$

                    IStatus result = PlanExecutionHelper.executePlan(provisioningPlan, p2.getEngine(), talendPhaseSet,
                            provisioningContext, monitor);

                    // An error always throws. A cancel result throws only when a monitor exists
                    // and was not cancelled; a user cancel on the monitor ends quietly with true.
                    if (result.getSeverity() == IStatus.ERROR) {
                        throw new Exception(P2Util.getDetails(result), result.getException());
                    } else if (monitor != null && !monitor.isCanceled()) {
                        if (result.getSeverity() == IStatus.CANCEL) {
                            throw new Exception(result.getMessage() + ". " + P2Util.getDetails(result), //$NON-NLS-1$
                                    result.getException());
                        }
                    }

                } finally {
                    downloadSupport.restoreAutoGC(monitor);
                }
                return true;
            }
        };

        return hook;
    }

    private CheckUpdateHookImpl checkProfileOS(IProgressMonitor monitor, Collection<URI> updateUris, Properties patchProps,
            DownloadSupport downloadSupport) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        IProfile profile = p2.getDefaultProfile(monitor);

        boolean updateOSProperty = false;
        StringBuilder newEnvProp = new StringBuilder();
        // The checkOSProfile property forces the check; it is also written back to the preference
        // when a fix is returned.
        boolean isUpdating = Boolean.getBoolean("talend.studio.p2.updating.checkOSProfile"); //$NON-NLS-1$
        try {
            boolean checkProfileOS = true;

            // Decision order: the updating property, then an explicit
            // talend.studio.p2.profileOS.check value, then the stored preference, and as a last
            // fallback whether the patch is newer than the studio.
            String propValue = System.getProperty("talend.studio.p2.profileOS.check", null); //$NON-NLS-1$
            if (isUpdating) {
                checkProfileOS = true;
            } else if (StringUtils.isNotBlank(propValue)) {
                checkProfileOS = Boolean.valueOf(propValue);
            } else {
                checkProfileOS = getPref().getBoolean("check.profile.os", false); //$NON-NLS-1$
                if (!checkProfileOS) {
                    int compareResult = P2Util.compareNewPatchVersionWithStudio(patchProps);
                    checkProfileOS = compareResult > 0;
                }
            }

            if (checkProfileOS) {
                String curOS = Platform.getOS();
                String curArch = Platform.getOSArch();
                String curWs = Platform.getWS();

                // Compares the profile's recorded OS, architecture and windowing system with the
                // running platform.
                boolean isProfileOsMatched = UpdateUtils.isProfileOsMatched(profile, curOS, curArch, curWs);
                if (!isProfileOsMatched) {
                    log.info("Configure profile OS settings"); //$NON-NLS-1$
                    String envPropStr = profile.getProperty(IProfile.PROP_ENVIRONMENTS);
                    // Existing environment entries are kept and only the three osgi keys are
                    // overwritten. Example: osgi.os=win32 plus osgi.nl=en on a Linux GTK x86_64
                    // machine becomes the running values plus osgi.nl=en, joined as key=value
                    // pairs separated by commas.
                    Map<String, String> props = UpdateUtils.getProperties(envPropStr);
                    props.put("osgi.os", curOS); //$NON-NLS-1$
                    props.put("osgi.arch", curArch); //$NON-NLS-1$
                    props.put("osgi.ws", curWs); //$NON-NLS-1$

                    for (Map.Entry<String, String> entry : props.entrySet()) {
                        if (newEnvProp.length() > 0) {
                            newEnvProp.append(",");//$NON-NLS-1$
                        }
                        newEnvProp.append(entry.getKey());
                        newEnvProp.append("=");//$NON-NLS-1$
                        newEnvProp.append(entry.getValue());
                    }
                    updateOSProperty = true;
                }
            }
        } catch (Exception e) {
            log.error(e, e);
        }

        // With no mismatch the stored preference is reset to false so the next check does not look
        // again.
        if (!updateOSProperty) {
            updateCheckProfileOsPref(false);

            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }

        Collection<URI> p2Uris = new HashSet<>();
        // Null or empty updateUris leave the context without repositories.
        if (updateUris != null && !updateUris.isEmpty()) {
            p2Uris.addAll(updateUris);
        }
        ProvisioningContext context = P2Util.createProvisioningContext(p2.getSession().getProvisioningAgent(), p2Uris);
        // Adds every unit of the cached p2 metadata as an extra installable unit that the planner
        // may use.
        context.setExtraInstallableUnits(
                new ArrayList<>(IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor)
                        .query(QueryUtil.createIUAnyQuery(), monitor).toSet()));

        IPlanner planner = p2.getPlanner();
        IProfileChangeRequest changeRequest = planner.createChangeRequest(profile);
        // The only change requested is the environment property; the planner works out which units
        // to add and remove for the new platform.
        changeRequest.setProfileProperty(IProfile.PROP_ENVIRONMENTS, newEnvProp.toString());

        IProvisioningPlan provisioningPlan = planner.getProvisioningPlan(changeRequest, context, monitor);

        IStatus status = provisioningPlan.getStatus();
        if (status.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (status.getSeverity() == IStatus.ERROR) {
            throw new Exception(P2Util.getDetails(status));
        } else if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }

        // Like the removal hook, it always reports an update; its run also rewrites bundles.info
        // and can change the launcher.
        CheckUpdateHookImpl hook = new CheckUpdateHookImpl(null, null, null, status, downloadSupport) {

            @Override
            public boolean hasUpdate() {
                return true;
            }

            @Override
            protected boolean doRun(IProgressMonitor monitor) throws Exception {
                // Backs up bundles.info before anything touches it; any failure below restores the
                // backup and rethrows.
                File backup = backupBundlesInfo();
                try {
                    predownload(monitor, downloadSupport);
                    P2Util.checkCancel(monitor);

                    // Removes the platform-specific bundle lines before the plan runs and keeps
                    // their old versions for the comparison after it.
                    Map<String, String> existingMap = cleanBundlesInfo();

                    IPhaseSet talendPhaseSet = PhaseSetFactory.createDefaultPhaseSet();
                    Set<IInstallableUnit> additions = provisioningPlan.getAdditions()
                            .query(QueryUtil.createIUAnyQuery(), monitor).toSet();
                    Set<IInstallableUnit> removals = provisioningPlan.getRemovals()
                            .query(QueryUtil.createIUAnyQuery(), monitor).toSet();

                    StudioLiteP2Update.log.info("Starting to update" //$NON-NLS-1$
                            + ", will remove " + removals.toString() //$NON-NLS-1$
                            + ",\n----------\nthen install " + additions.toString()); //$NON-NLS-1$

                    try {
                        downloadSupport.disableAutoGC(monitor);

                        IStatus result = PlanExecutionHelper.executePlan(provisioningPlan, p2.getEngine(), talendPhaseSet,
                                context, monitor);

                        // Same result handling as the removal hook: an error throws, and a cancel
                        // result throws only if the monitor itself was not cancelled.
                        if (result.getSeverity() == IStatus.ERROR) {
                            throw new Exception(P2Util.getDetails(result), result.getException());
                        } else if (monitor != null && !monitor.isCanceled()) {
                            if (result.getSeverity() == IStatus.CANCEL) {
                                throw new Exception(result.getMessage() + ". " + P2Util.getDetails(result), //$NON-NLS-1$
                                        result.getException());
                            }
                        }
                    } finally {
                        downloadSupport.restoreAutoGC(monitor);
                    }

                    boolean versionChanged = false;
                    // Looks for an added unit whose id was among the removed lines with a
                    // different version. Example: bundles.info had x.gtk at 1.0.0 and the plan
                    // adds x.gtk 1.1.0, so versionChanged becomes true; ids that were not removed
                    // are skipped.
                    for (IInstallableUnit addition : additions) {
                        String id = addition.getId();
                        String ver = existingMap.get(id);
                        if (!StringUtils.isNotBlank(ver)) {
                            continue;
                        }
                        Version version = addition.getVersion();
                        if (version == null) {
                            continue;
                        }
                        if (!StringUtils.equals(ver, version.toString())) {
                            versionChanged = true;
                            break;
                        }
                    }

                    boolean forceShutdown = false;
                    if (versionChanged) {
                        try {
                            // A failure to update the launcher files is only logged; the runtime
                            // launcher version update below still runs.
                            updateLauncherFiles(monitor);
                        } catch (Throwable e) {
                            StudioLiteP2Update.log.error(e.getMessage(), e);
                        }

                        boolean updated = updateRuntimeLauncherVersion((ProvisioningPlan) provisioningPlan);
                        setRuntimeLauncherVersionUpdated(updated);
                        // When the runtime launcher version could not be updated, a full shutdown
                        // is requested instead.
                        forceShutdown = !isRuntimeLauncherVersionUpdated();
                    }
                    setForceShutdown(forceShutdown);

                    // The backup is kept until the JVM exits and the OS-check preference is
                    // switched off only after a successful run.
                    backup.deleteOnExit();
                    updateCheckProfileOsPref(false);
                } catch (Throwable e) {
                    // Catches Throwable so that any failure puts the original bundles.info back
                    // before it propagates.
                    restoreBundlesInfo(backup);
                    throw e;
                }
                return true;
            }

        };

        // The preference stays on only when the updating property forced the check; otherwise it
        // is reset to false.
        updateCheckProfileOsPref(isUpdating);
        hook.setFixingProfileOS(true);
        return hook;
    }

    /**
     * Writes and flushes at once; a failure is logged and does not affect the returned hook.
     */
    private void updateCheckProfileOsPref(boolean activate) {
        try {
            IEclipsePreferences prefs = getPref();
            prefs.putBoolean("check.profile.os", activate); //$NON-NLS-1$
            prefs.flush();
        } catch (Throwable e) {
            log.error(e, e);
        }
    }

    private File getBundlesInfo() {
        // Builds the path from the install location URL's file part, so it only resolves for an
        // install on the local file system.
        String instLoc = Platform.getInstallLocation().getURL().getFile();
        String configLoc = instLoc + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"; //$NON-NLS-1$
        return new File(configLoc);
    }

    private File backupBundlesInfo() {
        File bundlesInfo = getBundlesInfo();
        // The backup sits next to bundles.info and replaces any earlier backup.
        File backupFile = new File(bundlesInfo.getParentFile(), bundlesInfo.getName() + ".backup"); //$NON-NLS-1$
        try {
            Files.copy(bundlesInfo.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The backup file is returned even when copying failed; the error is only logged.
            log.error(e.getMessage(), e);
        }
        return backupFile;
    }

    private void restoreBundlesInfo(File backup) {
        try {
            Files.copy(backup.toPath(), getBundlesInfo().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Rewrites bundles.info without its platform-specific lines and returns each removed bundle
     * name mapped to the second comma field, its version.
     */
    private Map<String, String> cleanBundlesInfo() throws Exception {
        Path configPath = getBundlesInfo().toPath();
        StringBuilder newBundles = new StringBuilder();

        Map<String, String> cleaned = new HashMap<>();

        // The whole file is read into memory before it is truncated and written back.
        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            Stream<String> lines = reader.lines();
            Iterator<String> iter = lines.iterator();
            while (iter.hasNext()) {
                String line = iter.next();
                String[] split = line.split(",");//$NON-NLS-1$
                String bundleName = split[0];
                // A line stays when its first field contains none of the five platform markers,
                // for example a line whose name has no ".gtk", ".win32" or similar part. Kept
                // lines are joined with the system line separator, with no trailing newline.
                if (!(bundleName.contains(".win32") || bundleName.contains(".gtk") || bundleName.contains(".linux") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                        || bundleName.contains(".cocoa") || bundleName.contains(".macosx"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    if (newBundles.length() > 0) {
                        newBundles.append(System.lineSeparator());
                    }
                    newBundles.append(line);
                    continue;
                }
                // A platform line with only one field is dropped without being recorded.
                if (1 < split.length) {
                    cleaned.put(bundleName, split[1]);
                }
            }
        }

        try (Writer out = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            out.write(newBundles.toString());
            out.flush();
        }

        return cleaned;
    }

    private CheckUpdateHookImpl checkUpdateForPatchSystem(IProgressMonitor monitor, IProfile profile, Collection<URI> p2Uris,
            DownloadSupport downloadSupport) throws Exception {
        // Throws NoSuchElementException when the profile lacks the patch-system feature group.
        IInstallableUnit p2UpdateFeatGroup = getUpdateSystemFeatureIU(monitor, profile);
        P2Util.checkCancel(monitor);
        // The feature group plus everything it transitively requires that the profile resolves;
        // these units are the only ones offered to the update.
        Collection<IInstallableUnit> patchSystemIUs = retrieveAllIUs(monitor, p2UpdateFeatGroup, profile,
                new HashSet<IInstallableUnit>());
        String profileId = profile.getProfileId();

        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();

        ProvisioningContext context = null;
        Boolean filterUpdate = false;
        try {
            // The patch parameter defaults to true; if reading it fails, filterUpdate keeps its
            // initial false and the unfiltered context is used.
            filterUpdate = Boolean.valueOf(downloadSupport.getPatchParameter(monitor, "patchSystem.filterUpdates", //$NON-NLS-1$
                    Boolean.TRUE.toString()));
        } catch (Throwable e) {
            log.error(e, e);
        }
        IProvisioningAgent provisioningAgent = p2.getSession().getProvisioningAgent();
        if (filterUpdate) {
            // Narrows the repository metadata to the newest patch-system feature and its
            // transitive requirements, so the planner cannot pull in unrelated units.
            context = new ProvisioningContext(provisioningAgent) {

                @Override
                public IQueryable<IInstallableUnit> getMetadata(IProgressMonitor monitor) {
                    IQueryable<IInstallableUnit> metadata = super.getMetadata(monitor);
                    IQueryResult<IInstallableUnit> query = metadata.query(QueryUtil.createIUAnyQuery(), monitor);
                    // Falls back to the full metadata when the repositories are empty, lack the
                    // feature, or the traversal fails.
                    if (query == null || query.isEmpty()) {
                        return metadata;
                    }
                    IQueryResult<IInstallableUnit> patchSystemFromPatch = metadata
                            .query(QueryUtil.createLatestQuery(
                                    QueryUtil.createIUQuery("org.talend.lite.p2.feature.feature.group")), //$NON-NLS-1$
                                    monitor);
                    if (patchSystemFromPatch.isEmpty()) {
                        return metadata;
                    }
                    IInstallableUnit patchSystemFeatFromPatch = patchSystemFromPatch.iterator().next();
                    try {
                        Collection<IInstallableUnit> patchSystemIUsFromPatch = retrieveAllIUs(monitor, patchSystemFeatFromPatch,
                                metadata, new HashSet<IInstallableUnit>());
                        return new CollectionResult<>(patchSystemIUsFromPatch);
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                    return metadata;
                }

            };
        } else {
            context = new ProvisioningContext(provisioningAgent);
        }
        context.setMetadataRepositories(p2Uris.toArray(new URI[0]));
        context.setArtifactRepositories(p2Uris.toArray(new URI[0]));

        CheckUpdateHookImpl checkForUpdateResult = checkForUpdate(monitor, profileId, context, patchSystemIUs, downloadSupport);
        if (checkForUpdateResult.hasUpdate()) {
            boolean needRestart = false;

            // Marks the hook as a patch-system update before the restart rules below may replace
            // it with another result.
            checkForUpdateResult.setPatchSystemUpdate(true);
            IProvisioningPlan provisioningPlan = checkForUpdateResult.getUpdateOperation().getProvisioningPlan();
            IProvisioningPlan installerPlan = provisioningPlan.getInstallerPlan();
            if (installerPlan != null) {
                // for ignore installer plan
                Boolean ignoreInstallerPlan = false;
                try {
                    ignoreInstallerPlan = Boolean.valueOf(downloadSupport.getPatchParameter(monitor,
                            "patchSystem.ignoreInstallerPlan", Boolean.FALSE.toString())); //$NON-NLS-1$
                } catch (Throwable e) {
                    log.error(e, e);
                }
                // The patch may ask to drop the installer plan entirely, so it is never executed.
                if (ignoreInstallerPlan) {
                    provisioningPlan.setInstallerPlan(null);
                } else {
                    // for controlling the restart based on installerPlan
                    Boolean restartForInstallerPlan = true;
                    try {
                        restartForInstallerPlan = Boolean.valueOf(downloadSupport.getPatchParameter(monitor,
                                "patchSystem.restartForInstallerPlan", Boolean.TRUE.toString())); //$NON-NLS-1$
                    } catch (Throwable e) {
                        log.error(e, e);
                    }
                    // Headless runs never request the automatic restart; a UI run requests it only
                    // after full logon, otherwise it falls through without a restart request.
                    boolean isCommandline = CommonsPlugin.isHeadless();
                    boolean useManualRestart = false;
                    if (restartForInstallerPlan) {
                        try {
                            if (isCommandline) {
                                useManualRestart = false;
                            } else {
                                // A failure while asking for the logon state is logged and leaves
                                // useManualRestart false.
                                if (IProxyRepositoryService.get().getProxyRepositoryFactory().isFullLogonFinished()) {
                                    // need auto restart
                                    return CheckUpdateHookImpl.createRestartRequest(p2Uris);
                                }
                                useManualRestart = false;
                            }
                        } catch (Throwable e) {
                            log.error(e, e);
                        }
                    } else {
                        // Only when the patch turns automatic restart off is the manual path
                        // taken.
                        useManualRestart = true;
                    }

                    if (useManualRestart) {
                        IQueryResult<IInstallableUnit> removals = installerPlan.getRemovals()
                                .query(QueryUtil.createIUAnyQuery(), monitor);
                        // An installer plan with removals cannot run in this session: on the
                        // default profile the update forces a shutdown, otherwise the check is
                        // repeated against the default profile.
                        if (!removals.isEmpty()) {
                            if (profileId.equals(IStudioLiteP2Core.get().getDefaultProfileId())) {
                                checkForUpdateResult.setForceShutdown(true);
                                return checkForUpdateResult;
                            }
                            IProfile defaultProfile = IStudioLiteP2Core.get().getDefaultProfile(monitor);
                            return checkUpdateForPatchSystem(monitor, defaultProfile, p2Uris, downloadSupport);
                        }
                    }
                }
            }

            String defaultProfileId = p2.getDefaultProfileId();
            // A restart is needed when the default profile is updated while the studio runs on a
            // different current profile.
            if (defaultProfileId.equals(profileId)) {
                IProfile currProfile = p2.getCurrentProfile(monitor);
                if (!currProfile.getProfileId().equals(defaultProfileId)) {
                    needRestart = true;
                }
            }

            // Any installer plan still present means the running installation changes, so a
            // restart is required.
            if (installerPlan != null) {
                // there are still installable plans, then restart
                needRestart = true;
            }
            if (!needRestart) {
                Collection<IInstallableUnit> toBeInstalled = checkForUpdateResult.getToBeInstalled();
                try {
                    // Updating the p2 API bundle or the featmanage UI bundle means the running
                    // update code itself is replaced, so a restart is required; any error while
                    // checking also requires one.
                    for (IInstallableUnit iu : toBeInstalled) {
                        if (StringUtils.equals("org.talend.studiolite.p2.api", iu.getId())) { //$NON-NLS-1$
                            needRestart = true;
                            break;
                        }
                        if (StringUtils.equals("org.talend.studiolite.p2.featmanage.ui", iu.getId())) { //$NON-NLS-1$
                            needRestart = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    needRestart = true;
                }
            }
            if (!needRestart) {
                // in case of removals contains bundle, need restart
                Collection<IInstallableUnit> requirements = IStudioLiteP2FeatManage.get().getRequirements(monitor, profile,
                        p2UpdateFeatGroup, false, false);
                // Removals that are not requirements of the patch-system feature group remove
                // bundles outside the patch system, which also requires a restart.
                Set<IInstallableUnit> removals = provisioningPlan.getRemovals().query(QueryUtil.createIUAnyQuery(), monitor)
                        .toSet();
                removals.removeAll(requirements);
                if (!removals.isEmpty()) {
                    needRestart = true;
                }
            }
            checkForUpdateResult.setRestartToContinue(needRestart);
        }
        return checkForUpdateResult;
    }

    /**
     * Depth-first walk: the unit is always returned; group units add, for each requirement, the
     * latest unit whose id matches the requirement's name. Example: group G requires A and group
     * H, H requires A; the result is {G, A, H} and A is expanded once.
     */
    private Collection<IInstallableUnit> retrieveAllIUs(IProgressMonitor monitor, IInstallableUnit iu, IQueryable<IInstallableUnit> p2,
            Set<IInstallableUnit> visited) throws Exception {
        Collection<IInstallableUnit> result = new HashSet<>();
        result.add(iu);
        // The shared visited set stops cycles and repeated expansion; a unit already seen is
        // returned without its requirements.
        if (visited.contains(iu)) {
            return result;
        }
        visited.add(iu);
        // Non-group units are leaves; only groups have their requirements followed.
        if (Boolean.valueOf(iu.getProperty(QueryUtil.PROP_TYPE_GROUP))) {
            Collection<IRequirement> requirements = iu.getRequirements();
            if (requirements != null && !requirements.isEmpty()) {
                for (IRequirement require : requirements) {
                    IQueryResult<IInstallableUnit> reqIUs = p2.query(
                            QueryUtil.createLatestQuery(QueryUtil.createIUQuery(RequiredCapability.extractName(require.getMatches()))),
                            monitor);
                    if (reqIUs != null && !reqIUs.isEmpty()) {
                        Iterator<IInstallableUnit> iterator = reqIUs.iterator();
                        while (iterator.hasNext()) {
                            IInstallableUnit next = iterator.next();
                            Collection<IInstallableUnit> subIUs = retrieveAllIUs(monitor, next, p2, visited);
                            if (subIUs != null) {
                                result.addAll(subIUs);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private IInstallableUnit getUpdateSystemFeatureIU(IProgressMonitor monitor, IProfile profile) throws Exception {
        IQuery<IInstallableUnit> latestQuery = QueryUtil
                .createLatestQuery(QueryUtil.createIUQuery("org.talend.lite.p2.feature.feature.group")); //$NON-NLS-1$
        // Throws NoSuchElementException when the profile contains no such feature group.
        return profile.query(latestQuery, monitor).iterator().next();
    }

    private CheckUpdateHookImpl checkForUpdate(IProgressMonitor monitor, String profileId, ProvisioningContext context,
            Collection<IInstallableUnit> p2Units, DownloadSupport downloadSupport) throws Exception, InterruptedException {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        // Resolves an update of exactly the given units in the given profile, using the
        // repositories of the context.
        UpdateOperation updateOperation = new UpdateOperation(p2.getSession(), p2Units);

        updateOperation.setProfileId(profileId);
        updateOperation.setProvisioningContext(context);

        P2Util.checkCancel(monitor);
        IStatus resolveStatus = updateOperation.resolveModal(monitor);
        // A cancelled resolution becomes OperationCanceledException; an error carries the
        // operation's resolution details as its message.
        if (resolveStatus.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (resolveStatus.getSeverity() == IStatus.ERROR) {
            throw new Exception(updateOperation.getResolutionDetails(), resolveStatus.getException());
        }
        if (resolveStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            return CheckUpdateHookImpl.createNoUpdate(downloadSupport);
        }

        // The plan's additions and removals are copied into sets for the hook, which exposes them,
        // for example through getToBeInstalled.
        Collection<IInstallableUnit> toBeAdd = updateOperation.getProvisioningPlan().getAdditions()
                .query(QueryUtil.createIUAnyQuery(), monitor).toSet();
        Collection<IInstallableUnit> toBeRemoved = updateOperation.getProvisioningPlan().getRemovals()
                .query(QueryUtil.createIUAnyQuery(), monitor).toSet();

        return new CheckUpdateHookImpl(updateOperation, toBeAdd, toBeRemoved, resolveStatus, downloadSupport);
    }

    @Override
    @Deprecated
    public Properties getLatestUpdateProps(IProgressMonitor monitor, boolean reuseCache) throws Exception {
        // Within a check on this thread its listeners have just run: checking again would recurse.
        if (!checkUpdateListeners.isEmpty() && !Thread.holdsLock(checkUpdateLock)) {
            try {
                checkForUpdate(monitor, true);
            } catch (Throwable e) {
                log.error(e, e);
            }
        }
        // Double-checked like the hooks; with reuseCache false the file is read again on every
        // call.
        if (latestUpdateProps == null || !reuseCache) {
            synchronized (latestUpdatePropsLock) {
                if (latestUpdateProps == null || !reuseCache) {
                    dropLatestPatchPropsCache = false;
                    latestUpdateProps = readLatestUpdateProps(monitor);
                    // A clear arrived during the read, so its result is dropped and the read
                    // starts again.
                    if (dropLatestPatchPropsCache) {
                        latestUpdateProps = null;
                        return getLatestUpdateProps(monitor, reuseCache);
                    }
                }
            }
        }
        return latestUpdateProps;
    }

    @Deprecated
    private Properties readLatestUpdateProps(IProgressMonitor monitor) throws Exception {
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        Collection<URI> updateUris = p2Core.getUpdateUris();
        // Returns null when no update URI is configured.
        if (updateUris != null && !updateUris.isEmpty()) {
            return readLatestUpdateProps(monitor, updateUris);
        }
        return null;
    }

    @Override
    public Properties readLatestUpdateProps(IProgressMonitor monitor, Collection<URI> updateUris) throws Exception {
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        List<Properties> propsList = new LinkedList<>();
        for (URI updateUri : updateUris) {
            // One update URI may yield several files; a file that could not be found is logged and
            // skipped, and an unreadable file is logged and skipped.
            Map<URI, File> fileFromP2Map = p2Core.getFileFromP2(monitor, updateUri, "patch.properties"); //$NON-NLS-1$
            for (Map.Entry<URI, File> entry : fileFromP2Map.entrySet()) {
                try {
                    File file = entry.getValue();
                    if (!file.exists()) {
                        log.info(Messages.getString("StudioLiteP2Update.ex.noPatchPropertiesFileFound", //$NON-NLS-1$
                                entry.getKey().toString()));
                        continue;
                    }
                    Properties tmpProps = new Properties();
                    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                        tmpProps.load(reader);
                    }
                    // Each set of properties records the URI it came from, so a caller can tell
                    // which site holds the chosen patch.
                    tmpProps.put("talend.studio.p2.update", entry.getKey()); //$NON-NLS-1$
                    propsList.add(tmpProps);
                } catch (Exception e) {
                    log.error(e, e);
                }
            }
        }
        // find the latest patch properties
        Properties latestProps = null;
        String latestVersion = null;
        // Keeps the entry with the highest product.version by p2 Version order, and the first
        // entry on a tie. Example: 8.0.1 and 8.0.2 give 8.0.2. Entries without a version are
        // skipped; a malformed version throws.
        for (Properties props : propsList) {
            String ver = props.getProperty("product.version"); //$NON-NLS-1$
            if (StringUtils.isBlank(ver)) {
                continue;
            }
            if (latestVersion == null || Version.create(ver).compareTo(Version.create(latestVersion)) > 0) {
                latestVersion = ver;
                latestProps = props;
            }
        }
        // Null when no file had a product.version.
        return latestProps;
    }

    @Override
    public Properties getTmcUpdateProps(IProgressMonitor monitor, boolean reuseCache) throws Exception {
        // Double-checked like the other caches, but without a drop flag, so a clear during a read
        // does not start the read again.
        if (tmcUpdateProps == null || !reuseCache) {
            synchronized (tmcUpdatePropsLock) {
                if (tmcUpdateProps == null || !reuseCache) {
                    tmcUpdateProps = readTmcUpdateProps(monitor);
                }
            }
        }
        return tmcUpdateProps;
    }

    private Properties readTmcUpdateProps(IProgressMonitor monitor) throws Exception {
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        IStudioLiteP2Service.UpdateSiteConfig updateSiteConfig = p2Core.getUpdateSiteConfig(monitor);
        String tmcUpdateUrl = updateSiteConfig.getTmcUpdate(monitor);
        // Returns null when no TMC update URL is configured.
        if (StringUtils.isBlank(tmcUpdateUrl)) {
            return null;
        }
        URI tmcUpdateUri = RepositoryHelper.localRepoURIHelper(URIUtil.toURI(tmcUpdateUrl));
        Map<URI, File> fileFromP2 = p2Core.getFileFromP2(monitor, tmcUpdateUri, "patch.properties"); //$NON-NLS-1$
        // Unlike readLatestUpdateProps, a missing file here throws, and only the first file
        // returned is used.
        if (fileFromP2.isEmpty()) {
            throw new Exception("Can't read patch properties from " + tmcUpdateUrl); //$NON-NLS-1$
        }
        File propFile = fileFromP2.values().iterator().next();
        if (!propFile.exists()) {
            throw new Exception(Messages.getString("StudioLiteP2Update.ex.noPatchPropertiesFileFound", propFile)); //$NON-NLS-1$
        }
        Properties tmpProps = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(propFile.toPath(), StandardCharsets.UTF_8)) {
            tmpProps.load(reader);
        }
        // Records the TMC URL as a string, whereas readLatestUpdateProps stores the URI object
        // under the same key.
        tmpProps.put("talend.studio.p2.update", tmcUpdateUrl); //$NON-NLS-1$
        return tmpProps;
    }

    @Override
    public void cleanUninstalledBundles(IProgressMonitor monitor) {
        try {
            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            IProfile profile = p2Core.getDefaultProfile(monitor);
            // Runs the p2 garbage collector over the default profile; any failure is passed to
            // ExceptionHandler rather than thrown.
            GarbageCollector gc = (GarbageCollector) p2Core.getP2Agent().getService(GarbageCollector.SERVICE_NAME);
            gc.runGC(profile);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public void registCheckUpdateListener(IStudioLiteP2Service.AbsCheckUpdateListener listener) throws Exception {
        // Takes effect from the next check, when checkForUpdate notifies listeners before
        // checking.
        checkUpdateListeners.add(listener);
    }

    @Override
    public void unregistCheckUpdateListener(IStudioLiteP2Service.AbsCheckUpdateListener listener) throws Exception {
        checkUpdateListeners.remove(listener);
    }

    @Override
    public String checkLowerThanStudioVersion(IProgressMonitor monitor) throws Exception {
        boolean isLower = false;
        IInstalledPatchService installedPatchService = IInstalledPatchService.get();
        if (installedPatchService != null) {
            // Both the installed patch name and its version must be present; otherwise the method
            // returns null without looking at the update site.
            String latestInstalledPatchName = installedPatchService.getLatestInstalledVersion(true);
            String latestInstalledPatchVersion = installedPatchService.getLatestInstalledPatchVersion();
            if (StringUtils.isNotBlank(latestInstalledPatchName) && StringUtils.isNotBlank(latestInstalledPatchVersion)) {
                String updatingVersionStr = "empty"; //$NON-NLS-1$
                String updatingPatchName = null;

                Properties latestUpdateProps = this.getLatestUpdateProps(monitor, true); // true to use cached props
                // With no update-site properties the site counts as lower, and the message is
                // built with the initial version text and a null patch name.
                if (latestUpdateProps == null) {
                    isLower = true;
                } else {
                    updatingVersionStr = latestUpdateProps.getProperty("product.version"); //$NON-NLS-1$
                    updatingPatchName = VersionUtils.getDisplayPatchVersion(latestUpdateProps.getProperty("patch.name")); //$NON-NLS-1$
                    // Compares OSGi versions. Example: product.version 8.0.1 against internal
                    // studio version 8.0.2 gives a negative result, so the message is returned.
                    org.osgi.framework.Version updatingVer = new org.osgi.framework.Version(updatingVersionStr);
                    org.osgi.framework.Version studioVer = new org.osgi.framework.Version(VersionUtils.getInternalVersion());
                    int updatingCompareResult = updatingVer.compareTo(studioVer);
                    isLower = updatingCompareResult < 0;
                }
                if (isLower) {
                    return Messages.getString("StudioLiteP2Update.updatesiteVersionLower", //$NON-NLS-1$
                            P2Util.getDisplayPatchVersion(updatingPatchName, updatingVersionStr), latestInstalledPatchName);
                }
            }
        }
        return null;
    }

    @Override
    public boolean isContinueUpdateByPref() {
        IEclipsePreferences updatePref = getApiPref();
        // True only after addContinueUpdateToPref stored the flag and cleanContinueUpdateFromPref
        // has not yet removed it.
        boolean continueUpdate = updatePref.getBoolean("talend.studio.p2.continueUpdate", false); //$NON-NLS-1$
        return continueUpdate;
    }

    @Override
    public void applyUpdateSettingsFromContinueUpdatePref() throws Exception {
        IEclipsePreferences updatePref = getApiPref();
        if (!updatePref.getBoolean("talend.studio.p2.continueUpdate", false)) { //$NON-NLS-1$
            return;
        }
        // The system property can stop the stored URIs from being applied; by default they are
        // applied.
        boolean toLoad = Boolean.valueOf(System.getProperty("talend.studio.p2.update.LoadFromPref", Boolean.TRUE.toString())); //$NON-NLS-1$
        if (toLoad) {
            String updatesStr = updatePref.get("talend.studio.p2.continueUpdate.updates", ""); //$NON-NLS-1$ //$NON-NLS-2$
            // Parses the comma-joined list written by addContinueUpdateToPref; a stored string
            // that is not a valid URI throws URISyntaxException.
            String[] updates = updatesStr.split(","); //$NON-NLS-1$
            Collection<URI> updateUris = new HashSet<>();
            for (String update : updates) {
                updateUris.add(new URI(update));
            }

            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            // The stored URIs become the custom update URIs for the checks that follow.
            p2Core.setCustomUpdateUris(updateUris);
        }
    }

    @Override
    public void addContinueUpdateToPref(InternalCheckUpdateHook hook) throws Exception {
        IEclipsePreferences updatePref = getApiPref();
        updatePref.putBoolean("talend.studio.p2.continueUpdate", true); //$NON-NLS-1$

        StringBuilder updateUriStrings = new StringBuilder();
        // URIs are joined with commas, matching the split in
        // applyUpdateSettingsFromContinueUpdatePref; a hook without URIs stores an empty list.
        Collection<URI> updateUris = hook.getUpdateUris();
        if (updateUris != null) {
            for (URI uri : updateUris) {
                if (updateUriStrings.length() > 0) {
                    updateUriStrings.append(",");//$NON-NLS-1$
                }
                updateUriStrings.append(uri.toString());
            }
        }
        updatePref.put("talend.studio.p2.continueUpdate.updates", updateUriStrings.toString()); //$NON-NLS-1$
        // Flushes at once, so the stored flag and URIs persist even if the studio stops right
        // after this call.
        updatePref.flush();
    }

    @Override
    public void cleanContinueUpdateFromPref() {
        try {
            // Each cleanup step catches its own failure, so the preference keys are removed even
            // if resetting the custom URIs fails.
            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            p2Core.setCustomUpdateUris(null);
        } catch (Exception e) {
            log.error(e, e);
        }

        try {
            IEclipsePreferences updatePref = getApiPref();
            updatePref.remove("talend.studio.p2.continueUpdate"); //$NON-NLS-1$
            updatePref.remove("talend.studio.p2.continueUpdate.updates"); //$NON-NLS-1$
            updatePref.flush();
        } catch (Exception e) {
            log.error(e, e);
        }
    }
}
