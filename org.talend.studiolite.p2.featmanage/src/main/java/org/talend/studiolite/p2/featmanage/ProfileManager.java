/*
 * Decides which p2 profile the studio should run with for a project, and switches to it so that
 * the installed features match the features the project requires. adapt is the entry point. It
 * resolves the project type, takes a short cut to the default profile in headless, non-product or
 * JUnit runs, and asks the user to accept feature differences when switching branches. It then
 * runs adaptRequired and adaptIgnored and merges their 0/1/2 results. adaptIgnored builds or
 * reuses a profile named by profileKey, cloned from the default one, applies additions and
 * removals through adaptFeatures, and points the simpleconfigurator at a cached bundles.info for
 * that profile. clearProfiles reverses this by returning to the default profile and deleting the
 * other profiles and the bundle cache.
 */
package org.talend.studiolite.p2.featmanage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.exception.ResourceNotFoundException;
import org.talend.commons.model.KeyConstants;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.UpdateCheckResult;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.SyncBranchFeatureDialog;
import org.talend.studiolite.p2.featmanage.util.P2FeatManageUtil;
import org.talend.utils.io.FilesUtils;

public class ProfileManager {

    private static final Logger log = Logger.getLogger(ProfileManager.class);

    /**
     * Id of the per-project target profile; it is also the key for the cached bundles.info and the
     * subfolder name of the cached config.ini.
     */
    private String profileKey;

    /**
     * Source of the current and default profiles, the profile registry, the planner, the engine
     * and the agent used below.
     */
    private IStudioLiteP2Core p2;

    /**
     * Supplies the builtin, default-profile, third-party and licensed feature sets, the settings
     * file path, the bundle cache locations and the config switch.
     */
    private IStudioLiteP2FeatManage featManage;

    public ProfileManager(IStudioLiteP2Core p2, IStudioLiteP2FeatManage featManage, String profKey) {
        super();
        this.p2 = p2;
        this.featManage = featManage;
        this.profileKey = profKey;
    }

