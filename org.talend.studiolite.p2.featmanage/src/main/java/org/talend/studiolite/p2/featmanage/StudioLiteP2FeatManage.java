/*
 * Decides which p2 features the studio has installed, compared with what the open project requires
 * and what the license allows, and provisions or removes features to match. Lazily built caches
 * (built-in features taken from the earliest non-empty default-profile snapshot, current features,
 * current IUs, license-permitted ids) are each guarded by their own lock, and clearCache resets
 * the project-dependent ones. The validate methods compute a hook describing what is missing or
 * extra; installRequiredFeatures, showUpdateProjectRequiredFeaturesWizard and
 * adaptFeaturesForProject then act on those hooks. checkProjectCompatibility compares project
 * versions with the studio and the update sites, and reports its outcome mostly through
 * LoginException: code 2 when the user declines, and code 1 "restart" after an update. Helpers
 * clone profiles through the registry's private save method and rewrite the launcher ini to switch
 * the active profile.
 */
package org.talend.studiolite.p2.featmanage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.model.TalendObject;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.utils.VersionUtils;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.GlobalServiceRegister;
import org.talend.core.model.general.Project;
import org.talend.core.runtime.projectsetting.ProjectPreferenceManager;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.services.ICoreTisService;
import org.talend.core.ui.IInstalledPatchService;
import org.talend.core.ui.branding.IBrandingService;
import org.talend.core.ui.services.IGitUIProviderService;
import org.talend.designer.runprocess.IRunProcessService;
import org.talend.json.JSONObject;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.model.IRepositoryService;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.LiteP2Exception;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.ValidateMergingFeaturesHookImpl;
import org.talend.studiolite.p2.api.ValidatePotentialFeaturesHookImpl;
import org.talend.studiolite.p2.api.ValidateRequiredFeaturesHookImpl;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.i18n.Messages;
import org.talend.studiolite.p2.featmanage.util.GuessFeatureUtil;
import org.talend.studiolite.p2.featmanage.util.MigrationOptionHelper;
import org.talend.studiolite.p2.featmanage.util.P2FeatManageUtil;
import org.talend.studiolite.p2.featmanage.workbench.LiteStudioResourceHandler;
import org.talend.utils.io.FilesUtils;

/**
 * Every lazily cached value below has a matching lock object. Getters use double-checked locking,
 * so concurrent callers compute a value only once, and setters take the same lock so a reset
 * cannot interleave with a load.
 */
public class StudioLiteP2FeatManage implements IStudioLiteP2FeatManage {

    private static final Logger log = Logger.getLogger(StudioLiteP2FeatManage.class);

    /**
     * Starts as "profile", the same literal that clearProfiles and adaptFeaturesForProject pass to
     * ProfileManager and switchConfig.
     */
    private String defaultProfileId = "profile";

    private final Object defaultProfileIdLock = new Object();

    /**
     * Earliest timestamped snapshot of the default profile that holds at least one feature group.
     * Once found it is kept for the life of the instance; clearCache does not reset it.
     */
    private IProfile firstWorkingProfileSnapshot;

    private final Object firstWorkingProfileSnapshotLock = new Object();

    /**
     * Feature groups derived from the first working snapshot, resolved against the default
     * profile's installed versions. clearCache leaves this cache in place.
     */
    private IQueryResult<IInstallableUnit> builtinFeatures;

    private final Object builtinFeaturesLock = new Object();

    /**
     * Feature-group query result for the current profile. It is rebuilt on the next getter call
     * after clearCache or setCurrentFeatures(null).
     */
    private IQueryResult<IInstallableUnit> currentFeatures;

    private final Object currentFeaturesLock = new Object();

    /**
     * Same as currentFeatures but holding every IU of the current profile, not only feature
     * groups.
     */
    private IQueryResult<IInstallableUnit> currentIUs;

    private final Object currentIUsLock = new Object();

    /**
     * Reflective handle to the registry's private saveProfile. It is static, so it is looked up
     * once per JVM and shared by all instances.
     */
    private static Method saveProfileMethod;

    private static final Object saveProfileMethodLock = new Object();

    /**
     * The three File fields are filled on the first call of their getters and then reused; the
     * folders are created at that time.
     */
    private File p2CacheFolder;

    private File originalBundlesInfoFile;

    private File cachedBundlesInfoFolder;
    
    /**
     * Feature ids the license and installed third-party features permit. projectType records the
     * branding-type system property value this set was built for.
     */
    private Collection<String> featuresPermited;
    
    private String projectType;
    
    private final Object featuresPermitedLock = new Object();
    
    /**
     * Null means the preference has not been read yet. After the first isCmdInstalled call the
     * answer stays fixed for this instance.
     */
    private Boolean isCmdInstalled;

    @Override
    public void dispose() {
    }

    @Override
    public void init(IProgressMonitor monitor) throws Exception {
    }

    @Override
    public void clearCache(IProgressMonitor monitor) {
        // Resets the permitted-feature set and its recorded type, then both profile query caches,
        // so the next getters query the current profile again. The built-in features and the
        // snapshot are kept.
        clearP2ServiceCache(monitor);
        this.setCurrentFeatures(null);
        this.setCurrentIUs(null);
    }

    @Override
    public void clearProfiles(IProgressMonitor monitor) throws Exception {
    	// The ProfileManager is built with the literal "profile", not with getDefaultProfileId().
    	ProfileManager pm = new ProfileManager(IStudioLiteP2Core.get(),this, "profile");
        pm.clearProfiles(monitor);
    }
    
    @Override
    public void clearP2ServiceCache(IProgressMonitor monitor) {
    	// Both fields are cleared together under the lock, so the next getFeaturesPermited call
    	// always rebuilds instead of matching a stale type.
    	synchronized(featuresPermitedLock) {
    		featuresPermited = null;
    		projectType = null;
    	}
    }

    @Override
    public void preload(IProgressMonitor monitor) throws Exception {
        // Preloading only warms the built-in feature cache. That cache in turn loads the first
        // working snapshot, which is the expensive registry scan.
        reload(monitor);
    }

    private void reload(IProgressMonitor monitor) throws Exception {
        getBuiltinFeatures(monitor);
    }

    @Override
    public String getDefaultProfileId() {
        // A null id left by setDefaultProfileId(null) is put back to "profile" under the lock
        // before it is returned.
        if (defaultProfileId == null || defaultProfileId.trim().isEmpty()) {
            synchronized (defaultProfileIdLock) {
                if (defaultProfileId == null) {
                    defaultProfileId = "profile";
                }
            }
        }
        return defaultProfileId;
    }

    @Override
    public void setDefaultProfileId(String profileId) {
        synchronized (defaultProfileIdLock) {
            this.defaultProfileId = profileId;
        }
    }

    @Override
    public IQueryResult<IInstallableUnit> getCurrentFeatures(IProgressMonitor monitor) throws Exception {
        // The task name is set and the cancel check runs only on a cache miss. A cancelled monitor
        // throws inside the lock, and the cache then stays null.
        if (this.currentFeatures == null) {
            monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.getCurFeats"));
            synchronized (this.currentFeaturesLock) {
                P2Util.checkCancel(monitor);
                if (this.currentFeatures == null) {
                    this.currentFeatures = getDefaultCurrentFeatures(monitor);
                }
            }
        }
        return this.currentFeatures;
    }

    private IQueryResult<IInstallableUnit> getDefaultCurrentFeatures(IProgressMonitor monitor) throws Exception {
        // The IU group query returns feature groups only; getDefaultCurrentIUs uses the any-IU
        // query instead.
        return IStudioLiteP2Core.get().getCurrentProfile(monitor).query(QueryUtil.createIUGroupQuery(),
                monitor);
    }

    @Override
    public void setCurrentFeatures(IQueryResult<IInstallableUnit> curFeatures) {
        synchronized (this.currentFeaturesLock) {
            this.currentFeatures = curFeatures;
        }
    }

    @Override
    public IQueryResult<IInstallableUnit> getDefaultProfileFeatures(IProgressMonitor monitor) throws Exception {
    	// The default profile is queried on every call, with no caching, unlike
    	// getCurrentFeatures.
    	return IStudioLiteP2Core.get().getDefaultProfile(monitor).query(QueryUtil.createIUGroupQuery() ,monitor);
    }
    
    @Override
    public IQueryResult<IInstallableUnit> getCurrentIUs(IProgressMonitor monitor) throws Exception {
        // Unlike getCurrentFeatures, this getter sets no task name and runs no cancel check before
        // loading.
        if (this.currentIUs == null) {
            synchronized (this.currentIUsLock) {
                if (this.currentIUs == null) {
                    this.currentIUs = getDefaultCurrentIUs(monitor);
                }
            }
        }
        return this.currentIUs;
    }

    private IQueryResult<IInstallableUnit> getDefaultCurrentIUs(IProgressMonitor monitor) throws Exception {
        return IStudioLiteP2Core.get().getCurrentProfile(monitor).query(QueryUtil.createIUAnyQuery(),
                monitor);
    }

    @Override
    public void setCurrentIUs(IQueryResult<IInstallableUnit> curIUs) {
        synchronized (this.currentIUsLock) {
            this.currentIUs = curIUs;
        }
    }
    
    @Override
	public IQueryResult<IInstallableUnit> getCurrentFeaturesOfTargetProfile(IProgressMonitor monitor, IProfile tarProfile) throws Exception {
		// The caller supplies the profile, so nothing here is cached or compared with the current
		// profile.
		return tarProfile.query(QueryUtil.createIUGroupQuery(), monitor);
	}

