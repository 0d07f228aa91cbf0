/*
 * Implements the Studio's p2 service facade: startup preparation, update checking and applying,
 * license gating, and per-project feature management. Most of the work is delegated to the
 * IStudioLiteP2Core, IStudioLiteP2FeatManage, IStudioLiteP2FeatManageUI and IStudioLiteP2Update
 * singletons. preload must run first at startup: it sets network timeouts, checks Java
 * compatibility and the license, prepares the p2 core, repairs profiles, may continue a pending
 * update, and then schedules a background job that preloads the other services; a true result
 * tells the caller to restart. Update intent crosses restarts through exit-data command arguments
 * and preferences, and within one run through the canUpdate and forbidUpdate fields. Several paths
 * end the process with System.exit instead of returning.
 */
package org.talend.studiolite.p2.api;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.model.TalendObject;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.ui.runtime.exception.ExceptionMessageDialog;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.commons.utils.system.EnvironmentUtils;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.model.general.Project;
import org.talend.core.model.update.IStudioUpdateConfig;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.ui.branding.IBrandingService;
import org.talend.license.gui.ui.v2.LoginLicenseDialogV2;
import org.talend.license.gui.util.ConfigurationUtil;
import org.talend.repository.ProjectManager;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.studiolite.p2.api.fix.FeatureRestrictIssueFix;
import org.talend.studiolite.p2.api.fix.Java17RequirementDialog;
import org.talend.studiolite.p2.api.fix.UpgradeFixes;
import org.talend.studiolite.p2.api.i18n.Messages;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.api.restart.RestartSupport;

/**
 * Keeps per-run update state in canUpdate and forbidUpdate, which preload sets and
 * isContinueUpdate reads, so their values depend on preload having run first.
 */
public class StudioLiteP2Service implements IStudioLiteP2Service {

    private static final Logger log = Logger.getLogger(StudioLiteP2Service.class);

    /**
     * Only written by setProfileKey and read by getProfileKey; no other method of this class uses
     * it.
     */
    private String profileKey;

    /**
     * Preference node that holds the "cleanUnusedBundles" flag; it is loaded lazily by getPref and
     * must be read through that method, never directly.
     */
    private IEclipsePreferences pref;

    /**
     * Monitor used only by getPref so that two threads racing on the first access load the
     * preferences once.
     */
    private final Object prefLock = new Object();

    /**
     * Set from the -talendContinueUpdate argument, forced to true when the target platform is
     * being upgraded on Java 17 or later, or when a continuation is stored in preferences; it is
     * one of the conditions isContinueUpdate accepts.
     */
    private boolean canUpdate = false;

    /**
     * Once true it makes isContinueUpdate return false for the rest of the run, whatever canUpdate
     * or the system properties say; it is set when the Java check fails or the TMC upgrade fix
     * does not succeed.
     */
    private boolean forbidUpdate = false;

    /**
     * Builds the profile id from the technical name, adding a branch suffix for remote projects,
     * and uses "_" for every character outside [A-Za-z0-9_] in that suffix. A remote project with
     * no known branch gets "_R_NA".
     */
    @Override
    public String getProfileIdForProject(String projTechnicalName, boolean isRemoteProject) {
        StringBuilder idBuilder = new StringBuilder();
        String simpleProfileId = projTechnicalName;
        // The comparison ignores case, so "PROFILE" becomes "PROFILE_S" as well; closingStudioGUI
        // switches back to the id "profile" itself.
        if ("profile".equalsIgnoreCase(projTechnicalName)) {
            // avoid clashing with the default "profile" id
            simpleProfileId = simpleProfileId + "_S";
        }
        idBuilder.append(simpleProfileId);
        if (isRemoteProject) {
            idBuilder.append("_R_");
            String branch = ProjectManager.getInstance().getMainProjectBranch(projTechnicalName);
            if (StringUtils.isBlank(branch)) {
                branch = "NA";
            }
            // Prefixes are shortened to "B_" and "T_" before the length check, so they count
            // toward the 20 characters.
            if (branch.startsWith("branches/")) {
                branch = "B_" + branch.substring("branches/".length());
            } else if (branch.startsWith("tags/")) {
                branch = "T_" + branch.substring("tags/".length());
            }
            int branchLength = branch.length();
            // Long names are shrunk to 19 characters: 7 from the start, 5 around the middle and
            // the last 5. Example: "branches/feature-very-long-name-xyz" becomes
            // "B_feature-very-long-name-xyz" (28 chars); midIndex = 28/2-3 = 11, giving "B_featu"
            // + "_" + "ery-l" + "_" + "e-xyz", and after the replacement on the next step
            // "B_featu_ery_l_e_xyz".
            if (20 < branchLength) {
                int midIndex = branchLength / 2 - 3;
                branch = branch.substring(0, 7) + "_" + branch.substring(midIndex, midIndex + 5) + "_"
                        + branch.substring(branchLength - 5, branchLength);
            }
            idBuilder.append(branch.replaceAll("\\W", "_"));
        }
        return idBuilder.toString();
    }

    @Override
    public void onProjectDeletion(IProgressMonitor monitor, IProject deletedProj) throws Exception {
        IStudioLiteP2FeatManage.get().onProjectDeletion(monitor, deletedProj);
    }

    @Override
    public void setProfileKey(String profKey) throws Exception {
        this.profileKey = profKey;
    }

    @Override
    public String getProfileKey() throws Exception {
        return this.profileKey;
    }