    /**
     * 
     * @param monitor
     * @return
     *         0 if nothing changed, 1 if a restart is needed, 2 if canceled
     * @throws Exception
     */
    public int adapt(IProgressMonitor monitor, Project proj) throws Exception {
        // resolve the project type
        String type = null;
        // The type comes first from the project's EMF model; a blank value falls back to the
        // product type read from the license.
        org.talend.core.model.properties.Project emfProject = proj.getEmfProject();
        if (emfProject != null) {
            type = emfProject.getType();
        }
        if (StringUtils.isBlank(type)) {
            try {
                KeyConstants.ProjectType pType = ConfiguratorHelper.getProductTypeFromLicense(Utils.getTalendObject());
                type = pType.name();
            } catch (Exception e) {
                // A license failure is swallowed when running headless under TUJ tests or while
                // P2Util.isJunitWorking is true; in every other case it is rethrown.
                if (!CommonsPlugin.isHeadless() || !CommonsPlugin.isTUJTest()) {
                    // do nothing for junit test without license info
                    if (!P2Util.isJunitWorking()) {
                        throw e;
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(type)) {
            // The property is set only when a type was found, so a blank type leaves any earlier
            // value in place.
            System.setProperty("talend.branding.type", type);
        }

        // Headless, non-product and JUnit runs never use per-project profiles. They only make sure
        // the default profile is active: they return 0 if it already is and 1 after switching.
        if (CommonsPlugin.isHeadless() || !P2Util.isTalendProduct() || P2Util.isJunitWorking()) {
            IProfile curProfile = p2.getCurrentProfile(monitor);
            String defaultProfileId = p2.getDefaultProfileId();
            if (StringUtils.equals(defaultProfileId, curProfile.getProfileId())) {
                return 0;
            } else {
                // switch to default profile
                String defaultConfigUrl = "file:org.eclipse.equinox.simpleconfigurator/bundles.info";

                // The config URL names the default simpleconfigurator bundle list relative to the
                // configuration area. adaptIgnored and clearProfiles use the same value.
                featManage.switchConfig(monitor, defaultProfileId, defaultConfigUrl);

                // The switch only takes effect on restart, hence result 1; persisted UI state may
                // be flagged for clearing at the same time.
                addCleanPersistedStateParam();
                return 1;
            }
        }

        // If the user declines the branch sync dialog, the whole adaptation is cancelled with 2
        // before any profile is touched.
        if (!checkSwitchBranchCompatibility(monitor, proj)) {
            return 2;
        }

        int reqResult = 2;
        try {
            reqResult = adaptRequired(monitor, proj);
        } catch (IStudioLiteP2Service.AbsStudioLiteP2Exception e) {
            String errorCode = e.getErrorCode();
            // Only UPDATE_REQUIRED is recovered from. If the user accepts and an update is
            // performed, 1 asks for a restart. If no update was applied, required features are
            // validated a second time, and any error from that second try propagates.
            if ("UPDATE_REQUIRED".equals(errorCode)) {
                boolean doUpdate = onUpdateRequired(monitor, e);
                if (doUpdate) {
                    return 1;
                }
                // update not applied, adapt again
                reqResult = adaptRequired(monitor, proj);
            } else {
                throw e;
            }
        }

        // Results merge as follows: 2 from either step wins, then 1 from either step, else 0. For
        // example, required=0 and ignored=1 gives 1. adaptIgnored is skipped entirely when
        // adaptRequired returned 2.
        if (reqResult == 2) {
            return 2;
        }

        int ignResult = adaptIgnored(monitor, proj);

        if (ignResult == 2) {
            return 2;
        }

        if ((reqResult == 1) || (ignResult == 1)) {
            return 1;
        }
        return 0;
    }

    private boolean checkSwitchBranchCompatibility(IProgressMonitor monitor, Project proj) throws Exception {
        // Returns true without any UI when no workbench is running, or when the system property
        // disables the required-features check.
        if (!PlatformUI.isWorkbenchRunning()) {
            return true;
        }
        if (Boolean.getBoolean("talend.studio.proj.reqFeat.disable")) {
            return true;
        }
        // Project requirements, with dependencies, are resolved against the cached p2 metadata and
        // compared with the current profile's feature groups; builtin features are left out of
        // both sides.
        Collection<IInstallableUnit> projReqFeatsWithDeps = calcWholeRequiredFeatures(monitor, proj,
                IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor));

        Collection<IInstallableUnit> curFeatures = p2.getCurrentProfile(monitor).query(QueryUtil.createIUGroupQuery(), monitor)
                .toSet();
        Collection<IInstallableUnit> builtinFeatures = featManage.getBuiltinFeatures(monitor).toSet();
        P2Util.removeAll(projReqFeatsWithDeps, builtinFeatures, true);
        P2Util.removeAll(curFeatures, builtinFeatures, true);

        // These are two one-sided differences. For example, project {A,B} against profile {B,C}
        // gives only-in-project {A} and only-in-profile {C}.
        Collection<IInstallableUnit> featsOnlyInProject = new HashSet<>(projReqFeatsWithDeps);
        Collection<IInstallableUnit> featsOnlyInProfile = new HashSet<>(curFeatures);
        P2Util.removeAll(featsOnlyInProject, curFeatures, true);
        P2Util.removeAll(featsOnlyInProfile, projReqFeatsWithDeps, true);

        boolean hasFeatsOnlyInProject = !featsOnlyInProject.isEmpty();
        boolean hasFeatsOnlyInProfile = !featsOnlyInProfile.isEmpty();

        Collection<IInstallableUnit> featsAddToProj = new HashSet<>();
        // Profile-only features are later added to the project's required list, limited to those
        // shown in the feature manager; an exception is thrown when none of them is visible.
        if (hasFeatsOnlyInProfile) {
            Collection<IInstallableUnit> visibleFeatures = filterVisibleFeatures(monitor, featsOnlyInProfile);
            if (visibleFeatures == null || visibleFeatures.isEmpty()) {
                throw new Exception("Unable to find the display feature name: " + featsOnlyInProfile);
            }
            featsAddToProj.addAll(visibleFeatures);
        }
        // Project-only features need the user's consent: they are listed in a dialog, and
        // declining returns false.
        if (hasFeatsOnlyInProject) {
            Collection<IInstallableUnit> visibleFeatures = filterVisibleFeatures(monitor, featsOnlyInProject);
            if (visibleFeatures == null || visibleFeatures.isEmpty()) {
                throw new Exception("Unable to find the display feature name: " + featsOnlyInProject);
            }
            // Features missing even from the default profile would have to be downloaded, so they
            // get the to-be-installed marker in the list.
            Collection<IInstallableUnit> installedFeatures = p2.getDefaultProfile(monitor)
                    .query(QueryUtil.createIUGroupQuery(), monitor).toSet();
            Collection<IInstallableUnit> toBeInstalledFeatures = new HashSet<>(visibleFeatures);
            P2Util.removeAll(toBeInstalledFeatures, installedFeatures, true);
            Collection<String> toBeInstalledFeatIds = toBeInstalledFeatures.stream().map(iu -> iu.getId())
                    .collect(Collectors.toSet());

            String seperator = " / ";
            List<String> feats = new LinkedList<>();

            // The category map is keyed by category path joined with the separator. It is inverted
            // to map feature id to category; a feature listed under several categories keeps
            // whichever entry is put last.
            Map<String, List<String>> catMap = IStudioLiteP2FeatManageUI.get().getAllCategoryFeatureMap(seperator);
            // re-org the map to Feature id -> category name
            Map<String, String> idNameMap = new HashMap<>();
            catMap.forEach((k, v) -> v.stream().forEach(id -> {
                if (id != null) {
                    idNameMap.put(id, k);
                }
            }));
            // Each line reads " - <category path> / <name>". The .feature.group suffix is stripped
            // because the category map holds bare ids, so x.feature.group under "A / B" becomes "
            // - A / B / <name>". Features with no category get no prefix.
            visibleFeatures.forEach(iu -> {
                String id = iu.getId();
                if (id.endsWith(".feature.group")) {
                    id = id.substring(0, id.length() - ".feature.group".length());
                }
                String category = idNameMap.get(id);
                if (category == null) {
                    category = "";
                } else {
                    category = category + seperator;
                }
                String name = iu.getProperty(IInstallableUnit.PROP_NAME);
                if (toBeInstalledFeatIds.contains(iu.getId())) {
                    name = name + " (" + Messages.getString("SyncBranchFeatureDialog.toBeInstalled") + ")";
                }

                feats.add(" - " + category + name);
            });
            // Sorting the whole strings orders the list by category path, then by name.
            Collections.sort(feats);

            // Update sites are reloaded only when something must be downloaded. A failure is
            // logged and passed to the dialog as a flag instead of aborting.
            AtomicBoolean canConnectUpdateSite = new AtomicBoolean(true);
            if (!toBeInstalledFeatures.isEmpty()) {
                try {
                    p2.reloadP2Sites(monitor);
                } catch (Throwable e) {
                    canConnectUpdateSite.set(false);
                    log.error(e.getMessage(), e);
                }
            }

            AtomicBoolean isAccept = new AtomicBoolean(false);
            // The dialog must run on the UI thread. syncExec blocks until it closes, and a return
            // code of 0 counts as acceptance.
            Display.getDefault().syncExec(() -> {
                SyncBranchFeatureDialog dialog = new SyncBranchFeatureDialog(proj, feats, canConnectUpdateSite.get());
                int open = dialog.open();
                isAccept.set(open == 0);
            });
            if (!isAccept.get()) {
                return false;
            }
        }

        // Reached only when no project-only features exist or the user accepted. The visible
        // profile-only features are appended to the project's saved required-features model.
        if (!featsAddToProj.isEmpty()) {
            Set<InstallableUnitInfo> feats = new HashSet<InstallableUnitInfo>();
            featsAddToProj.forEach(iu -> {
                InstallableUnitInfo iui = new InstallableUnitInfo();
                iui.setId(iu.getId());
                feats.add(iui);
            });
            // run() may only throw LoginException or PersistenceException, so any other failure is
            // kept in this array and rethrown once the work unit returns.
            Exception[] ex = new Exception[1];
            IProxyRepositoryFactory factory = IProxyRepositoryService.get().getProxyRepositoryFactory();
            factory.executeRepositoryWorkUnit(new RepositoryWorkUnit<Void>(proj, "Sync requiredFeatures.json") {

                @Override
                protected void run() throws LoginException, PersistenceException {
                    try {
                        String settingsFilePath = featManage.getSettingsFilePath();
                        RequiredFeaturesModel mainModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                                settingsFilePath);
                        // With no saved model, a guessed model is tried; an empty model is used if
                        // guessing throws or returns null.
                        if (mainModel == null) {
                            try {
                                mainModel = P2FeatManageUtil.guessAllRequiredFeaturesModel(monitor, proj);
                            } catch (Throwable e) {
                                ExceptionHandler.process(e);
                            }
                            if (mainModel == null) {
                                mainModel = RequiredFeaturesModel.create();
                            }
                        }
                        // New entries carry only the feature id and are appended to the model's
                        // existing list.
                        List<InstallableUnitInfo> requiredFeats = mainModel.getRequiredInstallableUnits();
                        requiredFeats.addAll(feats);
                        mainModel.setRequiredInstallableUnits(requiredFeats);
                        mainModel.save(monitor, proj, settingsFilePath);
                    } catch (Exception e) {
                        ex[0] = e;
                    }
                }
            });
            if (ex[0] != null) {
                throw ex[0];
            }
        }
        return true;
    }

    /**
     * Keeps the features whose id is in the feature manager's shown list. The result is a new set,
     * empty when nothing matches.
     */
    private Collection<IInstallableUnit> filterVisibleFeatures(IProgressMonitor monitor, Collection<IInstallableUnit> feats)
            throws Exception {
        Collection<String> shownFeatures = IStudioLiteP2FeatManageUI.get().getFeaturesShownInFeatManager(monitor);
        return feats.stream().filter(feat -> shownFeatures.contains(feat.getId())).collect(Collectors.toSet());
    }

    /**
     * Prefers the maintenance-branch hook when it reports an update, otherwise uses the
     * main-branch hook. The chosen hook's patch.name is shown in a confirm dialog.
     */
    private boolean onUpdateRequired(IProgressMonitor monitor, IStudioLiteP2Service.AbsStudioLiteP2Exception ex)
            throws Exception {
        AtomicBoolean doUpdate = new AtomicBoolean(false);
        IMultipleCheckUpdateHook checkUpdateForAllBranches = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor,
                true);
        Map<String, InternalCheckUpdateHook> hooks = checkUpdateForAllBranches.getHooks();
        InternalCheckUpdateHook maintenanceUpdate = hooks.get("maintenance");
        InternalCheckUpdateHook choosenUpdate = null;
        if (maintenanceUpdate != null && maintenanceUpdate.hasUpdate()) {
            choosenUpdate = maintenanceUpdate;
        }
        if (choosenUpdate == null) {
            choosenUpdate = hooks.get("main");
        }
        String patchName = choosenUpdate.getPatchProperties(monitor).getProperty("patch.name");

        // The confirmation runs on the UI thread, and its answer comes back through the
        // AtomicBoolean.
        Display.getDefault().syncExec(() -> {
            boolean ok = MessageDialog.openConfirm(DisplayUtils.getDefaultShell(),
                    Messages.getString("ProfileManager.updateRequired.title"),
                    Messages.getString("ProfileManager.updateRequired.desc", patchName.toString()));
            doUpdate.set(ok);
        });
        // Declining rethrows the original exception. Accepting performs the update only if the
        // chosen hook has one, and the returned boolean tells adapt whether a restart is needed.
        if (!doUpdate.get()) {
            throw ex;
        }

        IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
        if (choosenUpdate != null && choosenUpdate.hasUpdate()) {
            return p2Service.performUpdate(monitor, choosenUpdate);
        }
        return false;
    }