    @Override
    public IQueryResult<IInstallableUnit> getBuiltinFeatures(IProgressMonitor monitor) throws Exception {
        // The snapshot gives which features came with the installation, and the default profile
        // gives their present versions. Suppose the snapshot has root feature A at 1.0 and
        // non-root B, and the default profile has A at 1.2. The result then holds what
        // retrieveAllFeatIUs returns for A in the default profile, and B is skipped.
        if (this.builtinFeatures == null) {
            synchronized (this.builtinFeaturesLock) {
            	P2Util.checkCancel(monitor);
                if (this.builtinFeatures == null) {
                    // Loading the snapshot can scan every profile timestamp, so the cancel check
                    // is repeated right after it.
                    IProfile firstProfile = getFirstWorkingProfileSnapshot(monitor);
                    P2Util.checkCancel(monitor);
                    if (this.builtinFeatures == null) {
                        // Collector lets the union of resolved IUs and the optional update feature
                        // be exposed as one IQueryResult.
                        Collector<IInstallableUnit> result = new Collector<IInstallableUnit>();
                    	IQueryResult<IInstallableUnit> builtinIUs = firstProfile.query(
                                QueryUtil.createIUGroupQuery(), monitor);
                       
                    	IProfile defaultProfile = IStudioLiteP2Core.get().getDefaultProfile(monitor);
                    	// A HashSet, so an IU reached from two root features is kept once.
                    	Set<IInstallableUnit> latestBuiltinIUs = new HashSet<IInstallableUnit>();
                    	
                    	builtinIUs.forEach(iu -> {
                    		if (iu == null) {
                    			return;
                    		}
                    		String id = iu.getId();
                    		
                    		// IUs with a blank id cannot be resolved by id, so the snapshot's own
                    		// instance is kept as it is.
                    		if (StringUtils.isBlank(id)) {
                    			latestBuiltinIUs.add(iu);
                    			return;
                    		}
                    		// Only root-marked IUs are expanded; included features arrive through
                    		// retrieveAllFeatIUs. The property string is parsed by
                    		// Boolean.valueOf, so a missing property counts as not root.
                    		String isRootIU = firstProfile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root");
                            if (!Boolean.valueOf(isRootIU)) {
                                return;
                            }
                            
                    		Collection<IInstallableUnit> ius = null;
							try {
								// Resolving against the default profile gives the versions
								// installed now. A failure is logged, and that feature is left out
								// instead of aborting the whole load.
								ius = P2Util.retrieveAllFeatIUs(monitor, defaultProfile, id);
							} catch (Exception e) {
								log.error(e,e);
							}
							
                    		if (ius == null || ius.isEmpty()) {
                                 log.error("Can't retrieve builtin feature: " + id);
							} else {
								latestBuiltinIUs.addAll(ius);
							}
                    	});
                    	
                    	CollectionResult<IInstallableUnit> latestBuiltinResult = new CollectionResult<IInstallableUnit>(
								latestBuiltinIUs);
                    	result.addAll(latestBuiltinResult);
                        // also include the p2 update feature as installed in the default profile
                        IQueryResult<IInstallableUnit> p2InfoIU = defaultProfile.query(QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group"), monitor);
                        if(!p2InfoIU.isEmpty())
                        	result.addAll(p2InfoIU);

                    	// The field is assigned only after the collector is fully filled, so the
                    	// unlocked null check above never hands out a half-built result.
                    	this.builtinFeatures = result;
                    }
                }
            }
        }
        return this.builtinFeatures;
    }

    private void setBuiltinFeatures(IQueryResult<IInstallableUnit> builtinFeatures) {
        synchronized (this.builtinFeaturesLock) {
            this.builtinFeatures = builtinFeatures;
        }
    }

    @Override
    public IProfile getFirstWorkingProfileSnapshot(IProgressMonitor monitor) throws Exception {
        // When every snapshot is empty the field stays null and null is returned, and the next
        // call scans the registry again.
        if (this.firstWorkingProfileSnapshot == null) {
            monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.getBuiltinProfile"));
            synchronized (this.firstWorkingProfileSnapshotLock) {
            	P2Util.checkCancel(monitor);
                if (this.firstWorkingProfileSnapshot == null) {
                    IStudioLiteP2Core core = IStudioLiteP2Core.get();
                    IProfileRegistry profRegistry = core.getProfileRegistry(monitor);
                    String profileId = core.getDefaultProfileId();
                    // Timestamps are visited in the order the registry returns them, and the loop
                    // keeps the first snapshot whose group query is non-empty.
                    long[] profileTimestamps = profRegistry.listProfileTimestamps(profileId);
                    // the earliest snapshot that contains features holds the built-in features
                    for (long profileTimestamp : profileTimestamps) {
                    	P2Util.checkCancel(monitor);
                        IProfile profSnapshot = profRegistry.getProfile(profileId, profileTimestamp);
                        P2Util.checkCancel(monitor);
                        IQueryResult<IInstallableUnit> query = profSnapshot.query(
                                QueryUtil.createIUGroupQuery(), monitor);
                        if (query == null || query.isEmpty()) {
                            // skip empty snapshots
                        } else {
                            this.firstWorkingProfileSnapshot = profSnapshot;
                            break;
                        }
                    }
                }
            }
        }
        return this.firstWorkingProfileSnapshot;
    }

    
    @Override
    public IProfile cloneProfile(IProgressMonitor monitor, String originalId, String newProfId) throws Exception {
        // Casts to the internal Profile type because clearing, property copying and timestamp
        // setting are not on IProfile. The clone fails fast if the source is missing or the target
        // id is already taken.
        IProfileRegistry profReg = IStudioLiteP2Core.get().getProfileRegistry(monitor);
        Profile origProf = (Profile) profReg.getProfile(originalId);
        if (origProf == null) {
            throw new Exception(Messages.getString("StudioLiteP2FeatManage.ex.cantFindOrigProfile", originalId));
        }
        Profile newProf = (Profile) profReg.getProfile(newProfId);
        if (newProf != null) {
            throw new Exception(Messages.getString("StudioLiteP2FeatManage.ex.profAlreadyExist", newProfId));
        }

        // addProfile registers a new profile in the registry. Its properties and IUs are cleared
        // so only what is copied from the original ends up in it.
        newProf = (Profile) profReg.addProfile(newProfId);
        newProf.clearLocalProperties();
        newProf.clearInstallableUnits();
        newProf.addProperties(origProf.getLocalProperties());

        // configuration goes to the cache folder instead of the original place
        String configPath = new File(getCachedBundlesFolder(), newProfId).getCanonicalPath();
        newProf.setProperty("org.eclipse.equinox.p2.configurationFolder", configPath);

        File configFile = new File(configPath, newProfId + ".ini");
        newProf.setProperty("org.eclipse.equinox.p2.launcherConfiguration", configFile.getCanonicalPath());

        IQueryResult<IInstallableUnit> queryResult = origProf.query(QueryUtil.createIUAnyQuery(), monitor);
        // Each IU is copied together with its per-IU properties, such as the root marker that
        // getBuiltinFeatures relies on.
        for (IInstallableUnit iu : queryResult) {
            newProf.addInstallableUnit(iu);
            Map<String, String> iuProperties = origProf.getInstallableUnitProperties(iu);
            if (iuProperties != null) {
                newProf.addInstallableUnitProperties(iu, iuProperties);
            }
        }

        // it will save correct profile to storage
        saveProfile(monitor, profReg, newProf);
        //clean up the expand profile.
        newProf.clearOrphanedInstallableUnitProperties();
        // force the timestamp to be set
        newProf.setTimestamp(newProf.getTimestamp());

        // simple plan to reset all profiles
        ((SimpleProfileRegistry) profReg).resetProfiles();

        return newProf;
    }

    private static void saveProfile(IProgressMonitor monitor, IProfileRegistry profReg, IProfile prof) throws Exception {
        // Method.invoke needs profReg to be a SimpleProfileRegistry and prof to be a Profile,
        // otherwise it throws IllegalArgumentException. Errors thrown inside saveProfile surface
        // wrapped in InvocationTargetException.
        getSaveProfileMethod().invoke(profReg, prof);
    }

    private static Method getSaveProfileMethod() throws Exception {
        // setAccessible lifts the private modifier once, and the prepared Method is cached so
        // later saves skip the reflective lookup.
        if (saveProfileMethod == null) {
            synchronized (saveProfileMethodLock) {
                if (saveProfileMethod == null) {
                    Method method = SimpleProfileRegistry.class.getDeclaredMethod("saveProfile", Profile.class);
                    method.setAccessible(true);
                    saveProfileMethod = method;
                }
            }
        }
        return saveProfileMethod;
    }

    @Override
    public String getSettingsFilePath() {
        return P2Util.getSettingsFilePath();
    }

    @Override
    public IStudioLiteP2Service.ValidateRequiredFeaturesHook validateRequiredFeatures(IProgressMonitor monitor, Project proj) throws Exception {
    	
        // The no-action hook reports nothing missing with an empty list. It is returned for
        // headless, test and dev runs and whenever no required features are found.
        IStudioLiteP2Service.ValidateRequiredFeaturesHook noActionResult = new ValidateRequiredFeaturesHookImpl(false,
                Collections.emptyList());
        if (CommonsPlugin.isHeadless() || CommonsPlugin.isJUnitTest() || CommonsPlugin.isTUJTest()) {
            // shouldn't do this
            return noActionResult;
        }
        
        if (CommonsPlugin.isDevMode()) {
            return noActionResult;
        }
        
        try {
        	P2Util.checkCancel(monitor);
            monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.validateReqFeat.loadModel"));
            // Loads the required-features models for the project, including referenced projects as
            // the plural loader suggests, from the shared settings file path.
            List<RequiredFeaturesModel> reqFeatModels = P2FeatManageUtil.loadAllRequiredFeaturesModels(monitor, proj,
                    getSettingsFilePath());
            monitor.setTaskName(""); //$NON-NLS-1$
            if (reqFeatModels == null || reqFeatModels.isEmpty()) {
                // no required features found
                return noActionResult;
            }
            //filter disabled modules
            reqFeatModels = reqFeatModels.stream().filter(m -> !Boolean.valueOf(m.getDisable()))
                    .collect(Collectors.toList());
            if (reqFeatModels == null || reqFeatModels.isEmpty()) {
                // no required features found
                return noActionResult;
            }
            P2Util.checkCancel(monitor);
            List<InstallableUnitInfo> requiredInstallableUnits = P2FeatManageUtil.retrieveAllFeatInfos(reqFeatModels);
            
            // This may append the fearueIdInTP entry to requiredInstallableUnits and rewrite this
            // project's saved model, so it has to run before the missing set is computed.
            checkUpdateForESBFeature(monitor, proj, requiredInstallableUnits);
            

            if (requiredInstallableUnits == null || requiredInstallableUnits.isEmpty()) {
                // no required features found
                return noActionResult;
            }

            monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.validateReqFeat"));
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            IProfile profile = p2.getDefaultProfile(monitor);
            P2Util.checkCancel(monitor);
            IQueryResult<IInstallableUnit> iuQueryResult = profile.query(QueryUtil.createIUAnyQuery(), monitor);
            if (iuQueryResult.isEmpty()) {
                throw new Exception(
                        Messages.getString("StudioLiteP2FeatManage.ex.noDataInProf", p2.getDefaultProfileId()));
            }
            // Keyed by id, so duplicate infos with the same id collapse and the last one wins.
            Map<String, IStudioLiteP2Service.IInstallableUnitInfo> copiedRequiredInstallableUnitMap = new HashMap<>();

            P2Util.checkCancel(monitor);
            requiredInstallableUnits.forEach(u -> {
                copiedRequiredInstallableUnitMap.put(u.getId(), u);
            });

            P2Util.checkCancel(monitor);
            // Removing every id the default profile already holds leaves only features that are
            // not installed.
            iuQueryResult.forEach(iu -> {
                String id = iu.getId();
                if (StringUtils.isBlank(id)) {
                    return;
                }
                copiedRequiredInstallableUnitMap.remove(id);
            });

            Collection<String> allowedFeatures = getFeaturesPermited(monitor);
            // Iterates over a copy of the keys, because removing from the map while iterating its
            // live key set would throw ConcurrentModificationException. Features the license does
            // not permit are dropped rather than reported. Example: required {A,B,C}, installed
            // {A}, permitted {A,B} gives missing [B] and isMissing true.
            for(String id : new ArrayList<String>(copiedRequiredInstallableUnitMap.keySet())) {
            	if(!allowedFeatures.contains(id)) {
            		copiedRequiredInstallableUnitMap.remove(id);
            	}
            }
            

            boolean isMissing = true;
            if (copiedRequiredInstallableUnitMap.isEmpty()) {
                isMissing = false;
            }

            IStudioLiteP2Service.ValidateRequiredFeaturesHook result = new ValidateRequiredFeaturesHookImpl(isMissing, new ArrayList<>(copiedRequiredInstallableUnitMap.values()));

            return result;
        } catch (Exception e) {
            // The error is reported and then rethrown, so callers still see the failure. The
            // finally block clears the task name on both paths.
            ExceptionHandler.process(e);
            throw e;
        } finally {
            monitor.setTaskName(""); //$NON-NLS-1$
        }
    }

    /**
     * When the license includes the esb module but the product is not ESB_EE, replaces the ESB EE feature with the
     * lite API designer feature in the required features.
     */
    private void checkUpdateForESBFeature(IProgressMonitor monitor, Project proj, List<InstallableUnitInfo> reqFeatInfosAll)
            throws Exception {
        // Without a license object there is no product key to test, and the required list is left
        // as it is.
        TalendObject license = Utils.getTalendObject();
        if (license == null) {
            return;
        }
        // If don't have esbee but esb module, install esb-apidesigner
        if (!"ESB_EE".equals(license.getProperties().getString("productKey"))
                && license.isAvailable("tis.included.features", "esb")) {
            String fearueIdInESBEE = "org.talend.lite.esb.feature.feature.group";
            String fearueIdInTP = "org.talend.lite.esb.apidesigner.feature.feature.group";
            Set<String> reqFeatIdsAll = reqFeatInfosAll.stream().map(InstallableUnitInfo::getId)
                    .collect(Collectors.toSet());
            // Acts only when fearueIdInESBEE is already required. Otherwise the license check
            // alone does not add anything.
            if (!reqFeatIdsAll.contains(fearueIdInESBEE)) {
                return;
            }

            // add lite api design if needed
            InstallableUnitInfo info = new InstallableUnitInfo();
            info.setId(fearueIdInTP);
            // The in-memory list gains fearueIdInTP but keeps fearueIdInESBEE; only the saved
            // model below drops the EE entry.
            if (!reqFeatIdsAll.contains(fearueIdInTP)) {
                reqFeatInfosAll.add(info);
            }
            // update the project required modules as well
            RequiredFeaturesModel model = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                    getSettingsFilePath());
            List<InstallableUnitInfo> reqFeatInfosCurrent = model.getRequiredInstallableUnits();
            boolean modified = false;

            // remove esbee
            Iterator<InstallableUnitInfo> iterator = reqFeatInfosCurrent.iterator();
            // The explicit iterator lets entries be removed during the scan without
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                InstallableUnitInfo inf = iterator.next();
                if (fearueIdInESBEE.equals(inf.getId())) {
                    iterator.remove();
                    modified = true;
                }
            }

            // Add lite api designer
            if (reqFeatInfosCurrent.stream().noneMatch(inf -> fearueIdInTP.equals(inf.getId()))) {
                reqFeatInfosCurrent.add(info);
                modified = true;
            }
            // Skipping the save when nothing changed means repeated validations do not rewrite the
            // settings file.
            if (!modified) {
                return;
            }

            // The save runs inside a repository work unit. A save failure is reported by
            // ExceptionHandler and not rethrown, so validation continues.
            RepositoryWorkUnit<Object> workUnit = new RepositoryWorkUnit<Object>(
                    "Update required features for " + fearueIdInTP) {

                protected void run() {
                    try {
                        model.save(monitor, proj, StudioLiteP2FeatManage.this.getSettingsFilePath());
                    } catch (Exception e) {
                        ExceptionHandler.process(e);
                    }
                }
            };
            IRepositoryService.get().getProxyRepositoryFactory().executeRepositoryWorkUnit(workUnit);

        }

    }

    @Override
    public IStudioLiteP2Service.ValidateMergingFeaturesHook validateMergingFeatures(IProgressMonitor monitor, Project proj,
            Set<String> backupedFeaturesTempFiles) throws Exception {
        // Returns null, not a hook, for headless and test runs and when neither side has features,
        // so callers must handle null.
        if (CommonsPlugin.isHeadless() || CommonsPlugin.isJUnitTest() || CommonsPlugin.isTUJTest()) {
            // shouldn't do this
            return null;
        }
        
        try {
        	P2Util.checkCancel(monitor);
            monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.validateMergeFeat"));
            List<RequiredFeaturesModel> reqFeatModels = P2FeatManageUtil.loadAllRequiredFeaturesModels(monitor, proj,
                    getSettingsFilePath());
            monitor.setTaskName(""); //$NON-NLS-1$

            // The old models are read back from the backup temp files taken before the merge,
            // giving the pre-merge required set.
            List<RequiredFeaturesModel> oldFeatModels = P2FeatManageUtil.readRequiredFeaturesModels(monitor,
                    backupedFeaturesTempFiles);

            if ((reqFeatModels == null || reqFeatModels.isEmpty())
                    && (oldFeatModels == null || oldFeatModels.isEmpty())) {
                // no required features found
                return null;
            }
            //filter disabled modules
            reqFeatModels = reqFeatModels.stream().filter(m -> !Boolean.valueOf(m.getDisable()))
                    .collect(Collectors.toList());
            if ((reqFeatModels == null || reqFeatModels.isEmpty())
                    && (oldFeatModels == null || oldFeatModels.isEmpty())) {
                // no required features found
                return null;
            }
            P2Util.checkCancel(monitor);
            List<? extends InstallableUnitInfo> requiredInstallableUnits = P2FeatManageUtil
                    .retrieveAllFeatInfos(reqFeatModels);
            List<InstallableUnitInfo> oldInstallableUnits = new ArrayList<>();
            if (oldFeatModels != null && !oldFeatModels.isEmpty()) {
                List<InstallableUnitInfo> tempOldInstallableUnits = P2FeatManageUtil.retrieveAllFeatInfos(oldFeatModels);
                if (tempOldInstallableUnits != null && !tempOldInstallableUnits.isEmpty()) {
                    oldInstallableUnits.addAll(tempOldInstallableUnits);
                }
            }

            if ((requiredInstallableUnits == null || requiredInstallableUnits.isEmpty()) && oldInstallableUnits.isEmpty()) {
                // no required features found
                return null;
            }

            // Membership uses List.contains, so matching follows InstallableUnitInfo's equals.
            // Example: old {A,B} and new {B,C} give newly activated {C} and deactivated {A}.
            Set<IStudioLiteP2Service.IInstallableUnitInfo> deactivatedIUs = oldInstallableUnits.stream()
                    .filter(iu -> !requiredInstallableUnits.contains(iu)).collect(Collectors.toSet());
            Set<IStudioLiteP2Service.IInstallableUnitInfo> newlyActivatedIUs = requiredInstallableUnits.stream()
                    .filter(iu -> !oldInstallableUnits.contains(iu)).collect(Collectors.toSet());

            return new ValidateMergingFeaturesHookImpl(newlyActivatedIUs, deactivatedIUs);
        } catch (Exception e) {
            ExceptionHandler.process(e);
            throw e;
        } finally {
            monitor.setTaskName(""); //$NON-NLS-1$
        }
    }

    @Override
    public int installRequiredFeatures(IProgressMonitor monitor, IStudioLiteP2Service.ValidateRequiredFeaturesHook hook,
            Project proj) throws Exception {
        int result = 0;

        // A single work unit is declared; it is closed by monitor.done() only on the path that
        // does not throw.
        monitor.beginTask(Messages.getString("StudioLiteP2FeatManage.progress.installRequiredFeat"), 1);

        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        String workingProfileId = p2.getDefaultProfileId();
        // Clears the cached base bundles-info timestamp for the working profile before any
        // provisioning.
        deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
        if (!CommonsPlugin.isHeadless() && PlatformUI.isWorkbenchRunning()) {
        }
        // Update hooks are keyed by branch name, and the maintenance branch is preferred whenever
        // it has a hook.
        IMultipleCheckUpdateHook multiUpdateHook = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, true);
        InternalCheckUpdateHook mainUpdateHook = multiUpdateHook.getHooks().get("main");
        InternalCheckUpdateHook maintenanceUpdateHook = multiUpdateHook.getHooks().get("maintenance");

        InternalCheckUpdateHook choosenUpdateHook = null;
        if (maintenanceUpdateHook != null) {
            choosenUpdateHook = maintenanceUpdateHook;
        } else {
            choosenUpdateHook = mainUpdateHook;
        }

        boolean hasUpdate = false;

        // A pending update on the chosen branch blocks feature installation: the method throws
        // UPDATE_REQUIRED with breakProcess set, after checking the update's compatibility.
        if (choosenUpdateHook.hasUpdate()) {
            hasUpdate = true;
        } else {
            Properties patchProperties = choosenUpdateHook.getPatchProperties(monitor);
            int compareResult = P2Util.compareNewPatchVersionWithStudio(patchProperties);

            // Any non-zero result from comparing the branch patch with the studio switches to the
            // main branch, and its own hasUpdate decides whether an update is required.
            if (compareResult != 0) {
                choosenUpdateHook = mainUpdateHook;
                hasUpdate = choosenUpdateHook.hasUpdate();
            }
        }

        if (hasUpdate) {
            P2FeatManageUtil.checkUpdateCompatibility(choosenUpdateHook.getPatchProperties(monitor));
            LiteP2Exception ex = new LiteP2Exception("UPDATE_REQUIRED",
                    Messages.getString("StudioLiteP2FeatManage.ex.updateRequired"));
            ex.setBreakProcess(true);
            throw ex;
        }
        P2Util.checkCancel(monitor);
        IStudioLiteP2Core p2CoreService = IStudioLiteP2Core.get();
        final Collection<URI> updateUris = choosenUpdateHook.getUpdateUris();
        // The provisioning context covers every update URI of the chosen hook. Only the first URI
        // is kept, for the repository reload on the error path.
        final ProvisioningContext pContext = P2Util.createProvisioningContext(p2CoreService.getP2Agent(), updateUris);
        URI updateUri = updateUris.iterator().next();
        IQueryable<IInstallableUnit> metadata = pContext.getMetadata(monitor);
        // The latest query yields one IU per id, so each missing feature maps to at most one
        // installable unit.
        IQueryResult<IInstallableUnit> query = metadata.query(QueryUtil.createLatestQuery(QueryUtil.createIUAnyQuery()), monitor);
        P2Util.checkCancel(monitor);
        Collection<IInstallableUnit> toBeInstalledIUs = new LinkedList<IInstallableUnit>();
        Collection<IStudioLiteP2Service.IInstallableUnitInfo> selectedFeatures = hook.getMissingRequiredFeatures();
        
        // A mutable set of the wanted ids; each id is removed once matched, so whatever is left at
        // the end was not found on the update sites.
        Collection<String> selectedFeatureIds = selectedFeatures.stream().map(f->f.getId()).collect(Collectors.toSet());
		for (IInstallableUnit iu: query.toSet()) {
			// Stops scanning the metadata as soon as every wanted id has been matched.
			if(selectedFeatureIds.isEmpty()) {
				break;
			}
			String id = iu.getId();
			if (StringUtils.isBlank(id)) {
				continue;
			}
			if(!selectedFeatureIds.contains(id)) {
				continue;
			}
			selectedFeatureIds.remove(id);
			toBeInstalledIUs.add(iu);
		}
		
		if(!selectedFeatureIds.isEmpty()) {
			try {
				// Loading the first repository again surfaces connection or login problems as
				// LoginException. If it loads, the generic "required feature not found" error
				// listing the unmatched ids follows.
				IMetadataRepositoryManager repoMgr = p2CoreService.getSession().getProvisioningAgent()
						.getService(IMetadataRepositoryManager.class);
				repoMgr.loadRepository(updateUri, monitor);
			} catch (Exception e) {
				throw new LoginException(e.getMessage(), e.getCause());
			}

			throw new Exception(Messages.getString(
					"StudioLiteP2FeatManage.installRequired.wizard.ex.noReqFeatFound",
					String.join(", ", selectedFeatureIds)));
		}
		P2Util.checkCancel(monitor);
        // install
        if (!toBeInstalledIUs.isEmpty()) {
            P2Util.doInstallFeatures(monitor, p2.getDefaultProfile(monitor), pContext,
                    toBeInstalledIUs);
            result = 1;
            // add exit data
            EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueLogon",
                    Boolean.TRUE.toString(), false);
        }
        monitor.done();
        return result;
    }

    @Override
    public void installFeatures(IProgressMonitor monitor, IProfile profile, ProvisioningContext pContext,
            Collection<IInstallableUnit> toBeInstalledIUs, boolean updateProjectFeatList) throws Exception {
        // After installing, all code caches are marked stale. A failure there is only logged, so a
        // successful install is not reported as failed.
        P2Util.installFeatures(monitor, profile, pContext, toBeInstalledIUs, updateProjectFeatList);
        try {
            IRunProcessService.get().updateAllCodeCacheStatus(false);
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    public IStudioLiteP2Service.ValidatePotentialFeaturesHook validatePotentialFeatures(IProgressMonitor monitor, Project proj)
            throws Exception {
        P2Util.checkCancel(monitor);
        monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.validatePotentialFeat.builtin"));
        IQueryResult<IInstallableUnit> builtinFeaturesResult = getBuiltinFeatures(monitor);
        Set<InstallableUnitInfo> builtinFeats = new HashSet<>();
        // Infos are built with only the id set, so the set operations below depend on
        // InstallableUnitInfo equality for id-only instances.
        builtinFeaturesResult.forEach(unit -> {
            InstallableUnitInfo info = new InstallableUnitInfo();
            info.setId(unit.getId());
            builtinFeats.add(info);
        });
        List<InstallableUnitInfo> projReqFeats = Collections.emptyList();
        P2Util.checkCancel(monitor);
        monitor.setTaskName(Messages.getString("StudioLiteP2FeatManage.progress.validatePotentialFeat.loadModel"));
        RequiredFeaturesModel projReqFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                getSettingsFilePath());
        // A project without a model is treated as requiring nothing, so only built-in features
        // count as already covered.
        if (projReqFeatModel == null) {
            projReqFeatModel = RequiredFeaturesModel.create();
        }
        projReqFeats = projReqFeatModel.getRequiredInstallableUnits();
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        Set<IInstallableUnit> projReqFeatsWithDeps = new HashSet<>();
        // Each required feature is expanded to all its feature IUs in the default profile, so
        // included features are not reported as potential.
        for(InstallableUnitInfo info : projReqFeats) {
        	Collection<IInstallableUnit> allFeatIUs = P2Util.retrieveAllFeatIUs(monitor, p2Core.getDefaultProfile(monitor), info.getId());
        	projReqFeatsWithDeps.addAll(allFeatIUs);
        }
        Set<InstallableUnitInfo> allProjFeats = new HashSet<>();
        allProjFeats.addAll(builtinFeats);
        allProjFeats.addAll(P2Util.convertIU(projReqFeatsWithDeps));

        P2Util.checkCancel(monitor);
        Set<InstallableUnitInfo> curStudioFeats = new HashSet<>();
        getDefaultProfileFeatures(monitor).forEach(unit -> {
            InstallableUnitInfo info = new InstallableUnitInfo();
            info.setId(unit.getId());
            curStudioFeats.add(info);
        });
        
        // What remains is installed in the studio but neither built-in nor needed by the project.
        // Example: installed {A,B,C}, built-in {A}, project needs B gives {C}.
        curStudioFeats.removeAll(allProjFeats);
        Set<InstallableUnitInfo> potentialFeats = curStudioFeats;

        try {
			// Only features the feature manager shows are offered. If that lookup fails, the error
			// is logged and the unfiltered set is used.
			Collection<String> shownFeatures = IStudioLiteP2FeatManageUI.get().getFeaturesShownInFeatManager(monitor);
			potentialFeats = potentialFeats.stream().filter(info ->{
				return shownFeatures.contains(info.getId());
			}).collect(Collectors.toSet());
		} catch (Exception e) {
			log.error(e,e);
		}
        
        if (potentialFeats.isEmpty()) {
            return new ValidatePotentialFeaturesHookImpl(false, Collections.emptyList());
        }else {
        	List<IStudioLiteP2Service.IInstallableUnitInfo> potentialFeatList = new ArrayList<>(potentialFeats);
        	return new ValidatePotentialFeaturesHookImpl(true, potentialFeatList);
        }
    }

    @Override
    public int showUpdateProjectRequiredFeaturesWizard(IProgressMonitor monitor,
            IStudioLiteP2Service.ValidatePotentialFeaturesHook hook, Project proj) throws Exception {
        // run() cannot throw a general Exception, so the array carries any failure out of the work
        // unit and it is rethrown after execution.
        Exception[] ex = new Exception[1];
        final IProxyRepositoryFactory factory = IProxyRepositoryService.get().getProxyRepositoryFactory();
        factory.executeRepositoryWorkUnit(new RepositoryWorkUnit<Void>(ProjectManager.getInstance().getCurrentProject(),
                "") {

            @Override
            protected void run() throws LoginException, PersistenceException {
                try {
                    RequiredFeaturesModel reqFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                            StudioLiteP2FeatManage.this.getSettingsFilePath());
                    if (reqFeatModel == null) {
                        reqFeatModel = RequiredFeaturesModel.create();
                    }

                    P2Util.checkCancel(monitor);
                    // The HashSet merges the saved features with the potential ones and drops
                    // duplicates under InstallableUnitInfo equality.
                    Set<IStudioLiteP2Service.IInstallableUnitInfo> allReqFeats = new HashSet<>();
                    List<InstallableUnitInfo> reqFeats = reqFeatModel.getRequiredInstallableUnits();
                    if (reqFeats == null) {
                        reqFeats = new ArrayList<>();
                    }
                    allReqFeats.addAll(reqFeats);
                    allReqFeats.addAll(hook.getPotentialFeatures());
                    List<InstallableUnitInfo> reqFeatList = new ArrayList<>(allReqFeats.size());
                    // The cast assumes every potential feature from the hook is an
                    // InstallableUnitInfo.
                    allReqFeats.forEach(info -> reqFeatList.add((InstallableUnitInfo) info));
                    reqFeatModel.setRequiredInstallableUnits(reqFeatList);

                    P2Util.checkCancel(monitor);
                    monitor.setTaskName(
                            Messages.getString("StudioLiteP2FeatManage.progress.updateReqFeats.save"));
                    reqFeatModel.save(monitor, proj, StudioLiteP2FeatManage.this.getSettingsFilePath());
                } catch (Exception e) {
                    ex[0] = e;
                }

            }

        });
        if (ex[0] != null) {
            throw ex[0];
        }

        // prompt to re-start
        IEclipsePreferences pref = getPref();
        // The prompt shows unless the user ticked "do not show again". The toggle state is saved
        // to the configuration-scope preferences and flushed at once.
        if (!pref.getBoolean("talend.updateReqFeat4Proj.disablePrompt", false)) {
            // syncExec runs the dialog on the UI thread and blocks this thread until it closes.
            Display.getDefault().syncExec(() -> {
                MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(DisplayUtils.getDefaultShell(),
                        Messages.getString("StudioLiteP2FeatManage.updateRequired.prompt.title"), Messages
                                .getString("StudioLiteP2FeatManage.updateRequired.prompt.desc"),
                        Messages.getString("StudioLiteP2FeatManage.updateRequired.prompt.doNotShowAgain"),
                        pref.getBoolean("talend.updateReqFeat4Proj.disablePrompt", false), null,
                        null);
                try {
                    pref.putBoolean("talend.updateReqFeat4Proj.disablePrompt",
                            dialog.getToggleState());
                    pref.flush();
                } catch (BackingStoreException e) {
                    log.error(e, e);
                }
            });
        }

        return 1;
    }

    @Override
    public int adaptFeaturesForProject(IProgressMonitor monitor, Project proj) throws Exception {
        // Starts at 2; the finally block runs its post-restart steps only when the result is 1.
        int result = 2;
        try {
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            try {
                // If the current profile cannot be loaded, the launcher config is pointed back to
                // the "profile" id with the default bundles.info, and 1 is returned so the restart
                // steps run.
                p2.getCurrentProfile(monitor);
            } catch (Exception e) {
                log.error(e, e);
                // create default profile
                switchConfig(monitor, "profile",
                        "file:org.eclipse.equinox.simpleconfigurator/bundles.info");
                result = 1;
                return result;
            }

            // The ProfileManager is keyed by the service's profile key, and its adapt result
            // becomes this method's result.
            ProfileManager pm = new ProfileManager(p2, this, IStudioLiteP2Service.get().getProfileKey());
            result = pm.adapt(monitor, proj);
        } finally {
            // For result 1, code caches are marked stale and, outside script command-line mode, a
            // continue-logon parameter is stored for the restart.
            if (1 == result) {
                try {
                    IRunProcessService.get().updateAllCodeCacheStatus(false);
                } catch (Exception e) {
                    log.error(e, e);
                }
                if (!CommonsPlugin.isScriptCmdlineMode()) {
                    P2FeatManageUtil.addContinueLogonParamAfterRestart(proj);
                }
                if (CommonsPlugin.isHeadless()) {
                    log.error("Commandline shouldn't run into this case");
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
	@Override
	public boolean checkProjectCompatibility(IProgressMonitor monitor, Project proj) throws Exception {
		// Headless runs and non-main projects skip the check; false is also what every normal
		// completion returns.
		if (CommonsPlugin.isHeadless()) {
			return false;
		}

		if (!proj.isMainProject()) {
			return false;
		}
		
		try {
			// For a remote connection, the project's update settings are synced from the server
			// first. A LoginException aborts the check, while any other failure is reported and
			// ignored.
			if (!CommonsPlugin.isHeadless()
					&& LoginHelper.isRemotesConnection(LoginHelper.getInstance().getCurrentSelectedConnBean())) {
				ICoreTisService tisService = ICoreTisService.get();
				if (tisService != null) {
					tisService.syncProjectUpdateSettingsFromServer(monitor, proj);
				}
            }
		}catch(LoginException le) {
			throw le;
		}catch(Throwable t) {
			ExceptionHandler.process(t);
		}
		
		// TEST Param : to skip check just for test
		boolean skipCheck = Boolean.parseBoolean(EclipseCommandLine.getEclipseArgument("-skipProjectVersionCheck"));
		if (skipCheck) {
			return false;
		}
		
		boolean hasTestModeFeat = false;
		try {
        	// Test mode needs IGitUIProviderService to declare migrateOption. A reflection failure
        	// is logged and treated as unsupported.
        	hasTestModeFeat = P2Util.hasMethod(IGitUIProviderService.class, "migrateOption", false);
        }catch(Throwable t) {
        	log.error(t,t);
        	hasTestModeFeat = false;
        }
		
		// Insertion order keeps the main project first, and the set drops a project referenced
		// through several paths.
		Collection<Project> checkingProjects = new LinkedHashSet<>();
		checkingProjects.add(proj);

		List<Project> allReferencedProjects = ProjectManager.getInstance().getAllReferencedProjects(proj, true);
		checkingProjects.addAll(allReferencedProjects);

		// Version strings are parsed as OSGi versions, and project versions have their branding
		// part stripped first.
		Version studioVer = new Version(VersionUtils.getInternalVersion());
		List<Project> lowerThanStudioList = new ArrayList<Project>();
		Map<Project, Version> greaterThanStudioMap = new HashMap<Project, Version>();
		Version greatestVersion = null;
		Map<String, String> projVerMap = ProjectManager.getInstance().getProjectLabelWithOriginVersion();
		// Projects are sorted into lower and higher than the studio, and equal ones are ignored.
		// Example: studio 8.0.1 with projects at 7.3.1, 8.0.1 and 8.0.2 gives one lower project,
		// one higher project, and greatestVersion 8.0.2.
		for (Project project : checkingProjects) {
			String projectLabel = project.getLabel();
			// Projects missing from the label-to-version map or with a blank version are logged
			// and left out of the comparison.
			if (!projVerMap.containsKey(project.getLabel())) {
				log.error("Can't projectLabel project version, normally it should never happen.");
				continue;
			}
			String projVerStr = projVerMap.get(projectLabel);
			if (StringUtils.isBlank(projVerStr)) {
				log.error("No version found in " + projectLabel + ", skip project compatibility check.");
				continue;
			}
			Version projVer = new Version(VersionUtils.getProductVersionWithoutBranding(projVerStr));
			int projVerCompare = projVer.compareTo(studioVer);
			if (projVerCompare < 0) {
				lowerThanStudioList.add(project);
			} else if (projVerCompare > 0) {
				if (greatestVersion == null) {
					greatestVersion = projVer;
				} else {
					if (greatestVersion.compareTo(projVer) < 0) {
						greatestVersion = projVer;
					}
				}
				greaterThanStudioMap.put(project, projVer);
			}
		}
        
		// Test mode needs both the migrateOption method and a remote connection.
		boolean supportTestMode = hasTestModeFeat && LoginHelper.isRemotesConnection();
		
		IStudioLiteP2Service.UpdateSiteConfig config = IStudioLiteP2Service.get().getUpdateSiteConfig(monitor);
		// Only for remote projects whose update settings are not overridden locally.
		if(!proj.isLocal() && !config.isOverwriteTmcUpdateSettings(monitor)) {
			boolean isStudioVersionHigherThanTmcSetting = false;
			String tmcUpdateSettingVersion = null;
			Properties tmcUpdateProps = null;
			try {
				tmcUpdateProps = IStudioLiteP2Update.get().getTmcUpdateProps(monitor, true);
			}catch(Throwable t) {
				// A failure to read the tmcUpdateProps is fatal only when some project version
				// differs from the studio; otherwise it is just reported.
				if(!lowerThanStudioList.isEmpty() || !greaterThanStudioMap.isEmpty()) {
					throw t;
				}else {
					ExceptionHandler.process(t);
				}
			}
			
			if(tmcUpdateProps != null) {
				tmcUpdateSettingVersion = tmcUpdateProps.getProperty("product.version");
				if(tmcUpdateSettingVersion != null) {
					// When the studio is newer than the version those settings pin, showErrorInfo
					// shows both patch versions and always throws LoginException code 2, ending
					// the check.
					isStudioVersionHigherThanTmcSetting = VersionUtils.productVersionIsNewer(tmcUpdateSettingVersion);
				}
				
				if(isStudioVersionHigherThanTmcSetting) {
					String tmcPatchName = tmcUpdateProps.getProperty("patch.name");
					String currentPatchName = null;
					IInstalledPatchService installedPatchService = IInstalledPatchService.get();
					if (installedPatchService != null) {
						currentPatchName = installedPatchService.getLatestInstalledVersion(true);
					}
					
					showErrorInfo(Messages.getString("StudioLiteP2FeatManage.updatesiteSettingVersionLowerErrorTitle"),
							Messages.getString("StudioLiteP2FeatManage.updatesiteSettingVersionLowerMsg1",
									P2Util.getDisplayPatchVersion(currentPatchName, VersionUtils.getInternalVersion()),
									P2Util.getDisplayPatchVersion(tmcPatchName, tmcUpdateSettingVersion)));
				}
			}
		}

		if (greaterThanStudioMap.size() > 0) {
			// First check we have ability to support the higher version.
			Properties mainUpdateProps = getLatestPatchProperties(monitor, proj);

			String mainUpdatingVersionStr = mainUpdateProps.getProperty("product.version");
			String mainPatchName = VersionUtils.getDisplayPatchVersion(mainUpdateProps.getProperty("patch.name"));

			// check to met updating principle
			Version mainUpdatingVer = new Version(mainUpdatingVersionStr);
			int updatingCompareResult = mainUpdatingVer.compareTo(greatestVersion);
			// The main update site must reach the newest project version. Otherwise the check
			// fails, naming the site patch and the required version.
			if (updatingCompareResult < 0) {
				String errorMessage = Messages.getString(
						"StudioLiteP2FeatManage.checkProjCompatibility.updatesiteVersionLowerThanProject",
						mainPatchName + "<" + mainUpdatingVersionStr + ">", greatestVersion);
				throw new Exception(errorMessage);
			} else if (updatingCompareResult >= 0) {

				IMultipleCheckUpdateHook multiUpdateHook = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, true);
				InternalCheckUpdateHook maintenanceUpdateHook = multiUpdateHook.getHooks().get("maintenance");
				Version maintenanceUpdatingVer = null;
				if(maintenanceUpdateHook != null) {
					Properties maintenancePatchProperties = maintenanceUpdateHook.getPatchProperties(monitor);
					String  maintenanceUpdatingVersionStr = maintenancePatchProperties.getProperty("product.version");
					maintenanceUpdatingVer = new Version(maintenanceUpdatingVersionStr);
				}
				
                
				InternalCheckUpdateHook mainUpdateHook = multiUpdateHook.getHooks().get("main");

				// confirm to update the current project
				boolean needMigrate = false;

				// These are tri-state flags: null means no newer project has been compared yet.
				// areAllEqualsMaintenanceVersion ends true only if every newer project equals the
				// maintenance version, and isHigherThanMaintenanceVersion ends true if any project
				// is above it.
				Boolean areAllEqualsMaintenanceVersion = null;
				Boolean areAllEqualsMainVersion = null;
				Boolean isHigherThanMaintenanceVersion = null;
				StringBuffer projectNames = new StringBuffer();
				// Without a maintenance branch, "all equal maintenance" is false and "higher than
				// maintenance" is true, so the main branch is chosen below.
				if(maintenanceUpdatingVer == null) {
					areAllEqualsMaintenanceVersion = false;
					isHigherThanMaintenanceVersion = true;
				}
				
				for (Project pro : greaterThanStudioMap.keySet()) {
					if (projectNames.length() > 0) {
						projectNames.append(", ");
					}
					projectNames.append(pro.getLabel());
					Version proVersion = greaterThanStudioMap.get(pro);
					if(maintenanceUpdatingVer != null) {
						int result = maintenanceUpdatingVer.compareTo(proVersion);
						if(result == 0) {
							if(areAllEqualsMaintenanceVersion == null) {
								areAllEqualsMaintenanceVersion = true;
							}
						} else {
							areAllEqualsMaintenanceVersion = false;
							if(result < 0) {
								isHigherThanMaintenanceVersion = true;
							} else if (isHigherThanMaintenanceVersion == null) {
								isHigherThanMaintenanceVersion = false;
							}
						}
					}
					
					if (mainUpdatingVer.equals(proVersion)) {
						if(areAllEqualsMainVersion == null) {
							areAllEqualsMainVersion = true;
						}
					} else {
						areAllEqualsMainVersion = false;
					}
				}
				// Migration is needed when the newer projects are not all at the main version or
				// all at the maintenance version. Example: maintenance 8.0.1, main 8.0.3 and
				// projects at 8.0.2 and 8.0.3 mean migration, with main chosen because 8.0.2 is
				// above the maintenance version.
				if (!areAllEqualsMainVersion && !areAllEqualsMaintenanceVersion) {
					needMigrate = true;
				}
				
				InternalCheckUpdateHook choosenUpdateHook = null;
				if(!needMigrate) {
					if(areAllEqualsMaintenanceVersion) {
						choosenUpdateHook = maintenanceUpdateHook;
					}else {
						choosenUpdateHook = mainUpdateHook;
					}
					
				}else {
					//Must choose the higher version to open the projects
					if(isHigherThanMaintenanceVersion) {
						choosenUpdateHook = mainUpdateHook;
					}else {
						choosenUpdateHook = maintenanceUpdateHook;
					}
				}
				String displayPatchVersion = null;
				// Falls back to main when the maintenance branch was chosen but has no hook.
				if(choosenUpdateHook == null) {
					choosenUpdateHook = mainUpdateHook;
				}
				Properties pProps = choosenUpdateHook.getPatchProperties(monitor);
				String verStr = pProps.getProperty("product.version");
				String pName = VersionUtils.getDisplayPatchVersion(pProps.getProperty("patch.name"));
				displayPatchVersion = P2Util.getDisplayPatchVersion(pName, verStr);

				// Without test mode the user confirms an upgrade with or without migration;
				// declining throws LoginException code 2. In test mode the migration option helper
				// decides.
				if (needMigrate) {
					if (!supportTestMode) {
						showConfirmInfo(monitor, Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.confirm"),
								Messages.getString(
										"StudioLiteP2FeatManage.checkProjCompatibility.upgradeStudioWithMigration",
										displayPatchVersion, projectNames),
								Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.productionNewerCancel",
										projectNames, displayPatchVersion),
                                true);
					} else {
						migrateOption(monitor, proj, projectNames.toString(), displayPatchVersion, true,
								choosenUpdateHook);
					}
				} else {
					showConfirmInfo(monitor, Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.confirm"),
							Messages.getString(
									"StudioLiteP2FeatManage.checkProjCompatibility.upgradeStudioWithoutMigration",
									displayPatchVersion, projectNames),
                            Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.productionNewerCancel",
                                    projectNames, displayPatchVersion),
                            true);
				}

				// If the chosen branch has an update, compatibility is checked, the update is
				// performed, a continue-logon parameter is stored, and LoginException(1,
				// "restart") ends the login so the studio restarts.
				if (choosenUpdateHook != null && choosenUpdateHook.hasUpdate()) {
					P2FeatManageUtil.checkUpdateCompatibility(choosenUpdateHook.getPatchProperties(monitor));
					IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
					p2Service.performUpdate(monitor, choosenUpdateHook);
					P2FeatManageUtil.addContinueLogonParamAfterRestart(proj);
					throw new LoginException(1, "restart");
				}
				return false;
			}
			return false;
		}

		boolean needUpdate = false;
		String newVersion = null;
		InternalCheckUpdateHook choosenUpdateHook = null;
		// In test mode with missing required features, a branch update is picked. A maintenance
		// version equal to the studio means no update and no main check; a lower one falls through
		// to main; a higher one is chosen. Main is chosen only if it is newer than the studio.
		if (supportTestMode) {
			IStudioLiteP2Service.ValidateRequiredFeaturesHook hook = validateRequiredFeatures(monitor, proj);
			boolean needInstallFeatures = hook != null && hook.isMissingRequiredFeatures();
			if (needInstallFeatures) {
				IMultipleCheckUpdateHook multiUpdateHook = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, true);
				InternalCheckUpdateHook maintenanceUpdateHook = multiUpdateHook.getHooks().get("maintenance");
				boolean checkMainUpdate = true;
				if (maintenanceUpdateHook != null) {
					Properties maintenancePatchProperties = maintenanceUpdateHook.getPatchProperties(monitor);
					String maintenanceUpdatingVersionStr = maintenancePatchProperties.getProperty("product.version");
					Version maintenanceUpdatingVer = null;
					maintenanceUpdatingVer = new Version(maintenanceUpdatingVersionStr);
					int updatingCompareResult = maintenanceUpdatingVer.compareTo(studioVer);
					if (updatingCompareResult == 0) {
						needUpdate = false;
						checkMainUpdate = false;
					} else if (updatingCompareResult < 0) {
						needUpdate = false;
						checkMainUpdate = true;
					} else {
						choosenUpdateHook = maintenanceUpdateHook;
						needUpdate = true;
						checkMainUpdate = false;
					}
				}

				InternalCheckUpdateHook mainUpdateHook = multiUpdateHook.getHooks().get("main");
				Properties mainUpdateProps = mainUpdateHook.getPatchProperties(monitor);
				String mainUpdatingVersionStr = mainUpdateProps.getProperty("product.version");
				if (checkMainUpdate) {
					Version mainUpdatingVer = new Version(mainUpdatingVersionStr);
					int updatingCompareResult = mainUpdatingVer.compareTo(studioVer);
					if (updatingCompareResult > 0) {
						needUpdate = true;
						choosenUpdateHook = mainUpdateHook;
					}
				}

				if (choosenUpdateHook != null) {
					Properties updateProps = choosenUpdateHook.getPatchProperties(monitor);
					String versionStr = updateProps.getProperty("product.version");
					String patchName = VersionUtils.getDisplayPatchVersion(updateProps.getProperty("patch.name"));
					newVersion = P2Util.getDisplayPatchVersion(patchName, versionStr);
				}
			}
		}

		if (lowerThanStudioList.size() > 0) { // project lower than studio
			// build projects info
			StringBuffer projectNames = new StringBuffer();
			for (int i = 0; i < lowerThanStudioList.size(); i++) {
				if (i > 0) {
					projectNames.append(", ");
				}
				// Appends each Project object itself, so the text comes from Project.toString()
				// rather than getLabel().
				projectNames.append(lowerThanStudioList.get(i));
			}

			// get current studio version
			String studioVersion = studioVer.toString();

			// The shown studio version is replaced by the latest installed patch version when the
			// patch service reports one.
			if (GlobalServiceRegister.getDefault().isServiceRegistered(IInstalledPatchService.class)) {
				IInstalledPatchService pachService = (IInstalledPatchService) GlobalServiceRegister.getDefault()
						.getService(IInstalledPatchService.class);
				if (pachService != null) {
					String installedVersion = pachService.getLatestInstalledVersion(true);
					if (installedVersion != null) {
						studioVersion = installedVersion;
					}
				}
			}

			// Without an update choice, the migration target shown is the current studio version.
			if (StringUtils.isBlank(newVersion)) {
				newVersion = studioVersion;
			}

			if (!supportTestMode) {
				showConfirmInfo(monitor, Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.confirm"),
						Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.migrateProjects", projectNames,
								studioVersion),
						Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.productionNewerCancel",
								projectNames.toString(), studioVersion),
                        needUpdate);
			} else {
				migrateOption(monitor, proj, projectNames.toString(), newVersion, needUpdate, choosenUpdateHook);
			}
			return false;
		}
		
		// Reached only in test mode with an update chosen and no lower projects. Every checked
		// project is listed and the migration option helper handles the update.
		if(needUpdate) {
			StringBuffer projectNames = new StringBuffer();
			for (Project checkingProj : checkingProjects) {
				if (projectNames.length() > 0) {
					projectNames.append(", ");
				}
				projectNames.append(checkingProj.getLabel());
			}
			migrateOption(monitor, proj, projectNames.toString(), newVersion, needUpdate, choosenUpdateHook);
			return false;
		}
		return false;
	}

	private Properties getLatestPatchProperties(IProgressMonitor monitor, Project proj) throws Exception{
		// A missing result means no update site is configured. The message names the project's
		// last patch when one is recorded, and the wording depends on whether the workbench
		// already exists.
		Properties mainUpdateProps = IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true);
		if(mainUpdateProps == null) {
			ProjectPreferenceManager prefManager = new ProjectPreferenceManager(proj, "org.talend.core.tis", false);
			String patchName = prefManager.getValue("last.patch");
			String errorMessage = Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.updateNotConfigured");
			if (StringUtils.isNotBlank(patchName)) {
				if(CommonsPlugin.isWorkbenchCreated()) {
					errorMessage = Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.patchSiteNotConfiguredOnWorkBench", patchName);
				}else {
					errorMessage = Messages.getString("StudioLiteP2FeatManage.checkProjCompatibility.patchSiteNotConfigured", patchName);
				}
			}
			throw new Exception(errorMessage);
		}
		return mainUpdateProps;
	}
	
	private void migrateOption(IProgressMonitor monitor, Project proj,
			String projectNames, String newVersion, boolean doUpdate, InternalCheckUpdateHook choosenUpdateHook) throws Exception {
		MigrationOptionHelper.migrateOption(monitor, proj, projectNames, newVersion, doUpdate, choosenUpdateHook);
	}
	

	private void showConfirmInfo(IProgressMonitor monitor, String title, String msg, String cancelMsg, boolean doUpdate)
			throws LoginException {
		// The AtomicBoolean carries the dialog answer out of the UI-thread lambda, and syncExec
		// waits for it.
		AtomicBoolean accept = new AtomicBoolean(false);
		Display.getDefault().syncExec(() -> {
			accept.set(MessageDialog.openConfirm(DisplayUtils.getDefaultShell(), title, msg));
		});
		if (!accept.get()) {
			// A declined dialog is reported as LoginException code 2 carrying the cancel message.
			throw new LoginException(2, "User cannelled: " + cancelMsg);
		}
	}
	
	private void showErrorInfo(String title, String msg) throws LoginException {
		// The error dialog blocks until closed, and a LoginException code 2 with the same message
		// is thrown in every case.
		Display.getDefault().syncExec(() -> {
			MessageDialog.openError(DisplayUtils.getDefaultShell(), title, msg);
		});
		throw new LoginException(2, msg);
	}

    public File getOriginalBundlesInfoFile() {
        if (this.originalBundlesInfoFile == null) {
            File configFolder = Utils.getConfigurationFolder();
            // Only the path is built; the file is neither created nor checked.
            this.originalBundlesInfoFile = new File(configFolder, "org.eclipse.equinox.simpleconfigurator/bundles.info");
        }
        return this.originalBundlesInfoFile;
    }

    public File getP2CacheFolder() {
        if (this.p2CacheFolder == null) {
            File file = new File(Utils.getConfigurationFolder(), "talend/studioLite/");
            // The folder is created on first use, and mkdirs returning false is not checked.
            file.mkdirs();
            this.p2CacheFolder = file;
        }
        return p2CacheFolder;
    }

    @Override
    public File getCachedBundlesFolder() {
        if (this.cachedBundlesInfoFolder == null) {
            // Parent of the per-profile folders; cloneProfile places each clone's configuration
            // here.
            File file = new File(Utils.getConfigurationFolder(), "talend/studioLite/bundlesInfo/");
            file.mkdirs();
            this.cachedBundlesInfoFolder = file;
        }
        return this.cachedBundlesInfoFolder;
    }
    
    public File getProfileCachedBundlesFolder(String profileId) {
    	// The folder is created on every call, so callers always get an existing directory.
    	File folder = new File(getCachedBundlesFolder(), profileId);
    	folder.mkdirs();
    	return folder;
    }
    
    @Override
    public File getCachedBundlesInfoFile(String profileId) {
    	IProgressMonitor monitor = new NullProgressMonitor();
    	try {
    		// "_SELF_" resolves to the current profile's id. Asking for the default profile raises
    		// an exception that is reported but not rethrown, and the path is still built.
    		if("_SELF_".equals(profileId)) {
				profileId = IStudioLiteP2Core.get().getCurrentProfile(monitor)
						.getProfileId();
			}
			
			if(profileId.equals(IStudioLiteP2Core.get().getDefaultProfileId())) {
				throw new Exception("default profile is not supported yet");
			}
    	}catch(Exception e) {
    		ExceptionHandler.process(e);
    	}
        // Example: profile "p1" gives
        // bundlesInfo/p1/org.eclipse.equinox.simpleconfigurator/bundles.info, and its parent
        // folders are created.
        File file = new File(this.getProfileCachedBundlesFolder(profileId), "org.eclipse.equinox.simpleconfigurator/bundles.info");
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public void switchConfig(IProgressMonitor monitor, String profileId, String configUrl) throws Exception {
        saveConfig(monitor, profileId, configUrl);
    }

    private void saveConfig(IProgressMonitor monitor, String profileId, String configUrl) throws Exception {
        // All settings are loaded first, so rewriting the ini keeps the other entries and changes
        // only the profile id and the simple configurator URL.
        Properties p = Utils.getConfigSettings();
        p.setProperty("eclipse.p2.profile", profileId);

        p.setProperty("org.eclipse.equinox.simpleconfigurator.configUrl", configUrl);
        File iniFile = Utils.getConfigFile();
        FileOutputStream fout = new FileOutputStream(iniFile);
        // Properties.store writes UTF-8 through the writer and flushes it itself, and the whole
        // ini file is replaced.
        p.store(new BufferedWriter(new OutputStreamWriter(fout, StandardCharsets.UTF_8)),
                "#Configuration File updated by ProfileManager");
        fout.flush();
        fout.close();
    }
    
    public boolean isCmdInstalled() {
    	if(isCmdInstalled == null) {
    		// Installed means the top-feature-for-command preference is non-blank.
    		isCmdInstalled = StringUtils.isNotBlank(getPref().get("prop.topFeatForCmd", null));
    	}
    	
    	return isCmdInstalled;
    }
    
    @Override
    public void deleteCachedBaseBundlesInfoTimestampFile(String profileId) throws Exception {
        P2Util.deleteCachedBaseBundlesInfoTimestampFile(profileId);
    }
    
    public void onProjectDeletion(IProgressMonitor monitor, IProject deletedProject) throws Exception {
    	IProfileRegistry profReg = IStudioLiteP2Core.get().getProfileRegistry(monitor);
    	IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
    	String name = deletedProject.getName();
    	// Every profile whose id starts with this project's simple profile id is removed, together
    	// with its cached bundles folder.
    	String simpleProfileId = p2Service.getProfileIdForProject(name, false);
    	
    	IProfile[] profiles = profReg.getProfiles();
    	
    	List<String> profileIdsToDelete = new ArrayList<String>();
    	if(profiles != null){
    		for (IProfile profile: profiles) {
    			String profileId = profile.getProfileId();
    			if(profileId!=null && profileId.startsWith(simpleProfileId)) {
    				profileIdsToDelete.add(profileId);
    			}
    		}
    	}
    	for(String profileId: profileIdsToDelete) {
    		// Each removal is tried on its own; a failure is logged and the remaining profiles are
    		// still handled.
    		try {
    			profReg.removeProfile(profileId);
    			// getProfileCachedBundlesFolder creates the folder if it is absent, so
    			// deleteFolder always has a target.
    			File profileCachedBundlesFolder = getProfileCachedBundlesFolder(profileId);
    			FilesUtils.deleteFolder(profileCachedBundlesFolder, false);
    		}catch(Exception e) {
    			log.error(e,e);
    		}
    	}
    	
		try {
    	// Workbench model files whose names start with the same prefix are deleted from the
    	// workspace storage folder. Any failure there is logged only.
    	File workspaceFolder = new Path(Platform.getInstanceLocation().getURL().getPath()).toFile();
    	 File workbenchXmiFolder = new File(workspaceFolder, LiteStudioResourceHandler.STORAGE_FOLDER);
    	 if(workbenchXmiFolder.exists()) {
    		 // should delete workbench model files as well
    		 File[] listFiles = workbenchXmiFolder.listFiles( new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if(name.startsWith(simpleProfileId)) {
						return true;
					}
					return false;
				}
			} );
    		 for(File file : listFiles) {
    			 file.delete();
    		 }
    	 }
		}catch(Exception e) {
			log.error(e,e);
		}
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Collection<IInstallableUnit> getRequirements(IProgressMonitor monitor, IProfile profile, IInstallableUnit iu, boolean checkLatest, boolean cascade) throws Exception {
    	// Breadth-first walk over requirements, with the visited set stopping cycles. The starting
    	// IU is part of the result.
    	LinkedList<IInstallableUnit> toBeChecked = new LinkedList<IInstallableUnit>();
    	toBeChecked.add(iu);
    	Set<IInstallableUnit> visited = new HashSet<IInstallableUnit>();
    	Collection<IInstallableUnit> collected = new HashSet<IInstallableUnit>();
    	do {
    		P2Util.checkCancel(monitor);
        	IInstallableUnit curIU = toBeChecked.removeFirst();
        	if(visited.contains(curIU)) {
        		continue;
        	}else {
        		visited.add(curIU);
        	}
        	collected.add(curIU);
        	Collection<IRequirement> requirements = curIU.getRequirements();
        	// All requirement match expressions are OR-ed into one compound query, so one profile
        	// query finds every IU that meets any requirement.
        	Collection<IQuery<IInstallableUnit>> queries = new HashSet<IQuery<IInstallableUnit>>();
        	for(IRequirement req : requirements) {
        		queries.add(QueryUtil.createMatchQuery(req.getMatches()));
        	}
        	IQuery<IInstallableUnit> query =  QueryUtil.createCompoundQuery(queries, false);
        	Collection<IInstallableUnit> queriedList = null;
        	// With checkLatest, only the highest version of each matching id is kept.
        	if(!checkLatest) {
        		queriedList = profile.query(query, monitor).toSet();
        	} else {
        		queriedList = profile.query(QueryUtil.createLatestQuery(query), monitor).toSet();
        	}
        	
        	collected.addAll(queriedList);
        	// Without cascade, the result is the start IU plus its direct matches.
        	if(!cascade) {
        		return collected;
        	}
        	// Only IUs not yet visited are queued, so each IU's requirements are queried at most
        	// once.
        	queriedList.removeAll(visited);
        	toBeChecked.addAll(queriedList);
    	}while(!toBeChecked.isEmpty());
    	return collected;
    }

    @Override
    public Collection<IInstallableUnit> getFeatures(IProgressMonitor monitor, Collection<String> requiredIUs) throws Exception {
		// Uses the current project's model type as the product type.
		String defaultProductType = ProjectManager.getInstance().getCurrentProject().getEmfProject().getType();
    	return getFeatures(monitor, requiredIUs, defaultProductType);
    }
    
    @Override
    public Collection<IInstallableUnit> getFeatures(IProgressMonitor monitor, Collection<String> requiredIUs, String type) throws Exception {
    	Collection<IInstallableUnit> ret = new HashSet<IInstallableUnit>();
        try {
            // Without a license, an empty set is returned.
            TalendObject license = Utils.getTalendObject();
            if (license != null) {
				JSONObject products = license.getProperties().getJSONObject("products");
				String topFeature = this.getTopFeature(products, type);
				
				// An unknown type is logged and falls back to the license's default product type.
				// If that also has no top feature, the call fails.
				if (StringUtils.isBlank(topFeature)) {
					Exception ex = new Exception("Can't find top feature for project type: " + type
							+ ", maybe it is caused by license update, will use the default license type");
					log.error(ex, ex);

					topFeature = getTopFeature(products, products.getString("default.product.type"));
					if (StringUtils.isBlank(topFeature)) {
						throw new Exception(
								"Can't find top feature for project type: " + products.getString("default.product.type"));
					}
				}
				
				// Example: top feature "f" resolves all feature IUs of "f.feature.group" in the
				// cached metadata. A non-empty requiredIUs keeps only those ids.
				Collection<IInstallableUnit> allFeatIU = P2Util.retrieveAllFeatIUs(monitor, IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor), topFeature + ".feature.group");
				if (requiredIUs != null && !requiredIUs.isEmpty()) {
					ret = allFeatIU.stream().filter(iu -> {
						if (iu.getId() != null && requiredIUs.contains(iu.getId())) {
							return true;
						}
						return false;
					}).collect(Collectors.toSet());
				} else {
					ret.addAll(allFeatIU);
				}

			}
            return ret;
        } catch (Exception e) {
            // Any failure, including the fallback error, is wrapped with the same message.
            throw new Exception("Failed to load features from license :  ", e);
        }
    	
    }
    
	@Override
	public Collection<String> getFeaturesPermited(IProgressMonitor monitor) throws Exception {
		String projType = System.getProperty("talend.branding.type");
		// The cache is keyed on the branding-type system property, so a change of that value
		// forces a rebuild even without clearCache.
		boolean projTypeChanged = !StringUtils.equals(projType, projectType);
    	if(featuresPermited == null || projTypeChanged) {
    		synchronized(featuresPermitedLock) {
            	if(featuresPermited == null || projTypeChanged) {
            		try {
            			Collection<IInstallableUnit> allFeatIU = getFeatures(monitor, null);
            			projectType = projType;
            			// The permitted set is the license's features plus installed third-party
            			// features.
            			featuresPermited = allFeatIU.stream().map(iu -> iu.getId()).collect(Collectors.toSet());
            			featuresPermited.addAll(get3rdPartyFeatures(monitor).stream().map(iu -> iu.getId()).collect(Collectors.toSet()));
            		}catch(Exception e) {
            			throw new Exception("Failed to load features from license :  ", e);
            		}
            	}
    		}
    	}
        return featuresPermited;
	}
    
    private String getTopFeature(JSONObject products, String productType)
			throws Exception {
		// Branding selects the license key scheme: top-feature keys for one, branding-plugin keys
		// for the other.
		if(IBrandingService.get().isPoweredbyTalend())	{
			return getTalendTopFeature(products, productType);
		} else {
			return getOEMTopFeature(products, productType);
		}
	}
	
    @Override
	public Collection<String> getTopFeatures(JSONObject products) throws Exception {
		Collection<String> features = new HashSet<>();
		Iterator<Object> keys = products.keys();
		boolean isTalend = IBrandingService.get().isPoweredbyTalend();
		// Single-element arrays give the lambda effectively final holders for the prefix and field
		// name.
		String[] prefix = new String[1];
		String[] featureKey = new String[1];
		if (isTalend) {
			prefix[0] = "top.feature.";
			featureKey[0] = "feature";
		} else {
			prefix[0] = "rcp.branding.plugin.";
			featureKey[0] = "psn";
		}
		// A malformed entry is logged and skipped without stopping the scan of the other keys.
		keys.forEachRemaining(k -> {
			try {
				if (k != null && k.toString().startsWith(prefix[0]) && products.has(k.toString())) {
					JSONObject jsonObject = products.getJSONObject(k.toString());
					if (jsonObject.has(featureKey[0])) {
						String topFeature = jsonObject.getString(featureKey[0]);
						if (!isTalend) {
							topFeature += ".feature";
						}
						features.add(topFeature);
					}
				}
			} catch (Throwable e) {
				log.error(e, e);
			}
		});

		return features;
	}
	
	private String getTalendTopFeature(JSONObject products, String productType)
			throws Exception {
		String topFeatureKey = null;
		String featureKey = null;
		// Example: product type "T" reads products["top.feature.T"]["feature"]; null is returned
		// when either key is missing.
		topFeatureKey = "top.feature." + productType;
		featureKey = "feature";
		String topFeature = null;

		if (products.has(topFeatureKey)) {
			JSONObject topFeatJson = products.getJSONObject(topFeatureKey);
			if (topFeatJson.has(featureKey)) {
				topFeature = topFeatJson.getString(featureKey);
				return topFeature;
			}
		}
		return null;
	}
	
	private String getOEMTopFeature(JSONObject products, String productType)
			throws Exception {
		String topFeatureKey = null;
		String featureKey = null;
		// Example: type "T" reads products["rcp.branding.plugin.T"]["psn"]; a non-blank value "p"
		// becomes "p.feature", and a blank value is returned unchanged.
		topFeatureKey = "rcp.branding.plugin." + productType;
		featureKey = "psn";
		String topFeature = null;
		if (products.has(topFeatureKey)) {
			JSONObject topFeatJson = products.getJSONObject(topFeatureKey);
			if (topFeatJson.has(featureKey)) {
				topFeature = topFeatJson.getString(featureKey);
				if(StringUtils.isNotBlank(topFeature)) {
					topFeature += ".feature";
				}
				return topFeature;
			}
		}
		return null;
	}
	
    private void addRequiredFeatures(IProgressMonitor monitor, Project project, Collection<IInstallableUnit> addedIUs) throws Exception {
    	P2Util.addRequiredFeatures(monitor, project, addedIUs);
    }
    
    public static IEclipsePreferences getPref() {
        // Stored in the configuration area, so the value is shared by every workspace that uses
        // this installation.
        return ConfigurationScope.INSTANCE.getNode("org.talend.studiolite.p2.featmanage");
    }
    
    @Override
    public Set<IStudioLiteP2Service.IInstallableUnitInfo> calAllRequiredFeature(IProgressMonitor monitor, String projectPath, boolean isFilteByLicense) throws Exception{
		// Required features are guessed from the project content at the given path.
		return GuessFeatureUtil.guessRequiredFeatureModel(monitor, projectPath);
    }

    @Override
    public boolean showRequiredFeatureDialog(Set<IStudioLiteP2Service.IInstallableUnitInfo> needToActive, Set<IStudioLiteP2Service.IInstallableUnitInfo> needToInstall) throws Exception {
    	return IStudioLiteP2FeatManageUI.get().showRequiredFeatureDialog(needToActive, needToInstall);
    }
    
    @Override
    public boolean validateInstalledFeaturesFromLicense(IProgressMonitor monitor) throws Exception {
    	// Skipped when the continue-logon argument is present and for headless TUJ tests.
    	if(EclipseCommandLine.getEclipseArgument("-talendContinueLogon")!=null) {
        	// trigger the check only when cmd "-talendContinueLogon" is NOT set
        	return false;
        }
        
    	if(CommonsPlugin.isHeadless() && CommonsPlugin.isTUJTest()) {
    		return false;
    	}
    	
    	if(P2Util.isTalendProduct() && !P2Util.isJunitWorking()) {
    		TalendObject license = Utils.getTalendObject();
            JSONObject products = license.getProperties().getJSONObject("products");
            String defultProjType = products.getString("default.product.type");
            String topFeature = getTopFeature(products, defultProjType);
            topFeature += ".feature.group";
            IEclipsePreferences pref = getPref();
            String savedTopFeature = pref.get("saved.topFeature", null);
            // The default top feature is saved after a successful check, so the check runs again
            // only when the license's default top feature changes, and the config ini is then
            // regenerated.
            if(StringUtils.equals(topFeature, savedTopFeature)) {
            	return false;
            }else {
            	//Should force to regenerate the configurations.ini
            	ConfiguratorHelper.updateConfigIni(license);
            }
            
            Set<IInstallableUnit> builtinFeatIUs = getBuiltinFeatures(monitor).toSet();
            Collection<String> builtinFeatIds = builtinFeatIUs.stream().map(iu1->iu1.getId()).collect(Collectors.toSet());
            
    		// The allowed set is every feature reached from every top feature in the license plus
    		// third-party features, minus built-in ids.
    		Collection<String> featuresFromLicense = new HashSet<String>();
    		Collection<String> topFeatures = getTopFeatures(products);
    		for(String tf : topFeatures) {
    			tf += ".feature.group";
    			Collection<IInstallableUnit> featIUsFromLicense = P2Util.retrieveAllFeatIUs(monitor, IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor), tf);
    			if(featIUsFromLicense!=null) {
    				featIUsFromLicense.forEach(iu1 -> featuresFromLicense.add(iu1.getId()));
    			}
    		}
    		Collection<IInstallableUnit> thirdPartyFeatures = IStudioLiteP2FeatManage.get().get3rdPartyFeatures(monitor);
    		Collection<String> featuresAllowedWithoutBuiltins = new HashSet<>();
    		featuresAllowedWithoutBuiltins.addAll(featuresFromLicense);
    		thirdPartyFeatures.forEach(iu -> featuresAllowedWithoutBuiltins.add(iu.getId()));
    		featuresAllowedWithoutBuiltins.removeAll(builtinFeatIds);
    		
            //cleanup uninstalled features
            Set<IInstallableUnit> installedFeatIUsWithBuiltins = getDefaultProfileFeatures(monitor).toSet();
            Set<IInstallableUnit> installedFeatIUsWithoutBuiltins = new HashSet<>(installedFeatIUsWithBuiltins);
            installedFeatIUsWithoutBuiltins.removeAll(builtinFeatIUs);
            Collection<String> installedFeaturesWithoutBuiltins = installedFeatIUsWithoutBuiltins.stream().map(iu1->iu1.getId()).collect(Collectors.toSet());
            Collection<String> featuresNotAllowed = new HashSet<>(installedFeaturesWithoutBuiltins);
            // An installed, non-built-in feature that is not in the allowed set is disallowed.
            // Example: installed non-built-in {X,Y} with license features {X} gives disallowed
            // {Y}.
            featuresNotAllowed.removeAll(featuresAllowedWithoutBuiltins);
            
            if(featuresNotAllowed.isEmpty()) {
            	// With nothing to clean, the top feature is saved and false is returned, so no
            	// restart is needed.
            	pref.put("saved.topFeature", topFeature);
            	pref.flush();
            	return false;
            }
            

            log.info("Detected unmatched features, top feature: " + topFeature + ", unmatched: " + String.join(", ", featuresNotAllowed));
            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            
            ProfileManager pm = new ProfileManager(p2Core, this, getDefaultProfileId());
            Collection<IInstallableUnit> toBeAdded = new HashSet<IInstallableUnit>();
            Collection<IInstallableUnit> toBeRemoved = new HashSet<IInstallableUnit>();
            Collection<String> featuresAllowedWithBuiltin = new HashSet<>(featuresAllowedWithoutBuiltins);
            featuresAllowedWithBuiltin.addAll(builtinFeatIds);
            // Allowed features are kept only if they are roots: built-in roots in the default
            // profile, license top features, or features the manager shows for the default type.
            Collection<String> latestRootFeatures = new HashSet<>();
            IQueryResult<IInstallableUnit> builtinFeatures = IStudioLiteP2FeatManage.get().getBuiltinFeatures(monitor);
            IProfile defaultProfile = p2Core.getDefaultProfile(monitor);
            builtinFeatures.forEach(iu1 -> {
            	String isRoot  = defaultProfile.getInstallableUnitProperty(iu1, "org.eclipse.equinox.p2.type.root");
 
                if (Boolean.valueOf(isRoot)) {
                	latestRootFeatures.add(iu1.getId());
                }
            });
            topFeatures.forEach(tf1-> latestRootFeatures.add(tf1 + ".feature.group"));

			latestRootFeatures.addAll(IStudioLiteP2FeatManageUI.get().getFeaturesShownInFeatManager(monitor, defultProjType));

            for(IInstallableUnit iu : installedFeatIUsWithBuiltins) {
            	String id = iu.getId();
            	if(featuresNotAllowed.contains(id)) {
            		toBeRemoved.add(iu);
            	}
            	// Installed third-party features are always passed to be kept.
            	if(thirdPartyFeatures.contains(iu)) {
            		toBeAdded.add(iu);
            		continue;
            	}
            	if (!featuresAllowedWithBuiltin.contains(id)) {
            		continue;
            	}
            	// keep allowed features that are root features
            	if( latestRootFeatures.contains(id) ) {
            		toBeAdded.add(iu);
            	}
            }
            log.info("Cleaning unmatched features...");
            Collection<IInstallableUnit> requiredIUs = new HashSet<IInstallableUnit>();
            // The default profile is adapted, the launcher is pointed at it, and other profiles
            // are cleared. Outside script mode, the exit data then asks the restart to clean
            // uninstalled bundles; true signals the caller that cleanup happened.
            pm.adaptFeatures(monitor, p2Core.getDefaultProfile(monitor), requiredIUs, toBeAdded, toBeRemoved);
            switchConfig(monitor, p2Core.getDefaultProfileId(),  "file:org.eclipse.equinox.simpleconfigurator/bundles.info");
            pm.clearProfiles(monitor);
            if(!CommonsPlugin.isScriptCmdlineMode()) {
            	EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendCleanUninstalledBundles" , Boolean.TRUE.toString(), false);
        	}
            pref.put("saved.topFeature", topFeature);
            pref.flush();
            log.info("Clean unmatched features sccessfully.");
            return true;
    	}
    	
    	return false;
    }
    
    @Override
    public Collection<IInstallableUnit> get3rdPartyFeatures(IProgressMonitor monitor) throws Exception {
		Collection<IInstallableUnit> currentInstalledFeatures = new HashSet<IInstallableUnit>();

		IQueryResult<IInstallableUnit> defaultProfileFeaturesQuery = getDefaultProfileFeatures(monitor);
		defaultProfileFeaturesQuery.forEach(iu -> currentInstalledFeatures.add(iu));

		// Ids of the latest feature groups in the cached metadata; an installed feature absent
		// from it is a candidate third-party feature.
		Collection<String> talendFeatures = IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor).query(QueryUtil.createLatestQuery(QueryUtil.createIUGroupQuery()), monitor)
				.toSet().stream().map(iu -> iu.getId()).collect(Collectors.toSet());
		Collection<IInstallableUnit> buildinFeatures = getBuiltinFeatures(monitor).toSet();

		Collection<IInstallableUnit> thirdFeatures = new HashSet<IInstallableUnit>();
		// If the metadata yields no ids, nothing is classed as third-party.
		if (talendFeatures != null && talendFeatures.size() > 0) {
			currentInstalledFeatures.forEach(iu -> {
				String id = iu.getId();
				if (!talendFeatures.contains(id)) {
					// exclude Talend features by id prefix
					if (id == null || !id.startsWith("org.talend.")) {
						thirdFeatures.add(iu);
					}
				}
			});
		}
		if (buildinFeatures != null && buildinFeatures.size() > 0) {
			// Built-in features are removed last, so a feature that is both unknown to the
			// metadata and built-in is not third-party.
			thirdFeatures.removeAll(buildinFeatures);
		}

		return thirdFeatures;
	}
	
}