    @Override
    public boolean preload(IProgressMonitor monitor) throws Exception {
        // The timeouts must be in place before any p2 call below opens a connection.
        setCheckP2UpdateTimeout();
        checkUpdateCompatibility();
        // ensure it is able to run studio, before run p2
        boolean restart = validateLicense(monitor);
        if (restart) {
            return restart;
        }

        // by default, updates don't force the Studio to shut down
        String prop = System.getProperty("talend.studio.p2.upgrade.forceShutdown");
        if (prop == null) {
            System.setProperty("talend.studio.p2.upgrade.forceShutdown", "false");
        }

        boolean isCmd = CommonsPlugin.isHeadless();
        if (isCmd) {
            // In headless mode an absent update property is set to an empty string; a value passed
            // by the caller is left as it is.
            String customUpdateUri = System.getProperty("talend.studio.p2.update", null);
            if (customUpdateUri == null) {
                System.setProperty("talend.studio.p2.update", "");
            }
        }
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        // init
        p2.preload(monitor);
        if (isCmd) {
            // It will fix the cmd profile, since last time in cmd profile, and may not installed/activated the default
            // feats/bundles.
            IProfile curProfile = p2.getCurrentProfile(monitor);
            String defaultProfileId = p2.getDefaultProfileId();
            // When the command line runs on a profile other than the default one, the default
            // configuration is switched in and a restart is requested, so the next start uses the
            // default profile.
            if (!StringUtils.equals(defaultProfileId, curProfile.getProfileId())) {
                IStudioLiteP2FeatManage featManage = IStudioLiteP2FeatManage.get();
                featManage.preload(monitor);
                // force to fix
                featManage.switchConfig(monitor, defaultProfileId, "file:org.eclipse.equinox.simpleconfigurator/bundles.info");
                return true;
            }
        }
        // Runs only after the license and profile checks; a successful repair asks for a restart
        // before any update work.
        boolean hasFix = fixP2Issues(monitor);
        if (hasFix) {
            return true;
        }

        UpgradeFixes upgradeFixes = new UpgradeFixes();
        boolean fixSucceed = upgradeFixes.fixFailureOfUpgradeUsingTmc(this);
        // A failed fix blocks any update later in this run, because isContinueUpdate checks
        // forbidUpdate first.
        if (!fixSucceed) {
            forbidUpdate = true;
        }
        upgradeFixes.cleanUpM2Artifacts();

        try {
            // continue to check updates
            if (isContinueUpdate()) {
                boolean needRestart = false;
                boolean succeed = false;
                // One-element array so the lambda passed to syncExec can read the exception caught
                // in the block below.
                Throwable[] ex = new Throwable[1];
                try {
                    needRestart = continueUpdate(monitor, p2);
                    succeed = true;
                } catch (Throwable e) {
                    log.error("Update failed.", e);
                    ex[0] = e;
                }
                // A failed continued update is not recoverable here: the failure is reported in
                // the log or in a dialog, and the process exits with status 1.
                if (!succeed) {
                    if (CommonsPlugin.isHeadless()) {
                        String info = null;
                        boolean isCI = CommonsPlugin.isScriptCmdlineMode();
                        if (isCI) {
                            info = Messages.getString("StudioLiteP2Service.update.failed.msg.ci");
                        } else {
                            info = Messages.getString("StudioLiteP2Service.update.failed.msg.cmd");
                        }
                        log.error(info);
                        if (isCI) {
                            // Printed to standard output only in script command-line mode, after
                            // the error is logged.
                            System.out.println("CI_MSG:EXIT");
                        }
                    } else {
                        Display.getDefault().syncExec(() -> ExceptionMessageDialog.openError(DisplayUtils.getDefaultShell(),
                            Messages.getString("StudioLiteP2Service.update.failed.title"),
                            Messages.getString("StudioLiteP2Service.update.failed.msg.studio"), ex[0]));
                    }
                    System.exit(1);
                }
                if (needRestart) {
                    // that should restart now
                    return true;
                }
            }
        } catch (Throwable e) {// it should be ignored upgrade
            log.error(e, e);
        }

        // The command-line argument is turned into the "clearPersistedState" system property only
        // when it parses as true.
        if (Boolean.parseBoolean(EclipseCommandLine.getEclipseArgument("-talend.clearPersistedState"))) {
            System.setProperty("clearPersistedState", Boolean.TRUE.toString());
        }

        // Each preload step has its own try block, so a failure in one is logged and the later
        // steps still run; the job reports OK in all cases.
        Job preLoadAllJob = new Job(Messages.getString("StudioLiteP2Service.progress.preload")) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Runs first so that bundles flagged by an earlier update are removed before
                    // the feature and update services preload.
                    cleanUnusedBundles(monitor);
                } catch (Throwable e) {
                    log.error(e, e);
                }
                try {
                    IStudioLiteP2FeatManage.get().preload(monitor);
                } catch (Throwable e) {
                    log.error(e, e);
                }
                try {
                    IStudioLiteP2Update.get().preload(monitor);
                } catch (Throwable e) {
                    log.error(e, e);
                }
                try {
                    IStudioLiteP2FeatManageUI.get().preload(monitor);
                } catch (Throwable e) {
                    log.error(e, e);
                }
                return Status.OK_STATUS;
            }
        };
        preLoadAllJob.schedule();
        return false;
    }

    /**
     * Sets canUpdate from the -talendContinueUpdate argument, then, when the target platform is
     * being upgraded, requires Java 17 or later and ends the process otherwise.
     */
    private void checkUpdateCompatibility() {
        canUpdate = Boolean.parseBoolean(EclipseCommandLine.getEclipseArgument("-talendContinueUpdate"));

        if (P2Util.isUpgradingTargetPlatform()) {
            // Check the Compatible for upgrading the targetPlatform
            String javaVersion = System.getProperty("java.version");
            // Takes the text before the first dot: "1.8.0_292" yields 1 and fails the check,
            // "17.0.2" yields 17 and passes.
            String jre = javaVersion.split("[.]")[0];
            if (Integer.valueOf(jre) < 17) {
                String info = Messages.getString("JavaVersion.CheckWarning");
                if (CommonsPlugin.isHeadless()) {
                    log.error(info);
                    try {
                        // The pause for Enter happens only on Windows and only when not in script
                        // command-line mode, so scripted runs exit without waiting for input.
                        if (EnvironmentUtils.isWindowsSystem()) {
                            if (!CommonsPlugin.isScriptCmdlineMode()) {
                                System.out.println("\n");
                                System.out.println("Press [Enter] key to exit.");
                                System.out.println();
                                System.in.read();
                            }
                        }
                    } catch (Throwable e) {
                        log.error(e, e);
                    }
                    System.exit(1);
                } else {
                    Display.getDefault()
                            .syncExec(() -> new Java17RequirementDialog(DisplayUtils.getDefaultShell(), info).open());
                }
                // forceExit(false) ends the process in both its headless and GUI branches, so the
                // line that sets canUpdate to true is only reached on Java 17 or later.
                forbidUpdate = true;
                forceExit(false);
            }
            canUpdate = true;
        }
    }

    /**
     * Returns true only when the feature restriction repair was both needed and applied; preload
     * then asks for a restart.
     */
    private boolean fixP2Issues(IProgressMonitor monitor) {
        FeatureRestrictIssueFix restrictIssueFix = new FeatureRestrictIssueFix();
        if (restrictIssueFix.needFix(monitor)) {
            boolean fixed = restrictIssueFix.fix(monitor);
            if (fixed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks -talendContinueUpdate in the exit data before checking, so a restart caused by the
     * update re-enters this flow. Returns true when a restart is needed.
     */
    private boolean continueUpdate(IProgressMonitor monitor, IStudioLiteP2Core p2) throws Exception {
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueUpdate", Boolean.TRUE.toString(), true);
        CheckUpdateHook hook = checkForUpdate(monitor);
        if (hook != null && hook.hasUpdate()) {
            return performUpdate(monitor, hook);
        } else {
            // no update, which means it is installed as latest version, so it needs to clean
            IStudioLiteP2Update updateServ = IStudioLiteP2Update.get();
            updateServ.cleanUninstalledBundles(monitor);
            updateServ.cleanContinueUpdateFromPref();
            String curProfileId = p2.getCurrentProfile(monitor).getProfileId();
            if (!curProfileId.equals(p2.getDefaultProfileId())) { // in CMD
                IStudioLiteP2FeatManage.get().clearProfiles(monitor);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContinueUpdate() throws Exception {
        if (forbidUpdate) {
            return false;
        }
        boolean isOem = !P2Util.isTalendProduct();
        if (IStudioLiteP2Update.get().isContinueUpdateByPref()) {
            canUpdate = true;
            IStudioLiteP2Update.get().applyUpdateSettingsFromContinueUpdatePref();
        }
        if (!(canUpdate || isOem || Boolean.getBoolean("talend.studio.p2.forceUpdate"))) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether to remove uninstalled bundles from the first source that applies: JUnit runs
     * never clean, then script mode, the command-line argument, the system property, and last the
     * "cleanUnusedBundles" preference that performUpdate sets.
     */
    private void cleanUnusedBundles(IProgressMonitor monitor) throws Exception {
        // Returns before getPref, so in development mode the preference is neither read nor reset.
        if (Platform.inDevelopmentMode()) {
            // Clean uninstalled bundles is not available in DEV mode.
            return;
        }

        IEclipsePreferences ePref = getPref();
        boolean doClean = false;
        if (P2Util.isJunitWorking()) {
            // Don't clean unused bundles in Junit tests.
            doClean = false;
        } else if (CommonsPlugin.isScriptCmdlineMode()) {
            doClean = true;
        } else if (Boolean.parseBoolean(EclipseCommandLine.getEclipseArgument("-talendCleanUninstalledBundles"))) {
            doClean = true;
        } else if (Boolean.getBoolean("talend.studio.p2.cleanUnusedBundles")) {
            doClean = true;
        } else {
            doClean = ePref.getBoolean("cleanUnusedBundles", false);
        }
        // the preference is reset after the unused bundles are cleaned
        if (doClean) {
            IStudioLiteP2Update.get().cleanUninstalledBundles(monitor);
            // Reset and flushed only after the clean call returns normally, so a failed clean
            // leaves the flag set and is tried again on the next start.
            ePref.putBoolean("cleanUnusedBundles", false);
            ePref.flush();
        }
    }

    /**
     * Applies one value, "15000" unless talend.studio.p2.timeout is set and not blank, to the
     * three ECF httpclient4 timeout properties set below.
     */
    private void setCheckP2UpdateTimeout() {
        String p2Timeout = System.getProperty("talend.studio.p2.timeout");
        String timeoutValue = StringUtils.isBlank(p2Timeout) ? "15000" : p2Timeout;
        System.setProperty("org.eclipse.ecf.provider.filetransfer.httpclient4.retrieve.connectTimeout", timeoutValue);
        System.setProperty("org.eclipse.ecf.provider.filetransfer.httpclient4.browse.connectTimeout", timeoutValue);
        System.setProperty("org.eclipse.ecf.provider.filetransfer.httpclient4.retrieve.readTimeout", timeoutValue);
    }

    /**
     * The feature check against the license runs only when the installation check did not already
     * ask for a restart.
     */
    private boolean validateLicense(IProgressMonitor monitor) throws Exception {
        boolean restart = validateLicenseInstallation(monitor);
        if (restart) {
            return restart;
        }
        restart = IStudioLiteP2FeatManage.get().validateInstalledFeaturesFromLicense(monitor);
        return restart;
    }

    /**
     * Returns false when the stored license is valid or the run is a TUJ or JUnit execution, and
     * true when the dialog handled the license and a restart is needed. The finally block exits
     * with status 1 whenever isOk is still false, including in headless mode without a license and
     * when an exception leaves the method, so in those cases no value reaches the caller.
     */
    private boolean validateLicenseInstallation(IProgressMonitor monitor) throws Exception {
        AtomicBoolean isOk = new AtomicBoolean(false);
        try {
            boolean isLicenseValid = false;
            try {
                TalendObject talendObject = Utils.getTalendObject();
                if (talendObject == null) {
                    isLicenseValid = false;
                    log.info("License file is not found.");
                } else {
                    TalendConfiguratorManager tcm = new TalendConfiguratorManager(talendObject);
                    if (tcm.isExpired()) {
                        isLicenseValid = false;
                        log.info("License is expired.");
                    } else {
                        isLicenseValid = true;
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
            if (isLicenseValid) {
                isOk.set(true);
                return false;
            }
            if (CommonsPlugin.isHeadless()) {

                if (CommonsPlugin.isTUJTest()) {
                    log.info("TUJ execution in progress, execution authorized");
                    isOk.set(true);
                    return false;
                }

                isOk.set(false);
                Exception ex = new Exception("License is not found, or expired");
                log.error(ex, ex);
                return true;
            }
            if (P2Util.isJunitWorking()) {
                log.info("JUnit execution in progress, execution authorized");
                isOk.set(true);
                return false;
            }
            // The dialog must run on the UI thread; syncExec blocks until it closes, so isOk is
            // final when the finally block reads it.
            Display.getDefault().syncExec(() -> {
                try {
                    isOk.set(false);
                    LoginLicenseDialogV2 dialog = new LoginLicenseDialogV2(DisplayUtils.getDefaultShell(), 0);
                    dialog.setNeedCheckAgreement(true);
                    boolean isOkPressed = dialog.openDialog();
                    // On OK the license text is stored and the configuration cache reset; a forced
                    // restart from the dialog also counts as success, and any other close leaves
                    // isOk false so the process exits.
                    if (isOkPressed) { // license is ok
                        Utils.storeLicenseAndUpdateConfig(dialog.getlicenseText());
                        ConfigurationUtil.reset();
                        isOk.set(true);
                    } else if (dialog.isForceRestart()) {
                        isOk.set(true);
                    } else {
                        isOk.set(false);
                    }
                } catch (Exception e) {
                    isOk.set(false);
                    log.error(e, e);
                }
            });
        } finally {
            if (!isOk.get()) {
                System.exit(1);
            }
        }
        // the license was set up through the dialog, a restart is required
        return true;
    }

    public String getSettingsFilePath() throws Exception {
        return IStudioLiteP2FeatManage.get().getSettingsFilePath();
    }

    @Override
    public UpdateSiteConfig getUpdateSiteConfig(IProgressMonitor monitor) throws Exception {
        return IStudioLiteP2Core.get().getUpdateSiteConfig(monitor);
    }

    @Override
    public CheckUpdateHook checkForUpdate(IProgressMonitor monitor) throws Exception {
        return IStudioLiteP2Update.get().checkForUpdate(monitor, true);
    }

    /**
     * Caution: This method can include updating p2 if needed. It will return after the p2 update is completed.
     */
    @Override
    public boolean performUpdate(IProgressMonitor monitor, CheckUpdateHook hook) throws Exception {
        boolean updateSucceed = true;
        boolean stillHaveUpdate = false;
        boolean isPlatformRunning = false;
        try {
            try {
                // The user must confirm a forced shutdown in the GUI; cancelling throws, which
                // marks the update as failed. In headless mode only an error is logged and the
                // update goes ahead.
                if (hook.needForceShutdown()) {
                    if (!CommonsPlugin.isHeadless()) {
                        AtomicBoolean isOk = new AtomicBoolean(false);
                        Display.getDefault().syncExec(() -> {
                            boolean doUpdate = MessageDialog.openConfirm(DisplayUtils.getDefaultShell(),
                                    Messages.getString("StudioLiteP2Service.update.forceShutdown.title"),
                                    Messages.getString("StudioLiteP2Service.update.forceShutdown.desc"));
                            isOk.set(doUpdate);
                        });
                        if (!isOk.get()) {
                            throw new Exception(Messages.getString("StudioLiteP2Service.update.forceShutdown.cancel"));
                        }
                    } else {
                        Exception ex = new Exception(
                                Messages.getString("StudioLiteP2Service.update.forceShutdown.cmdDontSupport"));
                        log.error(ex, ex);
                    }
                }

                boolean result = hook.performUpdate(monitor);
                if (P2Util.isUpgradingTargetPlatform()) {
                    // restart with -clean when upgrading the target platform
                    EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-clean", null, false, true);
                }
                // Unless the exception below applies, the method returns true here with
                // -talendContinueUpdate written to the exit data (outside script mode), and the
                // finally block stores the continuation.
                if (hook.needRestartToContinue()) {
                    if (!CommonsPlugin.isScriptCmdlineMode()) {
                        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueUpdate",
                                Boolean.TRUE.toString(), false);
                    }
                    // only an OS profile fixing with forced shutdown goes on with the update here
                    if (!(hook instanceof InternalCheckUpdateHook)
                            || !((InternalCheckUpdateHook) hook).isFixingProfileOS() || !hook.needForceShutdown()) {
                        return true;
                    }
                }

                // A patch-system update is applied in the running platform: each service's runtime
                // data is saved, bundles of uninstalled units are stopped and uninstalled, the
                // configurator reapplies the configuration, the saved data is handed back, and the
                // caches are cleared before checking again.
                if (hook.isPatchSystemUpdate()) {
                    Map<String, Object> coreRuntimeData = IStudioLiteP2Core.get().getRuntimeData();
                    Map<String, Object> featManageRuntimeData = IStudioLiteP2FeatManage.get().getRuntimeData();
                    Map<String, Object> featManageUIRuntimeData = IStudioLiteP2FeatManageUI.get().getRuntimeData();
                    Map<String, Object> updateRuntimeData = IStudioLiteP2Update.get().getRuntimeData();

                    Configurator configurator = IStudioLiteP2Core.get().getConfigurator();
                    Collection<IInstallableUnit> uninstalledIUs = hook.getUninstalledIUs();
                    for (IInstallableUnit iu : uninstalledIUs) {
                        try {
                            Bundle bundle = Platform.getBundle(iu.getId());
                            // Units without a running bundle are skipped; a failure on one bundle
                            // is logged and does not stop the others.
                            if (bundle != null) {
                                bundle.stop();
                                bundle.uninstall();
                            }
                        } catch (Throwable e) {
                            log.error(e, e);
                        }
                    }
                    configurator.applyConfiguration();

                    IStudioLiteP2Core.get().inherit(coreRuntimeData);
                    IStudioLiteP2FeatManage.get().inherit(featManageRuntimeData);
                    IStudioLiteP2FeatManageUI.get().inherit(featManageUIRuntimeData);
                    IStudioLiteP2Update.get().inherit(updateRuntimeData);

                    clearServicesCache(monitor);
                    CheckUpdateHook newHook = checkForUpdate(monitor);
                    // Recurses while updates remain; when none are left the profiles are cleared
                    // and the result of this step is returned.
                    if (newHook != null && newHook.hasUpdate()) {
                        return performUpdate(monitor, newHook);
                    } else {
                        IStudioLiteP2FeatManage.get().clearProfiles(monitor);
                        return result;
                    }
                }
                // The property defaults to "true", so a follow-up check runs unless it is disabled
                // explicitly.
                if (Boolean.valueOf(System.getProperty("talend.studio.p2.updateIfAny", "true"))) {
                    if (!hook.needRestartToContinue() && !hook.needForceShutdown()) {
                        // still need to check updates, such as install the missing features, or update the new version
                        try {
                            clearServicesCache(monitor);
                            // Both properties are set only for this check and cleared in the
                            // finally block, so they do not affect later checks in the same run.
                            System.setProperty("talend.studio.p2.skipPatchSystemCheck", Boolean.TRUE.toString());
                            System.setProperty("talend.studio.p2.updating.checkOSProfile", Boolean.TRUE.toString());
                            CheckUpdateHook newHook = checkForUpdate(monitor);
                            // Any further update turns the result into true, so the caller
                            // restarts and the next start continues updating.
                            if (newHook != null && newHook.hasUpdate()) {
                                result = true;
                                if (!CommonsPlugin.isScriptCmdlineMode()) {
                                    EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueUpdate",
                                            Boolean.TRUE.toString(), false);
                                }
                                stillHaveUpdate = true;
                            }
                        } catch (Throwable e) {
                            log.error(e.getMessage(), e);
                        } finally {
                            System.clearProperty("talend.studio.p2.updating.checkOSProfile");
                            System.clearProperty("talend.studio.p2.skipPatchSystemCheck");
                        }
                    } else {
                        stillHaveUpdate = true;
                    }
                }
                return result;
            } catch (Throwable e) {
                updateSucceed = false;
                throw e;
            }
        } finally {
            try {

                // A failure here leaves isPlatformRunning false, which selects the branch that may
                // store a continuation even after a failed update.
                try {
                    isPlatformRunning = IProxyRepositoryService.get().getProxyRepositoryFactory().isFullLogonFinished();
                } catch (Throwable e) {
                    log.error(e, e);
                }
                boolean shouldContinueUpdate = false;
                boolean cleanContinueUpdate = true;
                // Once the full logon is finished, a continuation is stored only after a
                // successful update and the stored continuation is never cleared; before logon, a
                // continuation is stored even if the update failed.
                if (isPlatformRunning) {
                    shouldContinueUpdate = updateSucceed && hook != null && (stillHaveUpdate || hook.needRestartToContinue()
                            || hook.needForceShutdown());
                    cleanContinueUpdate = false;
                } else {
                    shouldContinueUpdate = hook != null && (stillHaveUpdate || hook.needRestartToContinue()
                            || hook.needForceShutdown());
                }
                if (shouldContinueUpdate) {
                    // The hook is stored through the InternalCheckUpdateHook cast, which assumes
                    // it has that type.
                    IStudioLiteP2Update.get().addContinueUpdateToPref((InternalCheckUpdateHook) hook);
                } else {
                    try {
                        IEclipsePreferences ePref = getPref();
                        // Flags cleanUnusedBundles so that the next start removes the bundles left
                        // by this update.
                        ePref.putBoolean("cleanUnusedBundles", true);
                        ePref.flush();
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                    if (cleanContinueUpdate) {
                        IStudioLiteP2Update.get().cleanContinueUpdateFromPref();
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
            // Forced shutdown ends the process: script mode exits with
            // ApiConstants.EXIT_CI_RESTART, headless mode exits with 0 after an optional Enter
            // pause on Windows, and the GUI schedules a restart, or asks for a manual one if that
            // fails, before forceExit.
            if (updateSucceed) {
                if (hook != null && hook.needForceShutdown()) {
                    IStudioLiteP2Update.get().addContinueUpdateToPref((InternalCheckUpdateHook) hook);
                    if (CommonsPlugin.isScriptCmdlineMode()) {
                        System.exit(ApiConstants.EXIT_CI_RESTART);
                    } else if (CommonsPlugin.isHeadless()) {
                        log.error("Commandline is going to be closed, please restart studio manually.");
                        try {
                            if (EnvironmentUtils.isWindowsSystem()) {
                                System.out.println("\n");
                                System.out.println("Press [Enter] key to exit.");
                                System.out.println();
                                System.in.read();
                            }
                        } catch (Throwable e) {
                            log.error(e, e);
                        }
                        System.exit(0);
                    } else {
                        try {
                            new RestartSupport().schedualRestart();
                        } catch (Throwable e) {
                            log.error(e.getMessage(), e);
                            Display.getDefault()
                                    .syncExec(() -> MessageDialog.openInformation(DisplayUtils.getDefaultShell(),
                                            "Manually Restart is Required",
                                            "To complete the update, a manually restart is required, please restart studio manually."));
                        }
                        forceExit(isPlatformRunning);
                    }
                }

                // Reached only when no forced shutdown ended the process; the caches are cleared
                // so later calls read the new installation.
                try {
                    clearServicesCache(monitor);
                } catch (Exception e) {
                    log.error(e, e);
                }

                try {
                    // Writes -talendCleanM2 into the exit data when a clean was requested, so the
                    // next start can act on it.
                    if (isRemoveM2()) {
                        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendCleanM2",
                                Boolean.TRUE.toString(), false);
                    }
                } catch (Exception e) {
                    log.error(e, e);
                }
            }
        }
    }

    /**
     * Every branch ends with System.exit(0). When the platform is running it exits at once;
     * otherwise in the GUI it closes and disposes every shell on the UI thread and then the
     * display, logging each failure so the later steps still run.
     */
    private void forceExit(boolean isPlatformIsRunning) {
        if (isPlatformIsRunning) {
            System.exit(0);
        }
        if (!CommonsPlugin.isHeadless()) {
            Display display = Display.getDefault();
            display.syncExec(() -> {
                Shell[] shells = display.getShells();
                for (Shell shell : shells) {
                    try {
                        shell.close();
                    } catch (Throwable e1) {
                        log.error(e1.getMessage(), e1);
                    }
                    try {
                        shell.dispose();
                    } catch (Throwable e1) {
                        log.error(e1.getMessage(), e1);
                    }
                }
            });
            try {
                display.close();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
            try {
                display.dispose();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
            System.exit(0);
        } else {
            System.exit(0);
        }
    }

    /**
     * True when the "talend.studio.m2.clean" system property is set or the saved removeM2 choice
     * in the p2 core is true.
     */
    private boolean isRemoveM2() throws Exception {
        if (Boolean.getBoolean("talend.studio.m2.clean") || removeM2()) {
            return true;
        }
        return false;
    }

    @Override
    public void cleanM2(IProgressMonitor monitor) {
        if (monitor != null && monitor.isCanceled()) {
            log.info("Cleaning m2: cancelled");
            return;
        }
        if (monitor != null) {
            monitor.subTask("Cleaning m2");
        }
        try {
            if (isRemoveM2()) {
                // The folder is ".m2" under the configuration area location; errors are logged and
                // not rethrown.
                File m2 = new File(ConfigurationScope.INSTANCE.getLocation().toFile(), ".m2");
                log.info("Cleaning m2: " + m2);
                FileUtils.deleteAll(m2);
                log.info("Cleaned m2: " + m2);
            } else {
                log.info("Cleaning m2: Not cleaned");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Clears the caches of the four services so that the next check reads fresh state after an
     * update changed the installation.
     */
    private void clearServicesCache(IProgressMonitor monitor) throws Exception {
        IStudioLiteP2Update.get().clearCache(monitor);
        IStudioLiteP2FeatManage.get().clearCache(monitor);
        IStudioLiteP2FeatManageUI.get().clearCache(monitor);
        IStudioLiteP2Core.get().clearCache(monitor);
    }

    @Override
    public ValidateRequiredFeaturesHook validateRequiredFeatures(IProgressMonitor monitor, Project proj) throws Exception {
        // Returns null when the branding service reports isPoweredbyTalend as false, so callers
        // must handle a null hook.
        if (!IBrandingService.get().isPoweredbyTalend()) {
            // patching OEM
            return null;
        }
        return IStudioLiteP2FeatManage.get().validateRequiredFeatures(monitor, proj);
    }

    @Override
    public ValidateMergingFeaturesHook validateMergingFeatures(IProgressMonitor monitor, Project proj,
            Set<String> backupedFeaturesTempFiles) throws Exception {
        if (!IBrandingService.get().isPoweredbyTalend()) {
            // patching OEM
            return null;
        }
        return IStudioLiteP2FeatManage.get().validateMergingFeatures(monitor, proj, backupedFeaturesTempFiles);
    }

    @Override
    public int showMergingFeaturesWizard(ValidateMergingFeaturesHook hook, Project proj) throws Exception {
        return IStudioLiteP2FeatManageUI.get().showMergingFeaturesWizard(hook.getNewlyActivatedFeatures(),
                hook.getDeActivatedFeatures());
    }

    @Override
    public int installRequiredFeatures(IProgressMonitor monitor, ValidateRequiredFeaturesHook hook, Project proj)
            throws Exception {
        return IStudioLiteP2FeatManage.get().installRequiredFeatures(monitor, hook, proj);
    }

    @Override
    public int showInstallRequiredFeaturesWizard(ValidateRequiredFeaturesHook hook, Project proj) throws Exception {
        return 0;
    }

    @Override
    public ValidatePotentialFeaturesHook validatePotentialFeatures(IProgressMonitor monitor, Project proj) throws Exception {
        return IStudioLiteP2FeatManage.get().validatePotentialFeatures(monitor, proj);
    }

    @Override
    public int showUpdateProjectRequiredFeaturesWizard(IProgressMonitor monitor, ValidatePotentialFeaturesHook hook,
            Project proj) throws Exception {
        return IStudioLiteP2FeatManage.get().showUpdateProjectRequiredFeaturesWizard(monitor, hook, proj);
    }

    @Override
    public int adaptFeaturesForProject(IProgressMonitor monitor, Project proj) throws Exception {
        if (!IBrandingService.get().isPoweredbyTalend()) {
            // patching OEM
            System.setProperty("talend.studio.proj.reqFeat.disable", Boolean.TRUE.toString());
        }
        boolean resetRestartParams = false;
        try {
            int result = IStudioLiteP2FeatManage.get().adaptFeaturesForProject(monitor, proj);
            if (1 == result) {
                resetRestartParams = false;
            } else {
                resetRestartParams = true;
            }
            return result;
        } catch (Exception e) {
            resetRestartParams = true;
            throw e;
        } finally {
            if (resetRestartParams) {
                resetRestartParams();
            }
        }
    }

    @Override
    public void setLocalPatches(Collection<String> localPatchUris) throws Exception {
        IStudioLiteP2Core.get().setLocalPatches(localPatchUris);
    }

    @Override
    public Set<IInstallableUnitInfo> calAllRequiredFeature(IProgressMonitor monitor, String projectPath,
            boolean isFilteByLicense) throws Exception {
        return IStudioLiteP2FeatManage.get().calAllRequiredFeature(monitor, projectPath, isFilteByLicense);
    }

    @Override
    public boolean showMissingFeatureWizard(IProgressMonitor monitor, Set<IInstallableUnitInfo> requiredFeatureSet)
            throws Exception {
        // Splits the required features by id: built-in or currently active ones are skipped, ones
        // in the default profile need activation, and the rest need installation. Example:
        // required {A, B, C}, built-in {A}, current {}, default profile {A, B} gives activate {B}
        // and install {C}.
        Set<String> builtInFeatures = IStudioLiteP2FeatManage.get().getBuiltinFeatures(monitor).toSet().stream()
                .map(iu -> iu.getId()).collect(Collectors.toSet());
        Set<String> allFeatures = IStudioLiteP2FeatManage.get().getDefaultProfileFeatures(monitor).toSet().stream()
                .map(iu -> iu.getId()).collect(Collectors.toSet());
        Set<String> currentFeatures = IStudioLiteP2FeatManage.get().getCurrentFeatures(monitor).toSet().stream()
                .map(iu -> iu.getId()).collect(Collectors.toSet());

        Set<IInstallableUnitInfo> needToActive = new HashSet<>();
        Set<IInstallableUnitInfo> needToInstall = new HashSet<>();
        for (IInstallableUnitInfo info : requiredFeatureSet) {
            if (builtInFeatures.contains(info.getId()) || currentFeatures.contains(info.getId())) {
                continue;
            }
            if (allFeatures.contains(info.getId())) {
                needToActive.add(info);
            } else {
                needToInstall.add(info);
            }
        }
        // Returns true without showing a dialog when nothing is missing, including for an empty
        // required set.
        if (needToActive.size() <= 0 && needToInstall.size() <= 0) {
            return true;
        }

        return IStudioLiteP2FeatManage.get().showRequiredFeatureDialog(needToActive, needToInstall);
    }

    @Override
    public URI toURI(String path) throws Exception {
        return URIUtil.toURI(path);
    }

    @Override
    public Set<String> getStudioInstalledFeatures(IProgressMonitor monitor, boolean includeTransitive) throws Exception {
        // A null monitor is replaced so the delegate calls always get one.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // Installed features are the default profile minus the built-in ones; without
        // includeTransitive only those shown in the feature manager are kept. Example: profile {A,
        // B, C}, built-in {A}, shown {B} gives {B, C} with transitive features and {B} without.
        Set<IInstallableUnit> all = IStudioLiteP2FeatManage.get().getDefaultProfileFeatures(monitor).toSet();
        all.removeAll(IStudioLiteP2FeatManage.get().getBuiltinFeatures(monitor).toSet());
        Set<String> current = all.stream().map(IVersionedId::getId).collect(Collectors.toSet());
        if (!includeTransitive) {
            current.retainAll(IStudioLiteP2FeatManageUI.get().getFeaturesShownInFeatManager(monitor));
        }
        return current;
    }

    @Override
    public void registCheckUpdateListener(AbsCheckUpdateListener listener) throws Exception {
        IStudioLiteP2Update.get().registCheckUpdateListener(listener);
    }

    @Override
    public void unregistCheckUpdateListener(AbsCheckUpdateListener listener) throws Exception {
        IStudioLiteP2Update.get().unregistCheckUpdateListener(listener);
    }

    @Override
    public void resetRestartParams() {
        if (CommonsPlugin.isScriptCmdlineMode()) {
            return;
        }
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueLogon", null, true);
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueUpdate", null, true);
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendCleanUninstalledBundles", null, true);
        // reset the branch and the login dialog settings
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-branch", null, true);
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("--disableLoginDialog", null, true, true);

        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendRestart", null, true);
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-skipProjectVersionCheck", null, true);
    }

    @Override
    public void closingStudioGUI(boolean restart) {
        if (restart) {
            return;
        }
        // on platform closed
        try {
            IStudioLiteP2FeatManage featManage = IStudioLiteP2FeatManage.get();
            if (featManage.isCmdInstalled()) {
                // force to clear the cmd profile
                featManage.switchConfig(new NullProgressMonitor(), "profile",
                        "file:org.eclipse.equinox.simpleconfigurator/bundles.info");
            }
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    public boolean checkProjectCompatibility(IProgressMonitor monitor, Project proj) throws Exception {
        return IStudioLiteP2FeatManage.get().checkProjectCompatibility(monitor, proj);
    }

    @Override
    public boolean adaptNewProjectVersion(IProgressMonitor monitor, Map<String, String> props) throws Exception {
        return IStudioLiteP2FeatManageUI.get().adaptNewProjectVersion(monitor, props);
    }

    /**
     * Loads the preferences once, rechecking inside prefLock so that two threads racing on the
     * first call do not both load them.
     */
    private IEclipsePreferences getPref() {
        if (pref == null) {
            synchronized (prefLock) {
                if (pref == null) {
                    pref = P2Util.getApiPref();
                }
            }
        }
        return pref;
    }

    @Override
    public void setupTmcUpdate(IProgressMonitor monitor, IStudioUpdateConfig updateConfig) throws Exception {
        IStudioLiteP2Core.get().setupTmcUpdate(monitor, updateConfig);
    }

    /**
     * Reads the current project's required-features model from the settings file and returns the
     * ids of its required units; the list is empty when no model is loaded.
     */
    public List<String> getCurrentProjectEnabledFeatures() throws Exception {
        List<String> enabledFeatures = new ArrayList<>();
        Project project = ProjectManager.getInstance().getCurrentProject();
        RequiredFeaturesModel requiredFeaturesModel = RequiredFeaturesModel.loadRequiredFeaturesModel(new NullProgressMonitor(),
                project, getSettingsFilePath());
        if (requiredFeaturesModel != null) {
            List<InstallableUnitInfo> requiredInstallableUnits = requiredFeaturesModel.getRequiredInstallableUnits();
            requiredInstallableUnits.forEach(unit -> {
                enabledFeatures.add(unit.getId());
            });
        }
        return enabledFeatures;
    }

    @Override
    public boolean removeM2() throws Exception {
        return IStudioLiteP2Core.get().removeM2();
    }

    @Override
    public void saveRemoveM2(boolean remove) throws Exception {
        IStudioLiteP2Core.get().saveRemoveM2(remove);
    }

    @Override
    public void handleTmcUpdateObserve(boolean trunOn) {
        try {
            IStudioLiteP2FeatManageUI.get().handleTmcUpdateObserve(trunOn);
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    public boolean isUpdateManagedByTmc(IProgressMonitor monitor) {
        boolean managedByTmc = false;
        try {
            UpdateSiteConfig config = getUpdateSiteConfig(monitor);
            if (config.isEnableTmcUpdateSettings(monitor) && !config.isOverwriteTmcUpdateSettings(monitor)) {
                managedByTmc = true;
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        return managedByTmc;
    }

    @Override
    public boolean isCompatibleUpdate() throws Exception {
        // Checks against the latest update properties from the update service;
        // getCompatibleMessage below reads the same properties.
        return IStudioLiteP2Core.get().isCompatibleUpdate(IStudioLiteP2Update.get().getLatestUpdateProps(null, true));
    }

    @Override
    public String getCompatibleMessage() throws Exception {
        return IStudioLiteP2Core.get().getCompatibleMessage(IStudioLiteP2Update.get().getLatestUpdateProps(null, true));
    }

}