    private int adaptIgnored(IProgressMonitor monitor, Project proj) throws Exception {
        // Master bundles.info that is copied into the cache when the target profile is first
        // created.
        final File origBundlesInfoFile = featManage.getOriginalBundlesInfoFile();

        // Get Required features for project
        Collection<IInstallableUnit> projReqFeatsWithDeps = calcWholeRequiredFeatures(monitor, proj,
                p2.getDefaultProfile(monitor));
        Collection<IInstallableUnit> builtinFeatures = featManage.getBuiltinFeatures(monitor).toSet();
        // Builtin features are removed so that only optional features decide compatibility and the
        // diff below.
        P2Util.removeAll(projReqFeatsWithDeps, builtinFeatures, true);

        File tarBundlesInfoFile = featManage.getCachedBundlesInfoFile(profileKey);
        // A missing cached bundles.info makes any registered profile with this key unusable, so
        // that profile is removed and recreated below.
        boolean hasTarBundlesInfoFile = tarBundlesInfoFile.exists();

        // If the current profile is already matched, skip all
        if (isCompatibleWithProfile(monitor, p2.getCurrentProfile(monitor), projReqFeatsWithDeps)) {
            return 0;
        }

        // check if it fits with default profile
        if (isCompatibleWithProfile(monitor, p2.getDefaultProfile(monitor), projReqFeatsWithDeps)) {
            String defaultConfigUrl = "file:org.eclipse.equinox.simpleconfigurator/bundles.info";
            featManage.switchConfig(monitor, p2.getDefaultProfileId(), defaultConfigUrl);

            addCleanPersistedStateParam();
            return 1;
        }

        if (!hasTarBundlesInfoFile) {
            p2.getProfileRegistry(monitor).removeProfile(profileKey);
        }

        IProfile tarProfile = p2.getProfileRegistry(monitor).getProfile(profileKey);

        // create
        if (tarProfile == null) {
            // The target starts as a clone of the default profile, with a copy of the master
            // bundles.info in the cache.
            tarProfile = featManage.cloneProfile(monitor, p2.getDefaultProfileId(), profileKey);

            Files.copy(origBundlesInfoFile.toPath(), tarBundlesInfoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // copy config.ini to bundles cache folder
            File configFile = new File(Utils.getConfigurationFolder(), "config.ini");
            // config.ini is copied next to the cached bundles.info and rewritten so that it names
            // the target profile and its bundle list. Properties.store escapes values and writes a
            // comment header, so the copy does not keep the original formatting.
            File cacheConfigFile = new File(featManage.getCachedBundlesFolder(), profileKey + "/config.ini");
            Files.copy(configFile.toPath(), cacheConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // adapt profile value for new cache config file
            Properties prop = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(cacheConfigFile.toPath())) {
                prop.load(reader);
            }
            prop.setProperty("eclipse.p2.profile", profileKey);
            prop.setProperty("org.eclipse.equinox.simpleconfigurator.configUrl", tarBundlesInfoFile.toURI().toString());
            try (BufferedWriter writer = Files.newBufferedWriter(cacheConfigFile.toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                prop.store(writer, "temp");
            }
        }

        // Both sides of the diff work by id. Removals consider only non-builtin installed
        // features, while installations skip anything already installed, builtin included. For
        // example, installed {core, X, Y} with builtin {core} and required {X, Z} gives remove {Y}
        // and install {Z}.
        Collection<IInstallableUnit> curTarFeatures = featManage.getCurrentFeaturesOfTargetProfile(monitor, tarProfile).toSet();
        Collection<String> allInstalledFeatIds = curTarFeatures.stream().map(iu -> iu.getId()).collect(Collectors.toSet());
        P2Util.removeAll(curTarFeatures, builtinFeatures, true);
        Collection<String> installedExtraFeatIds = curTarFeatures.stream().map(iu -> iu.getId()).collect(Collectors.toSet());
        Collection<String> requiredFeatIds = projReqFeatsWithDeps.stream().map(u -> u.getId()).collect(Collectors.toSet());

        Collection<String> toBeRemovedFeatIds = new HashSet<>(installedExtraFeatIds);
        toBeRemovedFeatIds.removeAll(requiredFeatIds);
        Collection<String> toBeInstalledFeatIds = new HashSet<>(requiredFeatIds);
        toBeInstalledFeatIds.removeAll(allInstalledFeatIds);

        if (!toBeRemovedFeatIds.isEmpty() || !toBeInstalledFeatIds.isEmpty()) {
            Collection<IInstallableUnit> toBeRemoved = new HashSet<>();
            // Ids are mapped back to the target profile's IUs, and the loop stops once every id
            // has been matched.
            for (IInstallableUnit iu : curTarFeatures) {
                if (toBeRemovedFeatIds.isEmpty()) {
                    break;
                }
                String id = iu.getId();
                if (toBeRemovedFeatIds.contains(id)) {
                    toBeRemoved.add(iu);
                    toBeRemovedFeatIds.remove(id);
                }
            }

            Collection<IInstallableUnit> toBeAdded = new HashSet<>();
            // Additions are taken from the default profile's features, because adaptFeatures
            // resolves against the default installation only.
            Set<IInstallableUnit> defaultProfileFeatures = featManage.getDefaultProfileFeatures(monitor).toSet();
            for (IInstallableUnit iu : defaultProfileFeatures) {
                if (toBeInstalledFeatIds.isEmpty()) {
                    break;
                }
                String id = iu.getId();
                if (toBeInstalledFeatIds.contains(id)) {
                    toBeAdded.add(iu);
                    toBeInstalledFeatIds.remove(id);
                }
            }
            // Ids absent from the default profile are reported through ExceptionHandler but do not
            // stop the adaptation.
            if (!toBeInstalledFeatIds.isEmpty()) {
                ExceptionHandler.process(
                        new Exception(Messages.getString("ProfileManager.ex.cantInstFeat", toBeInstalledFeatIds.toString())));
            }

            Collection<IInstallableUnit> reqFeats = new HashSet<>();
            // reqFeats comes back holding the requested removals that the plan does not remove.
            boolean updated = adaptFeatures(monitor, tarProfile, reqFeats, toBeAdded, toBeRemoved);

            // Features the plan keeps stay installed, so they are merged through a HashSet with
            // the model's existing entries and saved as project requirements.
            if (reqFeats != null && !reqFeats.isEmpty()) {
                RequiredFeaturesModel mainModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                        featManage.getSettingsFilePath());
                if (mainModel == null) {
                    mainModel = RequiredFeaturesModel.create();
                }
                List<InstallableUnitInfo> reqFeatInfos = mainModel.getRequiredInstallableUnits();
                if (reqFeatInfos == null) {
                    reqFeatInfos = Collections.EMPTY_LIST;
                }

                Collection<InstallableUnitInfo> addtionalReqs = P2Util.convertIU(reqFeats);
                Collection<InstallableUnitInfo> allReqs = new HashSet<>(reqFeatInfos);
                allReqs.addAll(addtionalReqs);

                mainModel.setRequiredInstallableUnits(new ArrayList<>(allReqs));

                mainModel.save(monitor, proj, featManage.getSettingsFilePath());
            }
            // A plan with no effect on a profile that is already current needs no restart. Every
            // other case falls through to the switch, including the case where there was nothing
            // to diff.
            if (!updated) {
                // nothing changed and the target profile is already in use
                String tarProfileId = tarProfile.getProfileId();
                String curProfileId = p2.getCurrentProfile(monitor).getProfileId();
                if (StringUtils.equals(tarProfileId, curProfileId)) {
                    return 0;
                }
            }
        }

        // The target profile is activated with its cached bundles.info as the simpleconfigurator
        // list, effective after restart.
        String newConfigUrl = tarBundlesInfoFile.toURI().toString();
        featManage.switchConfig(monitor, tarProfile.getProfileId(), newConfigUrl);

        addCleanPersistedStateParam();
        return 1;
    }

    /**
     * Resolves the feature IUs, dependencies included, that the project needs, looked up in the
     * given queryable; callers pass either the default profile or cached metadata.
     */
    private Collection<IInstallableUnit> calcWholeRequiredFeatures(IProgressMonitor monitor, Project proj,
            IQueryable<IInstallableUnit> queryable)
            throws Exception {
        // load model
        List<RequiredFeaturesModel> reqFeatModels = P2FeatManageUtil.loadAllRequiredFeaturesModels(monitor, proj,
                featManage.getSettingsFilePath());

        boolean useAllAllowedFeatures = false;
        Collection<String> requiredFeatures = new HashSet<>();
        // All default-profile features are used when the check is disabled or when every loaded
        // model is disabled. With no models at all, only third-party features remain.
        if (Boolean.getBoolean("talend.studio.proj.reqFeat.disable")) {
            useAllAllowedFeatures = true;
        } else if (reqFeatModels != null && !reqFeatModels.isEmpty()) {
            // filter by disable flag
            reqFeatModels = reqFeatModels.stream().filter(m -> !(Boolean.valueOf(m.getDisable()))).collect(Collectors.toList());
            if (reqFeatModels == null || reqFeatModels.isEmpty()) {
                // use all allowed features when every model is disabled
                useAllAllowedFeatures = true;
            } else {
                // retrive all installable units
                List<? extends InstallableUnitInfo> requiredInstallableUnits = P2FeatManageUtil
                        .retrieveAllFeatInfos(reqFeatModels);
                for (InstallableUnitInfo info : requiredInstallableUnits) {
                    requiredFeatures.add(info.getId());
                }
            }
        }
        if (useAllAllowedFeatures) {
            IQueryResult<IInstallableUnit> defaultProfileFeaturesQuery = featManage.getDefaultProfileFeatures(monitor);
            defaultProfileFeaturesQuery.forEach(iu -> requiredFeatures.add(iu.getId()));
        }

        // add 3rd party feature
        requiredFeatures
                .addAll(featManage.get3rdPartyFeatures(monitor).stream().map(iu -> iu.getId()).collect(Collectors.toSet()));

        // get the whole dependencies
        Collection<IInstallableUnit> projReqFeatsWithDeps = new HashSet<>();

        // keep only the features permitted by the license
        Collection<String> filterFeaturesByLicense = featManage.getFeaturesPermited(monitor);
        // Third-party features are added before this filter, so they must also be permitted by the
        // license to survive it.
        requiredFeatures.retainAll(filterFeaturesByLicense);

        // Each remaining id is expanded with P2Util.retrieveAllFeatIUs. Ids that cannot be found
        // are logged at info level and skipped, so the result can cover fewer ids than requested.
        for (String id : requiredFeatures) {
            try {
                Collection<IInstallableUnit> allFeatIUs = P2Util.retrieveAllFeatIUs(monitor, queryable, id);
                projReqFeatsWithDeps.addAll(allFeatIUs);
            } catch (ResourceNotFoundException e) {
                // feature not found, ignore it
                log.info(e);
            }
        }
        return projReqFeatsWithDeps;
    }

    /**
     * Flags the next launch to clear persisted workbench state. This happens only when
     * talend.studio.switchProject.clearPersistedState is true and the studio is not in headless
     * script command-line mode. The flag is set both as a system property and as a relaunch
     * command argument.
     */
    private void addCleanPersistedStateParam() {
        if (!Boolean.getBoolean("talend.studio.switchProject.clearPersistedState")) {
            return;
        }
        if (CommonsPlugin.isHeadless()) {
            if (CommonsPlugin.isScriptCmdlineMode()) {
                return;
            }
        }
        System.setProperty("clearPersistedState", Boolean.TRUE.toString());
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talend.clearPersistedState",
                Boolean.TRUE.toString(), false);
    }

    private int adaptRequired(IProgressMonitor monitor, Project proj) throws Exception {
        int result = 0;
        // Returns 0 without any checks when the required-features check is disabled or the studio
        // runs in dev mode.
        if (Boolean.getBoolean("talend.studio.proj.reqFeat.disable") || CommonsPlugin.isDevMode()) {
            return result;
        }
        IStudioLiteP2Service.ValidateRequiredFeaturesHook hook = featManage.validateRequiredFeatures(monitor, proj);
        // When required features are missing, a non-blank update-check message blocks installation
        // by throwing. Otherwise the features are installed and installRequiredFeatures's result
        // is returned.
        if (hook != null && hook.isMissingRequiredFeatures()) {
            String message = UpdateCheckResult.evaluate(IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true))
                    .getMessage();
            if (StringUtils.isNotBlank(message)) {
                throw new Exception(message);
            } else {
                result = featManage.installRequiredFeatures(monitor, hook, proj);
            }
        } else {
            // When nothing is missing and the project has no saved model, either the
            // potential-features wizard is shown or an empty model is saved in a repository work
            // unit. Errors in this branch are only logged, and the method still returns 0.
            try {
                RequiredFeaturesModel reqFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj,
                        featManage.getSettingsFilePath());
                if (reqFeatModel == null) {
                    IStudioLiteP2Service.ValidatePotentialFeaturesHook potentialFeatHook = featManage
                            .validatePotentialFeatures(monitor, proj);
                    // check if we have potential features
                    if (potentialFeatHook != null && potentialFeatHook.hasPotentialFeatures()) {
                        featManage.showUpdateProjectRequiredFeaturesWizard(monitor, potentialFeatHook, proj);
                    } else {
                        Exception[] ex = new Exception[1];
                        IProxyRepositoryFactory factory = IProxyRepositoryService.get().getProxyRepositoryFactory();
                        factory.executeRepositoryWorkUnit(new RepositoryWorkUnit<Void>(proj, "Create requiredFeatures.json") {

                            @Override
                            protected void run() throws LoginException, PersistenceException {
                                // if no model, create it
                                try {
                                    RequiredFeaturesModel model = RequiredFeaturesModel.create();
                                    model.save(monitor, proj, featManage.getSettingsFilePath());
                                } catch (Exception e) {
                                    ex[0] = e;
                                }
                            }
                        });

                        if (ex[0] != null) {
                            throw ex[0];
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        return result;
    }

    /**
     * True when the profile's non-builtin feature group ids equal the required ids exactly, or
     * when the check is disabled. For example, installed {X, Y} against required {X} is not
     * compatible, because Y is extra.
     */
    private boolean isCompatibleWithProfile(IProgressMonitor monitor, IProfile profile,
            Collection<IInstallableUnit> projReqFeatsWithDeps) throws Exception {
        if (Boolean.getBoolean("talend.studio.proj.reqFeat.disable")) {
            return true;
        }
        Collection<IInstallableUnit> builtinFeatures = featManage.getBuiltinFeatures(monitor).toSet();
        Collection<IInstallableUnit> curFeatures = profile.query(QueryUtil.createIUGroupQuery(), monitor).toSet();
        P2Util.removeAll(curFeatures, builtinFeatures, true);
        Collection<String> installedFeatIds = curFeatures.stream().map(iu -> iu.getId()).collect(Collectors.toSet());
        Collection<String> requiredFeatIds = projReqFeatsWithDeps.stream().map(u -> u.getId()).collect(Collectors.toSet());

        Collection<String> copyInstalledFeats = new HashSet<>(installedFeatIds);
        Collection<String> copyRequiredFeats = new HashSet<>(requiredFeatIds);
        copyInstalledFeats.removeAll(requiredFeatIds);
        copyRequiredFeats.removeAll(installedFeatIds);
        if (copyInstalledFeats.isEmpty() && copyRequiredFeats.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Plans a change on tarProfile that adds toBeAdd and removes toBeRemoved plus every root unit
     * that is not a category, group, product or patch. Returns false without executing when the
     * plan removes none of toBeRemoved and adds nothing. On return, requiredFeats also holds each
     * toBeRemoved unit the plan leaves in place. For example, with requiredFeats empty and
     * toBeRemoved {A, B}, a plan removing only A leaves {B}; size 1 differs from 2, so the plan
     * runs.
     */
    public boolean adaptFeatures(IProgressMonitor monitor, IProfile tarProfile, Collection<IInstallableUnit> requiredFeats,
            Collection<IInstallableUnit> toBeAdd, Collection<IInstallableUnit> toBeRemoved) throws Exception {
        Collection<IInstallableUnit> allToBeRemoved = new HashSet<>(toBeRemoved);

        IQueryResult<IInstallableUnit> allIUs = tarProfile.query(QueryUtil.createIUAnyQuery(), monitor);
        allIUs.forEach(iu -> {
            if (Boolean.valueOf(tarProfile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root"))) {
                if (QueryUtil.isCategory(iu) || QueryUtil.isGroup(iu) || QueryUtil.isProduct(iu) || QueryUtil.isPatch(iu)) {
                    return;
                }

                // remove the other root units
                allToBeRemoved.add(iu);
            }
        });

        // Drops the cached base bundles.info timestamp for this profile before the profile is
        // changed.
        IStudioLiteP2FeatManage.get().deleteCachedBaseBundlesInfoTimestampFile(tarProfile.getProfileId());

        IPlanner planner = p2.getPlanner();
        IProfileChangeRequest changeRequest = planner.createChangeRequest(tarProfile);
        changeRequest.addAll(toBeAdd);
        changeRequest.removeAll(allToBeRemoved);

        // Empty repository lists keep the planner from consulting any site. Only the default
        // profile's installed units are offered as extra candidates, so every addition must
        // already exist there.
        ProvisioningContext context = new ProvisioningContext(p2.getP2Agent());
        // do not add any repo
        context.setMetadataRepositories(new URI[0]);
        context.setArtifactRepositories(new URI[0]);
        // use default profile installation as base
        context.setExtraInstallableUnits(
                new ArrayList<>(p2.getDefaultProfile(monitor).query(QueryUtil.createIUAnyQuery(), monitor).toSet()));

        IProvisioningPlan provisioningPlan = planner.getProvisioningPlan(changeRequest, context, monitor);
        IStatus status = provisioningPlan.getStatus();

        // A cancelled plan becomes OperationCanceledException; an error status becomes an
        // exception carrying the status details.
        if (status.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }
        if (status.getSeverity() == IStatus.ERROR) {
            throw new Exception(P2Util.getDetails(status));
        }
        requiredFeats.addAll(toBeRemoved);

        IQueryResult<IInstallableUnit> query = provisioningPlan.getRemovals().query(QueryUtil.createIUAnyQuery(), monitor);
        Iterator<IInstallableUnit> iterator = query.iterator();
        // The loop stops early once every requested removal is accounted for.
        while (iterator.hasNext() && !requiredFeats.isEmpty()) {
            IInstallableUnit next = iterator.next();
            requiredFeats.remove(next);
        }
        // nothing removed and nothing added by the plan
        if (requiredFeats.size() == toBeRemoved.size()
                && provisioningPlan.getAdditions().query(QueryUtil.createIUAnyQuery(), monitor).isEmpty()) {
            return false;
        }

        // The trust-check phase is excluded from the default phase set, so executing the plan does
        // not run it.
        IPhaseSet talendPhaseSet = PhaseSetFactory
                .createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST });
        IStatus result = PlanExecutionHelper.executePlan(provisioningPlan, p2.getEngine(), talendPhaseSet, context, monitor);
        if (result.getSeverity() == IStatus.ERROR) {
            throw new Exception(P2Util.getDetails(result), result.getException());
        }
        // A cancel status from execution is turned into an exception only when the monitor itself
        // was not cancelled.
        if (monitor != null && !monitor.isCanceled() && result.getSeverity() == IStatus.CANCEL) {
            throw new Exception(result.getMessage() + ". " + P2Util.getDetails(result), result.getException());
        }
        return true;
    }

    /**
     * clean the profile installation
     *
     * @throws Exception
     */
    public void clearProfiles(IProgressMonitor monitor) throws Exception {
        // switch to default profile
        String defaultConfigUrl = "file:org.eclipse.equinox.simpleconfigurator/bundles.info";
        // Reactivates the profile with id "profile" and the default bundle list before any profile
        // is deleted.
        featManage.switchConfig(monitor, "profile", defaultConfigUrl);

        // clean up
        IProfileRegistry profReg = p2.getProfileRegistry(monitor);
        // Removes every registered profile except "profile" and the JRE installation profile. A
        // failure on one profile is handled, and the loop continues with the rest.
        for (IProfile prof : profReg.getProfiles()) {
            try {
                String profileId = prof.getProfileId();
                if ("profile".equals(profileId)) {
                    continue;
                }
                if ("studio__jre__installation__profile__".equals(profileId)) {
                    continue;
                }
                profReg.removeProfile(profileId);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }

        // The cached bundles folder, which holds each per-key bundles.info and config.ini, is
        // deleted last.
        FilesUtils.deleteFolder(featManage.getCachedBundlesFolder(), false);
    }
}
