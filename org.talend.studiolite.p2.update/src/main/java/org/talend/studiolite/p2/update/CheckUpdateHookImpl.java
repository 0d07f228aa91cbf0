/*
 * Holds one pending Studio update, made of a resolved p2 profile change, the units it will install
 * and remove, and its resolve status, and performs that update. A DownloadSupport supplies the
 * update URIs and the patch properties. performUpdate runs doRun, in a modal progress dialog or
 * directly. doRun executes the p2 operation, or only the post-update steps when there is none, and
 * then installs the patch-info feature if that flag is set. The post-update steps refresh launcher
 * files, exit data, config.ini, patch history and the metadata cache. Boolean flags, set by
 * callers and by the post-update steps, tell the caller whether to restart, force a shutdown or
 * report an update.
 */
package org.talend.studiolite.p2.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitPropertyOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.ResolvedInstallableUnit;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.utils.VersionUtils;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.commons.utils.system.EnvironmentUtils;
import org.talend.configurator.common.utils.ConfiguratorHelper;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.PluginChecker;
import org.talend.core.runtime.maven.MavenArtifact;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.ui.IInstalledPatchService;
import org.talend.designer.runprocess.IRunProcessService;
import org.talend.repository.ProjectManager;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.studiolite.p2.api.ApiConstants;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.LiteP2Exception;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.update.i18n.Messages;
import org.talend.utils.io.FilesUtils;

/**
 * Instances come either from the public constructor, which carries a resolved operation, or from
 * the static factories, which use the private constructor with empty unit collections and no
 * operation.
 */
public class CheckUpdateHookImpl implements InternalCheckUpdateHook {

    private static final Logger log = Logger.getLogger(CheckUpdateHookImpl.class);

    /**
     * Version boundary read by forceUpdateLauncher: products whose version is not newer than this
     * one get their launcher files replaced after a non-target-platform update.
     */
    private static final String versionWithExpiredLanucher = "8.0.1.20240705_0909"; //$NON-NLS-N$

    /**
     * When null there is no p2 operation, so doRun skips executeUpdate and hasUpdate depends only
     * on the two patch flags.
     */
    private ProfileChangeOperation updateOperation;

    private Collection<IInstallableUnit> toBeInstalled;

    private Collection<IInstallableUnit> toBeRemoved;

    /**
     * An ERROR severity here makes executeUpdate throw before any download starts.
     */
    private IStatus updateResolveStatus;

    /**
     * Set by the restart factories and by doRun when the patch-info feature can only be installed
     * through an installer sub-plan.
     */
    private boolean restartToContinue = false;

    private boolean isPatchSystemUpdate = false;

    /**
     * Set by afterUpdated or by a caller. validate turns it into a warning, and executeUpdate
     * reads it before the provisioning job runs to decide whether to exit the JVM afterwards.
     */
    private boolean isForceShutdown = false;

    private boolean hasPatchInfoUpdate = false;

    private boolean onlyPatchVersionHigher = false;

    private boolean fixingProfileOS = false;

    /**
     * Written by updateRuntimeLauncherVersion(). When a target-platform upgrade leaves it false,
     * afterUpdated forces a shutdown.
     */
    private boolean isRuntimeLauncherVersionUpdated = false;

    /**
     * Three states: null means validate has not produced a result yet. createNoUpdate presets
     * false so canUpdate() answers without validating.
     */
    private Boolean canUpdate = null;

    /**
     * Filled by validate together with canUpdate, so a successful validation answers both getters.
     */
    private Map<IStudioLiteP2Service.ICompatibilityPriority, List<String>> compatibilityMessages = null;

    private DownloadSupport downloadSupport;

    /**
     * Free-form key/value store for setProperty/getProperty, separate from the patch properties
     * (the local variable in validate shadows this name).
     */
    private Map<String, Object> props = new HashMap<String, Object>();

    /**
     * Keeps the given references as they are. resolveStatus is later compared against ERROR in
     * executeUpdate, so it must be non-null whenever updateOperation is.
     */
    public CheckUpdateHookImpl(ProfileChangeOperation updateOperation, Collection<IInstallableUnit> toBeInstalled,
            Collection<IInstallableUnit> toBeRemoved, IStatus resolveStatus, DownloadSupport downloadSupport) {
        this.updateOperation = updateOperation;
        this.toBeInstalled = toBeInstalled;
        this.toBeRemoved = toBeRemoved;
        this.updateResolveStatus = resolveStatus;
        this.downloadSupport = downloadSupport;
    }

    /**
     * Validates at most once per successful run. If validate throws before assigning the result,
     * the exception is logged and the answer defaults to true, so a broken check does not block
     * the update.
     */
    public boolean canUpdate(IProgressMonitor monitor) {
        if (canUpdate == null) {
            try {
                validate(monitor);
            } catch (Exception e) {
                log.error(e, e);
            }
            if (canUpdate == null) {
                canUpdate = true;
            }
        }
        return canUpdate;
    }

    /**
     * Same lazy pattern as canUpdate(). If validation fails, an empty map is cached and returned,
     * so later calls do not retry.
     */
    public Map<IStudioLiteP2Service.ICompatibilityPriority, List<String>> getCompatibilityMessages(IProgressMonitor monitor) {
        if (compatibilityMessages == null) {
            try {
                validate(monitor);
            } catch (Exception e) {
                log.error(e, e);
            }
            if (compatibilityMessages == null) {
                compatibilityMessages = new HashMap<IStudioLiteP2Service.ICompatibilityPriority, List<String>>();
            }
        }
        return compatibilityMessages;
    }

    /**
     * Builds a fresh message map and only then publishes it, together with canUpdate, so callers
     * never see a half-filled map. An exception from getPatchProperties propagates to the calling
     * getter, which logs it.
     */
    private void validate(IProgressMonitor monitor) throws Exception {
        Map<IStudioLiteP2Service.ICompatibilityPriority, List<String>> tmpMsg = new HashMap<IStudioLiteP2Service.ICompatibilityPriority, List<String>>();

        Properties props = getPatchProperties(monitor);
        String requiredJre = props.getProperty("java", null); //$NON-NLS-1$
        if (StringUtils.isNotBlank(requiredJre)) {
            try {
                // A non-numeric "java" property, or an unparsable runtime version, lands in the
                // Throwable catch below and skips the JRE check instead of failing validation.
                final int requiredJreVer = Integer.valueOf(requiredJre);
                String javaVersion = System.getProperty("java.version"); //$NON-NLS-N$
                // Takes the text before the first dot as the major version. Example: "java=17"
                // with java.version "11.0.2" gives "11", and 11 < 17 adds an error. With
                // "1.8.0_292" the first segment is "1", which also counts as lower.
                String jre = javaVersion.split("[.]")[0]; //$NON-NLS-N$
                if (Integer.valueOf(jre) < requiredJreVer) {
                    String patchName = props.getProperty("patch.name"); //$NON-NLS-1$
                    if (patchName != null) {
                        // Converts the raw patch name to its display form for the message. A
                        // missing name is passed to the message as null.
                        patchName = VersionUtils.getDisplayPatchVersion(patchName);
                    }
                    getCompatibilityMsg(tmpMsg, IStudioLiteP2Service.ICompatibilityPriority.error)
                            .add(Messages.getString("CheckUpdateHookImpl.compatibility.java", patchName, requiredJre));
                }
            } catch (Throwable e) {
                log.error(e, e);
            }
        }

        // A forced shutdown only adds a warning. It never makes canUpdate false.
        if (needForceShutdown()) {
            getCompatibilityMsg(tmpMsg, IStudioLiteP2Service.ICompatibilityPriority.warn)
                    .add(Messages.getString("CheckUpdateHookImpl.compatibility.forceShutdown"));
        }

        List<String> errors = tmpMsg.get(IStudioLiteP2Service.ICompatibilityPriority.error);
        // Only error-priority entries block the update. Example: a map holding just one warn entry
        // still yields canUpdate = true.
        canUpdate = errors == null || errors.isEmpty();
        compatibilityMessages = tmpMsg;
    }

    /**
     * Get-or-create for the list of one priority, so several checks can append under the same key.
     */
    private List<String> getCompatibilityMsg(Map<IStudioLiteP2Service.ICompatibilityPriority, List<String>> msgs,
            IStudioLiteP2Service.ICompatibilityPriority priority) {
        List<String> list = msgs.get(priority);
        if (list == null) {
            list = new ArrayList<String>();
            msgs.put(priority, list);
        }
        return list;
    }

    @Override
    public Collection<URI> getUpdateUris() {
        // The same URIs drive pre-download, the patch-info metadata query and launcher downloads.
        return downloadSupport.getP2Uris();
    }

    /**
     * Getter for isPatchSystemUpdate.
     * 
     * @return the isPatchSystemUpdate
     */
    public boolean isPatchSystemUpdate() {
        return isPatchSystemUpdate;
    }

    /**
     * Sets the isPatchSystemUpdate.
     * 
     * @param isPatchSystemUpdate the isPatchSystemUpdate to set
     */
    public void setPatchSystemUpdate(boolean isPatchSystemUpdate) {
        this.isPatchSystemUpdate = isPatchSystemUpdate;
    }

    /**
     * Getter for restartToContinue.
     * 
     * @return the restartToContinue
     */
    public boolean needRestartToContinue() {
        return this.restartToContinue;
    }

    /**
     * Sets the restartToContinue.
     * 
     * @param restartToContinue the restartToContinue to set
     */
    public void setRestartToContinue(boolean restartToContinue) {
        this.restartToContinue = restartToContinue;
    }

    /**
     * Leaves updateOperation and updateResolveStatus null. hasUpdate is therefore false until a
     * patch flag is set or a subclass overrides it, and doRun would only run afterUpdated.
     */
    private CheckUpdateHookImpl(DownloadSupport downloadSupport) {
        super();
        // Collections.EMPTY_SET is immutable, so code that wants to add units must replace the
        // collection through the setters.
        this.toBeInstalled = Collections.EMPTY_SET;
        this.toBeRemoved = Collections.EMPTY_SET;
        this.downloadSupport = downloadSupport;
    }

    /**
     * Getter for toBeInstalled.
     * 
     * @return the toBeInstalled
     */
    public Collection<IInstallableUnit> getToBeInstalled() {
        return this.toBeInstalled;
    }

    /**
     * Sets the toBeInstalled.
     * 
     * @param toBeInstalled the toBeInstalled to set
     */
    public void setToBeInstalled(Collection<IInstallableUnit> toBeInstalled) {
        this.toBeInstalled = toBeInstalled;
    }

    /**
     * Getter for toBeRemoved.
     * 
     * @return the toBeRemoved
     */
    public Collection<?> getUninstalledIUs() {
        return this.toBeRemoved;
    }

    /**
     * Sets the toBeRemoved.
     * 
     * @param toBeRemoved the toBeRemoved to set
     */
    public void setToBeRemoved(Collection<IInstallableUnit> toBeRemoved) {
        this.toBeRemoved = toBeRemoved;
    }

    /**
     * Getter for updateOperation.
     * 
     * @return the updateOperation
     */
    public ProfileChangeOperation getUpdateOperation() {
        return this.updateOperation;
    }

    /**
     * Getter for resolveStatus.
     * 
     * @return the resolveStatus
     */
    public IStatus getResolveStatus() {
        return this.updateResolveStatus;
    }

    public boolean isFixingProfileOS() {
        return fixingProfileOS;
    }

    public void setFixingProfileOS(boolean fixingProfileOS) {
        this.fixingProfileOS = fixingProfileOS;
    }

    /**
     * Hook that reports "cannot update". The preset false makes canUpdate() return false without
     * running validate.
     */
    public static CheckUpdateHookImpl createNoUpdate(DownloadSupport downloadSupport) {
        CheckUpdateHookImpl updateHook = new CheckUpdateHookImpl(downloadSupport);
        updateHook.canUpdate = false;
        return updateHook;
    }

    /**
     * Restart hook whose performUpdate replaces the dialog and doRun logic entirely. It only
     * pre-downloads the content of the given URIs and clears the p2 profiles, then asks the caller
     * to restart.
     */
    public static CheckUpdateHookImpl createRestart2DefaultRequest(final Collection<URI> p2Uris) {
        final DownloadSupport downloadSupport = new DownloadSupport(p2Uris);
        CheckUpdateHookImpl restartHook = new CheckUpdateHookImpl(downloadSupport) {

            @Override
            public boolean performUpdate(IProgressMonitor monitor) throws Exception {
                // A failed download throws here, so the profiles are cleared only after a
                // successful or skipped pre-download.
                predownload(monitor, downloadSupport);
                IStudioLiteP2FeatManage.get().clearProfiles(monitor);
                return true;
            }

            @Override
            public boolean hasUpdate() {
                return true;
            }

        };
        restartHook.setRestartToContinue(true);
        return restartHook;
    }

    /**
     * Like createRestart2DefaultRequest but keeps the profiles. It only pre-downloads before
     * asking for a restart.
     */
    public static CheckUpdateHookImpl createRestartRequest(final Collection<URI> p2Uris) {
        final DownloadSupport downloadSupport = new DownloadSupport(p2Uris);
        CheckUpdateHookImpl restartHook = new CheckUpdateHookImpl(downloadSupport) {

            @Override
            public boolean performUpdate(IProgressMonitor monitor) throws Exception {
                predownload(monitor, downloadSupport);
                return true;
            }

            @Override
            public boolean hasUpdate() {
                return true;
            }

        };
        restartHook.setRestartToContinue(true);
        return restartHook;
    }

    public boolean hasPatchInfoUpdate() {
        return hasPatchInfoUpdate;
    }

    public void setHasPatchInfoUpdate(boolean hasPatchInfoUpdate) {
        this.hasPatchInfoUpdate = hasPatchInfoUpdate;
    }

    public boolean isOnlyPatchVersionHigher() {
        return onlyPatchVersionHigher;
    }

    public void setOnlyPatchVersionHigher(boolean onlyPatchVersionHigher) {
        this.onlyPatchVersionHigher = onlyPatchVersionHigher;
    }

    /**
     * True when a p2 operation exists or either patch flag is set. Example: a hook from
     * createNoUpdate with no flags set returns false.
     */
    public boolean hasUpdate() {
        if (updateOperation != null || hasPatchInfoUpdate || onlyPatchVersionHigher) {
            return true;
        }
        return false;
    }

    public boolean needForceShutdown() {
        return this.isForceShutdown;
    }

    public void setForceShutdown(boolean isForceShutdown) {
        this.isForceShutdown = isForceShutdown;
    }

    public boolean isRuntimeLauncherVersionUpdated() {
        return isRuntimeLauncherVersionUpdated;
    }

    public void setRuntimeLauncherVersionUpdated(boolean isRuntimeLauncherVersionUpdated) {
        this.isRuntimeLauncherVersionUpdated = isRuntimeLauncherVersionUpdated;
    }

    public boolean performUpdate(IProgressMonitor monitor) throws Exception {
        // The progress dialog is used only on the UI thread of an interactive run (not headless,
        // JUnit or SWTBot), before the workbench runs and while repository logon is unavailable or
        // unfinished. Every other case runs doRun on the current thread.
        if (!CommonsPlugin.isHeadless() && Display.getCurrent() != null && !CommonsPlugin.isJUnitTest()
                && !PluginChecker.isSWTBotLoaded() && !PlatformUI.isWorkbenchRunning() && (IProxyRepositoryService.get() == null
                        || IProxyRepositoryService.get().getProxyRepositoryFactory() == null
                        || !IProxyRepositoryService.get().getProxyRepositoryFactory().isFullLogonFinished())) {
            //show the progress dialog before running the progress
            final Boolean restart[] = new Boolean[] { true };
            final Exception exception[] = new Exception[1];
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            IRunnableWithProgress runnable = new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        restart[0] = doRun(monitor);
                    } catch (Exception e) {
                        exception[0] = e;
                    }
                }
            };
            // fork=true runs doRun off the UI thread so the dialog stays responsive.
            // cancelable=false hides the cancel button.
            dialog.run(true, false, runnable);
            if (exception[0] != null) {
                // Re-throws the worker's exception on the calling thread so the caller sees the
                // same failure as without the dialog.
                throw exception[0];
            }
            return (restart[0]).booleanValue();
        } else {
            return doRun(monitor);
        }
    }

    /**
     * Always returns true when it completes. Failures surface as exceptions. The patch-info
     * install runs after the main update, so it sees the updated profile.
     */
    protected boolean doRun(IProgressMonitor monitor) throws Exception {
        if (updateOperation != null) {
            executeUpdate(monitor);
        } else {
            // still call the "afterUpdate" handling
            afterUpdated(monitor);
        }

        if (hasPatchInfoUpdate) {
            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            ProvisioningContext pContext = P2Util.createProvisioningContext(p2Core.getP2Agent(), getUpdateUris());

            // Asks the update sites' metadata for only the latest version of the patch-info
            // feature group.
            IQueryResult<IInstallableUnit> patchInfoIUsResult = pContext.getMetadata(monitor).query(QueryUtil
                    .createLatestQuery(
                            QueryUtil.createIUQuery("org.talend.lite.p2.update.feature.feature.group")), //$NON-NLS-1$
                    monitor);

            // When the sites do not offer the feature, nothing is installed and no error is
            // raised.
            if (!patchInfoIUsResult.isEmpty()) {
                InstallOperation installOperation = new InstallOperation(p2Core.getSession(), patchInfoIUsResult.toSet());
                installOperation.setProfileId(p2Core.getDefaultProfileId());
                installOperation.setProvisioningContext(pContext);

                IStatus installResolveStatus = installOperation.resolveModal(monitor);
                P2Util.checkCancel(monitor);
                // A cancelled resolution becomes an OperationCanceledException. An ERROR becomes
                // an Exception carrying the resolution details.
                if (installResolveStatus.getSeverity() == IStatus.CANCEL) {
                    throw new OperationCanceledException();
                }
                if (installResolveStatus.getSeverity() == IStatus.ERROR) {
                    throw new Exception(installOperation.getResolutionDetails(), installResolveStatus.getException());
                }

                IProvisioningPlan installerPlan = installOperation.getProvisioningPlan().getInstallerPlan();
                // Without an installer sub-plan the feature is installed now. Otherwise the
                // install is deferred by asking the caller to restart.
                if (installerPlan == null) {
                    executeInstallation(monitor, installOperation, installResolveStatus);
                } else {
                    log.warn("Can't install patch.info in sub profile, will need a restart to continue to install"); //$NON-NLS-1$
                    setRestartToContinue(true);
                }
            }

        }
        return true;
    }

    /**
     * 
     * download with retry times
     *
     * @param downloadSupport
     * 
     * @throws Exception
     */
    protected static void predownload(IProgressMonitor monitor, DownloadSupport downloadSupport) throws Exception {
        // Stays false when reading the patch parameter fails, so pre-download is skipped in that
        // case. The parameter itself defaults to "true" when absent.
        boolean usePreDownload = false;// keep false
        try {
            usePreDownload = Boolean
                    .valueOf(downloadSupport.getPatchParameter(monitor, "patchSystem.preDownload", Boolean.TRUE.toString())); //$NON-NLS-1$
        } catch (Throwable e) {
            log.error(e, e);
        }

        if (!usePreDownload) {
            log.info("Pre-download update is disabled.");//$NON-NLS-N$
            return;
        }

        // Attempt count from -Dstudio.update.download.retryTimes, default 3. Example: -1 becomes
        // one attempt, 0 disables pre-download, 5 allows five attempts.
        int retryTimes = 3;
        try {
            retryTimes = Integer.getInteger("studio.update.download.retryTimes", 3); //$NON-NLS-N$
        } catch (Exception e) {
            log.error(e, e);
        }
        if (retryTimes < 0) {
            retryTimes = 1;
        } else if (retryTimes == 0) {
            log.info("Studio update pre-download is disabled, due to -Dstudio.update.download.retryTimes=" + retryTimes);//$NON-NLS-N$
            return;
        }

        Exception ex = null;
        boolean succeed = false;
        // Example with 3 attempts: two generic failures followed by a success return normally.
        // Three failures re-throw the last exception.
        for (int i = 0; i < retryTimes; i++) {
            try {
                P2Util.checkCancel(monitor);
                downloadSupport.download(monitor);
                succeed = true;
                break;
            } catch (InterruptedException | OperationCanceledException e) {
                ex = e;
                throw e;
            } catch (LiteP2Exception e) {
                ex = e;
                // A resolve failure would repeat on every attempt, so the method returns without
                // retrying and without raising an error.
                if ("RESOLVE_FAILED" == e.getErrorCode()) { //$NON-NLS-1$
                    // as resolve failed, don't need to try again,
                    log.warn("Can't resolve the downloading items, skip pre-download."); //$NON-NLS-1$
                    return;
                }
                // if not resolve failed, must try again
                log.error("Download update failed, retry time: " + i, e); //$NON-NLS-1$
            } catch (Exception e) {
                ex = e;
                // try again
                log.error("Download update failed, retry time: " + i, e); //$NON-NLS-1$
            }
        }
        // ex holds the exception of the final failed attempt.
        if (!succeed) {
            throw ex;
        }
    }

    /**
     * Order matters: check the resolve status, pre-download, carry over profile properties, clean
     * root-feature properties, run the job, optionally force a shutdown, then run the post-update
     * steps for the default profile.
     */
    private void executeUpdate(IProgressMonitor monitor) throws Exception {
        ProfileModificationJob provisioningJob = null;
        IStudioLiteP2Core core = IStudioLiteP2Core.get();
        // Fails fast on a resolution error before spending time on downloads.
        if (updateResolveStatus.getSeverity() == IStatus.ERROR) {
            String errorMsg = Messages.getString("CheckUpdateHookImpl.ex.resolveError", updateOperation.getResolutionDetails()); //$NON-NLS-1$
            throw new Exception(errorMsg, updateResolveStatus.getException());
        }

        predownload(monitor, downloadSupport);

        P2Util.checkCancel(monitor);
        String progressInfo = null;
        // Picks the progress label: "prepare" for a patch-system update, "install" otherwise.
        if (isPatchSystemUpdate()) {
            progressInfo = Messages.getString("CheckUpdateHookImpl.prepare"); //$NON-NLS-1$
        } else {
            progressInfo = Messages.getString("CheckUpdateHookImpl.install"); //$NON-NLS-1$
        }
        monitor.setTaskName(progressInfo);
        IProvisioningPlan provisioningPlan = updateOperation.getProvisioningPlan();

        P2Util.checkCancel(monitor);
        // With no plan there is nothing to run. The resolve status cause is thrown when present,
        // otherwise the operation's resolution details.
        if (provisioningPlan == null && !updateResolveStatus.isOK()) {
            Throwable e = updateResolveStatus.getException();
            if (e != null) {
                throw new Exception(e);
            } else {
                throw new Exception(updateOperation.getResolutionDetails());
            }
        }

        Collection<IInstallableUnit> ius = getToBeInstalled();
        // Carries the root and inclusion-rule properties of currently installed units over to
        // their replacements, so updated features keep their install status in the profile.
        if (ius != null && !ius.isEmpty()) {
            // carry over the root and inclusion rule properties of the installed IUs to the IUs to install
            IProfile defaultProfile = core.getDefaultProfile(monitor);
            // Indexes the default profile's installed units by id, skipping null units and blank
            // ids. With duplicate ids the last unit seen wins.
            IQueryResult<IInstallableUnit> allIUResult = defaultProfile.query(QueryUtil.createIUAnyQuery(), monitor);
            Map<String, IInstallableUnit> curIUMap = new HashMap<String, IInstallableUnit>();
            allIUResult.forEach(installedIU -> {
                if (installedIU == null) {
                    return;
                }
                String id = installedIU.getId();
                if (StringUtils.isBlank(id)) {
                    return;
                }
                curIUMap.put(id, installedIU);
            });

            String INCLUSION_RULE_PROPERTY = "org.eclipse.equinox.p2.internal.inclusion.rules"; // //$NON-NLS-N$
            String IS_ROOT_IU_PROPERTY = "org.eclipse.equinox.p2.type.root"; // //$NON-NLS-N$

            // Remembers the plan profile's changed flag so it can be restored after the property
            // writes below, which would otherwise leave the profile marked as changed. On any
            // failure the profile stays null and those writes are skipped.
            Profile profile = null;
            boolean changed = false;
            try {
                profile = (Profile) provisioningPlan.getProfile();
                changed = profile.isChanged();
            } catch (Exception e) {
                log.error(e, e);
            }
            for (IInstallableUnit iu : ius) {
                String rootIUValue = null;
                String inclusionRuleValue = null;
                // A unit already installed under the same id passes on its current values. A new
                // unit gets null values, except that categories, products and patches are skipped
                // entirely.
                IInstallableUnit curIU = curIUMap.get(iu.getId());
                if (curIU != null) {
                    rootIUValue = defaultProfile.getInstallableUnitProperty(curIU, IS_ROOT_IU_PROPERTY);
                    inclusionRuleValue = defaultProfile.getInstallableUnitProperty(curIU, INCLUSION_RULE_PROPERTY);
                } else {
                    if (QueryUtil.isCategory(iu) || QueryUtil.isProduct(iu) || QueryUtil.isPatch(iu)) {
                        // skip categories, products and patches
                        continue;
                    }
                    QueryUtil.isGroup(iu);
                }

                try {
                    if (profile != null) {
                        // Writes false to both properties on the plan's profile object itself,
                        // separately from the plan operands set below.
                        profile.setInstallableUnitProperty(iu, IS_ROOT_IU_PROPERTY, Boolean.FALSE.toString());
                        profile.setInstallableUnitProperty(iu, INCLUSION_RULE_PROPERTY, Boolean.FALSE.toString());
                    }
                } catch (Exception e) {
                    log.error(e, e);
                }

                // Records the carried-over values, or null for a unit with no installed
                // counterpart, as profile-property changes in the plan.
                provisioningPlan.setInstallableUnitProfileProperty(iu, IS_ROOT_IU_PROPERTY, rootIUValue);
                provisioningPlan.setInstallableUnitProfileProperty(iu, INCLUSION_RULE_PROPERTY, inclusionRuleValue);
            }

            try {
                if (profile != null) {
                    // Restores the changed flag captured before the writes.
                    profile.setChanged(changed);
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        // clean unpermitted IInstallableUnit props
        if (!isPatchSystemUpdate()) {
            correctUnpermittedRootFeatureProperties(monitor, provisioningPlan);
        }

        // The cast assumes the operation produces a ProfileModificationJob. Without a job the
        // update cannot run and an error is thrown.
        provisioningJob = (ProfileModificationJob) updateOperation.getProvisioningJob(monitor);
        if (provisioningJob == null) {
            throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.noProvJob")); //$NON-NLS-1$
        } else {
            // Runs the default p2 phases except the trust check, so artifact trust prompts are not
            // part of this job.
            IPhaseSet talendPhaseSet = PhaseSetFactory
                    .createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST });
            provisioningJob.setPhaseSet(talendPhaseSet);

            P2Util.checkCancel(monitor);
            String workingProfileId = updateOperation.getProfileId();
            // "_SELF_" names the running profile, so it is resolved to a concrete id for the cache
            // and config calls below.
            if ("_SELF_".equals(workingProfileId)) { //$NON-NLS-1$
                workingProfileId = core.getCurrentProfile(monitor).getProfileId();
            }

            IStudioLiteP2FeatManage featManage = IStudioLiteP2FeatManage.get();
            // The cached bundles-info timestamp file for the working profile is deleted before the
            // job and again after it.
            featManage.deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
            // Captured before the job and before afterUpdated, so a force-shutdown flag set later
            // in this same call does not trigger the exit below.
            boolean needForceShutdown = needForceShutdown();
            log.info("Starting to update, will remove " + this.toBeRemoved.toString() + ",\n----------\nthen install " //$NON-NLS-1$ //$NON-NLS-2$
                    + this.toBeInstalled.toString());

            // When the plan has an installer sub-plan, exclusive simpleconfigurator installation
            // is switched off through the environment info service before the job runs.
            if (updateOperation.getProvisioningPlan().getInstallerPlan() != null) {
                // avoid block exclusive installation for sub plan.
                EnvironmentInfo envInfo = ServiceHelper.getService(
                        org.eclipse.core.runtime.Platform.getBundle("org.talend.studiolite.p2.update").getBundleContext(), //$NON-NLS-1$
                        EnvironmentInfo.class);
                if (envInfo != null) {
                    envInfo.setProperty("org.eclipse.equinox.simpleconfigurator.exclusiveInstallation", Boolean.FALSE.toString()); //$NON-NLS-1$
                }
            }
            try {
                // disable GC before update
                downloadSupport.disableAutoGC(monitor);

                IStatus installationStatus = provisioningJob.run(monitor);
                if (installationStatus.getSeverity() == IStatus.ERROR) {
                    throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.updateFailure", //$NON-NLS-1$
                            P2Util.getDetails(installationStatus)), installationStatus.getException());
                }
            } finally {
                // restore GC
                downloadSupport.restoreAutoGC(monitor);
            }

            // Saves a continuation entry in the preferences and switches the configuration to the
            // profile's bundles.info. The JVM then exits, so nothing after this block runs in this
            // case.
            if (needForceShutdown) {
                IStudioLiteP2Update.get().addContinueUpdateToPref(this);

                featManage.switchConfig(monitor, workingProfileId, "file:org.eclipse.equinox.simpleconfigurator/bundles.info"); //$NON-NLS-1$

                if (CommonsPlugin.isScriptCmdlineMode()) {
                    // In script command-line mode the exit code tells the CI wrapper to restart.
                    System.exit(ApiConstants.EXIT_CI_RESTART);
                } else {
                    log.warn(
                            "Force to shutdown since Studio can't restart automatically for this patch update, please restart manually."); //$NON-NLS-1$
                    // On headless Windows the process waits for Enter before exiting, so the
                    // shutdown message stays readable.
                    if (CommonsPlugin.isHeadless() && EnvironmentUtils.isWindowsSystem()) {
                        System.out.println();
                        System.out.println("Press [Enter] to exit."); //$NON-NLS-1$
                        System.out.println();
                        System.in.read();
                    }
                    System.exit(IApplication.EXIT_OK);
                }

            }

            String defaultProfileId = core.getDefaultProfileId();
            featManage = IStudioLiteP2FeatManage.get();
            featManage.deleteCachedBaseBundlesInfoTimestampFile(workingProfileId);
            // The post-update steps and profile cleanup apply only when the job changed the
            // default profile, not a sub-profile.
            if (defaultProfileId.equals(workingProfileId)) {
                afterUpdated(monitor);
                if (!CommonsPlugin.isScriptCmdlineMode()) {
                    // Writes a launch flag into the exit data so the next start cleans uninstalled
                    // bundles. It is not written in script mode.
                    EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendCleanUninstalledBundles", //$NON-NLS-1$
                            Boolean.TRUE.toString(), false);
                }
                IStudioLiteP2FeatManage.get().clearProfiles(monitor);
            }
        }
    }

    /**
     * Removes root and inclusion-rule property operands for units that are not permitted root
     * features, and makes sure permitted root features being installed are marked root with a
     * STRICT inclusion rule.
     */
    private void correctUnpermittedRootFeatureProperties(IProgressMonitor monitor, IProvisioningPlan provisioningPlan) {
        Boolean correctUnpermittedRootFeatureProperties = false;
        try {
            // A non-blank system property wins over the patch properties, which default to "true".
            // Example: -DpatchSystem.correctRootFeatureProperties=false skips the correction
            // whatever the patch says. A failed patch read leaves the flag false.
            String valueFromSysProps = System.getProperty("patchSystem.correctRootFeatureProperties");//$NON-NLS-1$
            if (StringUtils.isNotBlank(valueFromSysProps)) {
                correctUnpermittedRootFeatureProperties = Boolean.valueOf(valueFromSysProps);
            } else {
                Properties props = getPatchProperties(monitor);
                correctUnpermittedRootFeatureProperties = Boolean
                        .valueOf(props.getProperty("patchSystem.correctRootFeatureProperties", Boolean.TRUE.toString()));//$NON-NLS-1$
            }
        } catch (Throwable e) {
            log.error(e, e);
        }
        if (!correctUnpermittedRootFeatureProperties) {
            return;
        }
        try {
            Collection<String> permittedRootFeatures = P2Util.getPermittedRootFeatures(monitor);
            // The plan's operand list is read by reflection, so removing from it edits the plan in
            // place. The installer plan and the main plan share the same accumulators.
            Field declaredField = ProvisioningPlan.class.getDeclaredField("operands"); //$NON-NLS-N$
            declaredField.setAccessible(true);

            Collection<IInstallableUnit> installingIUs = new HashSet<IInstallableUnit>();
            Map<String, Collection<IInstallableUnit>> propsMap = new HashMap<String, Collection<IInstallableUnit>>();

            ProvisioningPlan installerPlan = (ProvisioningPlan) provisioningPlan.getInstallerPlan();
            if (installerPlan != null) {
                List<Operand> operands = (List<Operand>) declaredField.get(installerPlan);
                if (operands != null) {
                    cleanUnpermittedRootFeatureProperties(permittedRootFeatures, operands, installingIUs, propsMap);
                }
            }

            List<Operand> operands = (List<Operand>) declaredField.get(provisioningPlan);
            if (operands != null) {
                cleanUnpermittedRootFeatureProperties(permittedRootFeatures, operands, installingIUs, propsMap);
            }
            // Resolved units are unwrapped to their original unit before the lookup. Only ids in
            // the permitted set receive properties, and only when the plan has no operand yet for
            // that key and unit.
            installingIUs.forEach(iu -> {
                IInstallableUnit insIU = iu;
                if (iu instanceof ResolvedInstallableUnit) {
                    insIU = ((ResolvedInstallableUnit) iu).getOriginal();
                }
                String id = insIU.getId();
                if (StringUtils.isBlank(id)) {
                    return;
                }
                if (!permittedRootFeatures.contains(id)) {
                    return;
                }
                String IS_ROOT_IU_PROPERTY = "org.eclipse.equinox.p2.type.root"; //$NON-NLS-N$
                String INCLUSION_RULE_PROPERTY = "org.eclipse.equinox.p2.internal.inclusion.rules"; //$NON-NLS-N$

                Collection<IInstallableUnit> rootIus = propsMap.get(IS_ROOT_IU_PROPERTY);
                if (rootIus == null || !rootIus.contains(insIU)) {
                    // Example: a permitted feature being installed with no root operand in either
                    // plan gets root = "true" and inclusion = "STRICT" added.
                    provisioningPlan.setInstallableUnitProfileProperty(insIU, IS_ROOT_IU_PROPERTY, Boolean.TRUE.toString());
                }
                Collection<IInstallableUnit> inclusionRules = propsMap.get(INCLUSION_RULE_PROPERTY);
                if (inclusionRules == null || !inclusionRules.contains(insIU)) {
                    provisioningPlan.setInstallableUnitProfileProperty(insIU, INCLUSION_RULE_PROPERTY, "STRICT"); //$NON-NLS-N$
                }
            });
        } catch (Throwable e) {
            log.error(e, e);
        }
    }

    /**
     * Walks the operands once. Installing units (non-null new side) are collected. Property
     * operands for the root or inclusion keys with a non-null new value are removed when the
     * unit's id is not permitted, or recorded per key when it is. Other operands and units with
     * blank ids stay as they are.
     */
    private void cleanUnpermittedRootFeatureProperties(Collection<String> permittedRootFeatures, List<Operand> operands,
            Collection<IInstallableUnit> installingIUs, Map<String, Collection<IInstallableUnit>> propsMap) {
        InstallableUnitOperand iuOperand;

        Iterator<Operand> iterator = operands.iterator();
        while (iterator.hasNext()) {
            Operand operand = iterator.next();
            if (operand instanceof InstallableUnitOperand) {
                iuOperand = (InstallableUnitOperand) operand;
                IInstallableUnit second = iuOperand.second();
                if (second != null) {
                    installingIUs.add(second);
                }
            } else if (operand instanceof InstallableUnitPropertyOperand) {
                InstallableUnitPropertyOperand propertyOperand = (InstallableUnitPropertyOperand) operand;
                Object second = propertyOperand.second();
                if (second == null) {
                    continue;
                }
                String key = propertyOperand.getKey();
                String IS_ROOT_IU_PROPERTY = "org.eclipse.equinox.p2.type.root"; // //$NON-NLS-N$
                String INCLUSION_RULE_PROPERTY = "org.eclipse.equinox.p2.internal.inclusion.rules"; // //$NON-NLS-N$
                if (!IS_ROOT_IU_PROPERTY.equals(key) && !INCLUSION_RULE_PROPERTY.equals(key)) {
                    continue;
                }
                IInstallableUnit iu = propertyOperand.getInstallableUnit();
                if (iu == null) {
                    continue;
                }
                String id = iu.getId();
                if (StringUtils.isNotBlank(id)) {
                    if (!permittedRootFeatures.contains(id)) {
                        // Uses the iterator's own remove, so the reflected list is changed without
                        // a ConcurrentModificationException.
                        iterator.remove();
                    } else {
                        Collection<IInstallableUnit> collection = propsMap.get(key);
                        if (collection == null) {
                            collection = new HashSet<IInstallableUnit>();
                            propsMap.put(key, collection);
                        }
                        collection.add(iu);
                    }
                }
            }
        }
    }

    /**
     * Runs an already-resolved install operation. An installer sub-plan that would remove units is
     * rejected, because this path cannot apply it.
     */
    private void executeInstallation(IProgressMonitor monitor, InstallOperation installOperation, IStatus installResolveStatus)
            throws Exception {
        // The error message takes its details from the main update operation, which must therefore
        // be non-null when the install status is ERROR.
        if (installResolveStatus.getSeverity() == IStatus.ERROR) {
            throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.resolveError", //$NON-NLS-1$
                    updateOperation.getResolutionDetails()), installResolveStatus.getException());
        }

        IProvisioningPlan installerPlan = installOperation.getProvisioningPlan().getInstallerPlan();
        if (installerPlan != null) {
            IQueryResult<IInstallableUnit> removals = installerPlan.getRemovals().query(QueryUtil.createIUAnyQuery(),
                    monitor);
            if (!removals.isEmpty()) {
                throw new Exception(Messages.getString("StudioLiteP2FeatManage.ex.unhandledInstallerPlan")); //$NON-NLS-1$
            }
        }

        // Uses the same trust-check-free phase set as executeUpdate.
        IPhaseSet talendPhaseSet = PhaseSetFactory
                .createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST });
        P2Util.checkCancel(monitor);

        ProfileModificationJob provisioningJob = (ProfileModificationJob) installOperation.getProvisioningJob(monitor);
        if (provisioningJob == null) {
            throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.noProvJob")); //$NON-NLS-1$
        } else {
            provisioningJob.setPhaseSet(talendPhaseSet);
            P2Util.checkCancel(monitor);

            IStatus installationStatus = provisioningJob.run(monitor);
            if (installationStatus.getSeverity() == IStatus.ERROR) {
                throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.updateFailure", //$NON-NLS-1$
                        P2Util.getDetails(installationStatus)), installationStatus.getException());
            }
        }
    }

    /**
     * Runs only for non-patch-system updates. A target-platform upgrade refreshes launchers when
     * the profile matches the running os/arch/ws, and forces a shutdown if the launcher entry in
     * the exit data could not be updated. Other updates refresh launchers only for old products.
     * Then config.ini, history, metadata cache and code-cache status are refreshed.
     */
    private void afterUpdated(IProgressMonitor monitor) throws Exception {
        if (!isPatchSystemUpdate()) {
            if (P2Util.isUpgradingTargetPlatform()) {
                boolean isProfileOsMatched = UpdateUtils.isProfileOsMatched(
                        IStudioLiteP2Core.get().getDefaultProfile(monitor),
                        org.eclipse.core.runtime.Platform.getOS(),
                        org.eclipse.core.runtime.Platform.getOSArch(),
                        org.eclipse.core.runtime.Platform.getWS());
                if (isProfileOsMatched) {
                    // -Dtalend.studio.p2.upgrade.forceShutdown=true requests a shutdown even when
                    // the launcher update succeeds.
                    if (Boolean.getBoolean("talend.studio.p2.upgrade.forceShutdown")) { //$NON-NLS-1$
                        setForceShutdown(true);
                    }
                    try {
                        updateLauncherFiles(monitor);
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                }
                // When the operation is not an UpdateOperation the flag keeps its prior value,
                // false by default, which leads to the forced shutdown just below.
                updateRuntimeLauncherVersion();
                // force shutdown if the launcher in the exit data couldn't be updated
                if (!isRuntimeLauncherVersionUpdated()) {
                    setForceShutdown(true);
                }
            } else {
                boolean forceUpdateLauncher = forceUpdateLauncher();
                if (forceUpdateLauncher) {
                    try {
                        updateLauncherFiles(monitor);
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            refreshConfigIni();
            // The URI returned from the patch properties feeds the metadata-cache refresh. A null
            // URI is reported there, not thrown.
            URI patchURI = updateEclipseProperties(monitor);
            updateP2MetadataCache(monitor, patchURI);
            // to update current project's codecache's status
            try {
                IRunProcessService.get().updateAllCodeCacheStatus(false);
            } catch (NullPointerException e) {
                try {
                    if (ProjectManager.getInstance().getCurrentProject() != null) {
                        log.error(e, e);
                    }
                } catch (Exception e1) {
                    log.error(e, e);
                    log.error(e1, e1);
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

    }

    /**
     * Returns true when the product version is not newer than the boundary constant.
     */
    private boolean forceUpdateLauncher() {
        // products not newer than this version get their launcher files replaced
        boolean needUpdate = !VersionUtils.productVersionIsNewer(versionWithExpiredLanucher);
        return needUpdate;
    }

    /**
     * Works only for UpdateOperation. Any Throwable counts as not updated, and the outcome is
     * stored for afterUpdated.
     */
    protected void updateRuntimeLauncherVersion() {
        ProfileChangeOperation uo = getUpdateOperation();
        if (uo instanceof UpdateOperation) {
            boolean updated = false;
            try {
                updated = updateRuntimeLauncherVersion((UpdateOperation) uo);
            } catch (Throwable e) {
                updated = false;
                log.error(e.getMessage(), e);
            }
            setRuntimeLauncherVersionUpdated(updated);
        }
    }

    /**
     * Applies the same exit-data edits as the UpdateOperation overload, driven by a plan's
     * operands. An empty or null operand array counts as success, and the first failing edit
     * returns false.
     */
    protected boolean updateRuntimeLauncherVersion(ProvisioningPlan pp) {
        Operand[] updates = pp.getOperands();
        if (updates != null && updates.length > 0) {
            for (Operand op : updates) {
                if (op instanceof InstallableUnitOperand) {
                    InstallableUnitOperand update = (InstallableUnitOperand) op;
                    // The launcher jar is matched by exact id and renamed in the exit data. A
                    // launcher fragment, whose id carries the "org.eclipse.equinox.launcher."
                    // prefix, updates the native library entry instead.
                    if (update.first() != null && "org.eclipse.equinox.launcher".equals(update.first().getId())) { //$NON-NLS-N$
                        boolean succeed = false;
                        try {
                            succeed = updateRuntimeLauncherVersion(update.first(), update.second());
                        } catch (Throwable e) {
                            succeed = false;
                            log.error(e.getMessage(), e);
                        }
                        if (!succeed) {
                            return false;
                        }
                    } else if (update.second() != null
                            && update.second().getId().startsWith("org.eclipse.equinox.launcher.")) { //$NON-NLS-N$
                        boolean succeed = false;
                        try {
                            succeed = updateLauncherLibrary(update.second());
                        } catch (Throwable e) {
                            succeed = false;
                            log.error(e.getMessage(), e);
                        }
                        if (!succeed) {
                            return false;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Walks the user-selected updates. The jar entry is rewritten when the updated unit is the
     * launcher, and the native library entry when the replacement is a launcher fragment. Returns
     * false on the first failure.
     */
    private boolean updateRuntimeLauncherVersion(UpdateOperation uo) {
        Update[] updates = uo.getSelectedUpdates();
        if (updates != null && updates.length > 0) {
            for (Update update : updates) {
                if (update.toUpdate != null && "org.eclipse.equinox.launcher".equals(update.toUpdate.getId())) { //$NON-NLS-N$
                    boolean succeed = false;
                    try {
                        succeed = updateRuntimeLauncherVersion(update.toUpdate, update.replacement);
                    } catch (Throwable e) {
                        succeed = false;
                        log.error(e.getMessage(), e);
                    }
                    if (!succeed) {
                        return false;
                    }
                } else if (update.replacement != null
                        && update.replacement.getId().startsWith("org.eclipse.equinox.launcher.")) { //$NON-NLS-N$
                    boolean succeed = false;
                    try {
                        succeed = updateLauncherLibrary(update.replacement);
                    } catch (Throwable e) {
                        succeed = false;
                        log.error(e.getMessage(), e);
                    }
                    if (!succeed) {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Exit data names the launcher jar as id_version.jar. Example: with "id_1.0.0.jar" present and
     * target "id_2.0.0.jar", the property is rewritten. If the target is already present it
     * returns true, and if neither name is present it returns false.
     */
    private boolean updateRuntimeLauncherVersion(IInstallableUnit from, IInstallableUnit to) throws Exception {
        String exitData = System.getProperty("eclipse.exitdata"); //$NON-NLS-N$
        if (exitData == null) {
            throw new Exception("Exit data not found"); //$NON-NLS-N$
        }
        // to:
        String replacement = to.getId() + "_" + to.getVersion().toString() + ".jar"; //$NON-NLS-N$
        if (exitData.contains(replacement)) {
            // already updated
            return true;
        }
        // from:
        String toBeUpdated = from.getId() + "_" + from.getVersion().toString() + ".jar"; //$NON-NLS-N$
        if (!exitData.contains(toBeUpdated)) {
            return false;
        }
        // replaceAll treats the name as a regex, where each dot matches any character, including
        // the literal dots in the name.
        String newExitData = exitData.replaceAll(toBeUpdated, replacement);
        System.setProperty("eclipse.exitdata", newExitData); //$NON-NLS-N$
        return true;
    }

    private boolean updateLauncherLibrary(IInstallableUnit to) throws Exception {
        String exitData = System.getProperty("eclipse.exitdata"); //$NON-NLS-N$
        if (exitData == null) {
            throw new Exception("Exit data not found"); //$NON-NLS-N$
        }
        // Only Apple Silicon macOS keeps a --launcher.library path, which is repointed at the new
        // fragment's library. On Mac aarch64, fragments for other OSes are ignored as success.
        boolean isMacA64 = "macosx".equals(org.eclipse.core.runtime.Platform.getOS()) //$NON-NLS-N$
                && "aarch64".equals(org.eclipse.core.runtime.Platform.getOSArch());//$NON-NLS-N$
        if (isMacA64) {
            if (!to.getId().contains(".macosx.")) { //$NON-NLS-N$
                return true;
            }
            if (exitData.contains("--launcher.library")) { //$NON-NLS-N$
                String[] split = exitData.split("\n");//$NON-NLS-N$
                int index = -1;
                for (int i = 0; i < split.length; i++) {
                    if ("--launcher.library".equals(split[i])) { //$NON-NLS-N$
                        index = i;
                        break;
                    }
                }
                // The path is the line after the flag. Example: flag at index 3 gives index 4,
                // which must be below the line count. When the flag is not found, -1 becomes 0 and
                // fails the check.
                if (++index > 0 && index < split.length) {
                    String oldLib = split[index];
                    if (StringUtils.isNotBlank(oldLib)) {
                        File installationFolder = new File(
                                org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getPath());
                        File libraryPlugin = new File(installationFolder,
                                "plugins/" + to.getId() + "_" + to.getVersion().toString()); //$NON-NLS-N$
                        if (libraryPlugin.isDirectory()) {
                            File[] listFiles = libraryPlugin.listFiles(new FilenameFilter() {

                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.toLowerCase().endsWith(".so"); //$NON-NLS-N$
                                }
                            });
                            // The new fragment folder must hold exactly one .so file. None or
                            // several leave the exit data unchanged and return false.
                            if (listFiles == null || listFiles.length != 1) {
                                return false;
                            }
                            File libFile = listFiles[0];
                            String newLib = libFile.getCanonicalPath();
                            String newExitData = exitData.replace(oldLib, newLib);
                            System.setProperty("eclipse.exitdata", newExitData); //$NON-NLS-N$
                            return true;
                        }
                        return false;
                    }
                }
                return false;
            }
            return false;
        }

        // other platform, remove the flag "--launcher.library" from exit data
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("--launcher.library", null, true); //$NON-NLS-N$
        return !System.getProperty("eclipse.exitdata").contains("org.eclipse.equinox.launcher.");//$NON-NLS-N$
    }

    /**
     * Skipped in script mode and when there are no update URIs. Only the first URI is used. Each
     * of the five os/arch launchers is tried independently, so one failure is logged and the rest
     * still run. The final info line is logged regardless of failures.
     */
    protected void updateLauncherFiles(IProgressMonitor monitor) throws Exception {
        if (CommonsPlugin.isScriptCmdlineMode()) {
            return;
        }
        Collection<URI> updateUris = downloadSupport.getP2Uris();
        if (updateUris == null || updateUris.isEmpty()) {
            return;
        }
        URI updateSite = updateUris.iterator().next();
        try {
            updateLauncher(monitor, updateSite, "win32", "x86_64"); //$NON-NLS-N$
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        try {
            updateLauncher(monitor, updateSite, "linux", "x86_64"); //$NON-NLS-N$
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        try {
            updateLauncher(monitor, updateSite, "linux", "aarch64"); //$NON-NLS-N$
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        try {
            updateLauncher(monitor, updateSite, "macosx", "x86_64"); //$NON-NLS-N$
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        try {
            updateLauncher(monitor, updateSite, "macosx", "aarch64"); //$NON-NLS-N$
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        log.info("Updated launcher files."); //$NON-NLS-N$
    }

    /**
     * Downloads the zipped launcher for one os/arch and swaps it into the install folder, keeping
     * the old launcher as a .bak.delete backup until the copy is done. When no file can be
     * downloaded it throws, and the existing launcher is left untouched.
     */
    private void updateLauncher(IProgressMonitor monitor, URI updateSite, String os, String osArch) throws Exception, IOException {
        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
        String launcherStorageInP2 = P2Util.getLauncherStorageFileInP2(os, osArch);

        File downloadedFile = null;
        String launcherStorageFullPathInP2 = "launchers/" + launcherStorageInP2; //$NON-NLS-N$
        // Up to three attempts. The first entry of a non-empty result is taken, and the loop stops
        // once that file exists.
        for (int i = 0; i < 3; i++) {
            Map<URI, File> fileFromP2Map = p2Core.getFileFromP2(monitor, updateSite, launcherStorageFullPathInP2);
            if (fileFromP2Map != null && !fileFromP2Map.isEmpty()) {
                downloadedFile = fileFromP2Map.values().iterator().next();
                if (downloadedFile != null && downloadedFile.exists()) {
                    break;
                }
            }
        }

        if (downloadedFile != null && downloadedFile.exists()) {
            File installationFolder = new File(
                    org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getPath());

            String launcherDefaultName = P2Util.getLauncherDefaultName(os, osArch);
            File existingLauncher = new File(installationFolder, launcherDefaultName);
            // A leftover backup is not overwritten. A timestamped name is used instead, so each
            // rename target is new.
            File existingLauncherBackup = new File(existingLauncher.getParent(), existingLauncher.getName() + ".bak.delete"); //$NON-NLS-N$
            if (existingLauncherBackup.exists()) {
                // add timestamp
                existingLauncherBackup = new File(existingLauncher.getParent(),
                        existingLauncher.getName() + "_" + System.currentTimeMillis() + ".bak.delete"); //$NON-NLS-N$
            }
            if (existingLauncher.exists()) {
                // A failed rename throws before anything is copied, leaving the current launcher
                // in place.
                boolean succeed = existingLauncher.renameTo(existingLauncherBackup);
                if (!succeed) {
                    throw new Exception("Can't rename " + existingLauncher + " to " + existingLauncherBackup);
                }
            }

            boolean isMac = "macosx".equals(os); //$NON-NLS-N$

            // Unpacks into a fresh temp folder whose name starts with the storage file name. The
            // folder is deleted after the copy.
            File tmpLauncherStorageFolder = Files.createTempDirectory(launcherStorageInP2).toFile();
            FilesUtils.unzip(downloadedFile.toString(), tmpLauncherStorageFolder.toString(), true);
            // On macOS the launcher is the whole .app folder, copied into the install folder.
            // Other systems replace the single launcher file in place.
            if (isMac) {
                // copy the whole .app folder for mac
                FilesUtils.copyDirectory(new File(tmpLauncherStorageFolder, launcherDefaultName), installationFolder);
            } else {
                File newLauncherFile = new File(tmpLauncherStorageFolder, P2Util.getLauncherFileNameInP2(os, osArch));
                Files.copy(newLauncherFile.toPath(), existingLauncher.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            FilesUtils.deleteFolder(tmpLauncherStorageFolder, true);

            try {
                // Grants execute permission to all users, not only the owner.
                existingLauncher.setExecutable(true, false);
                if (existingLauncher.isDirectory() && "macosx".equals(os)) { //$NON-NLS-N$
                    // for macosx *.app folder, need set sub launcher as executable
                    try {
                        // Inside a .app bundle the real executables live in Contents/MacOS, so
                        // each of them is made executable as well.
                        File launcherFolder = new File(existingLauncher, "Contents/MacOS"); //$NON-NLS-N$
                        if (launcherFolder.exists() && launcherFolder.isDirectory()) {
                            File[] launchers = launcherFolder.listFiles();
                            for (File launcher : launchers) {
                                launcher.setExecutable(true, false);
                            }
                        }
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }

                    // Only when Studio itself runs on macOS, xattr -c -r clears all extended
                    // attributes of the bundle, run from the install folder. The process is
                    // started and not waited on.
                    if ("macosx".equals(org.eclipse.core.runtime.Platform.getOS())) { //$NON-NLS-N$
                        try {
                            List<String> cmdList = new ArrayList<String>();
                            cmdList.add("xattr"); //$NON-NLS-N$
                            cmdList.add("-c"); //$NON-NLS-N$
                            cmdList.add("-r"); //$NON-NLS-N$
                            cmdList.add("./" + existingLauncher.getName()); //$NON-NLS-N$
                            Runtime.getRuntime().exec(cmdList.toArray(new String[0]), null, existingLauncher.getParentFile());
                        } catch (Throwable e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                }

                // delete old launcher
                if (existingLauncherBackup != null && existingLauncherBackup.exists()) {
                    // Backup cleanup errors are logged only, because the new launcher is already
                    // in place.
                    try {
                        if (existingLauncherBackup.isDirectory()) {
                            FilesUtils.deleteFolder(existingLauncherBackup, true);
                        } else {
                            existingLauncherBackup.delete();
                        }
                    } catch (Throwable e) {
                        log.error(e, e);
                    }
                }
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
            return;
        }

        throw new Exception("Can't download file: " + launcherStorageFullPathInP2); //$NON-NLS-N$
    }

    /**
     * config.ini is regenerated only when one of the three branding units is among the units just
     * installed. Errors are logged and never stop the update.
     */
    private void refreshConfigIni() {
        try {
            boolean shouldUpdate = false;
            Collection<IInstallableUnit> newInstalled = getToBeInstalled();
            if (newInstalled != null) {
                shouldUpdate = newInstalled
                        .stream().anyMatch(iu -> StringUtils.equals(iu.getId(), "org.talend.rcp.branding.generic") //$NON-NLS-N$
                                || StringUtils.equals(iu.getId(), "org.talend.rcp.branding.jetl") //$NON-NLS-N$
                                || StringUtils.equals(iu.getId(), "org.talend.rcp.branding.jetl.bigdata")); //$NON-NLS-N$
            }
            if (shouldUpdate) {
                ConfiguratorHelper.updateConfigIni(Utils.getTalendObject());
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Failures, including a missing URI, go to the exception handler and are not thrown to
     * afterUpdated.
     */
    private void updateP2MetadataCache(IProgressMonitor monitor, URI updateURI) throws Exception {
        try {
            if (updateURI == null) {
                throw new Exception("Can't get the update uri to update p2 metadata cache"); //$NON-NLS-N$
            }
            IStudioLiteP2FeatManageUI.get().updateMetadataCacheForUpdateP2(monitor, updateURI);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Records the installed patch in the history and returns the update URI from the patch
     * properties. That URI is read with get(), so it must be stored there as a URI object. Missing
     * properties or a missing version are reported and the history is left unchanged.
     */
    private URI updateEclipseProperties(IProgressMonitor monitor) throws Exception {
        Properties props = getPatchProperties(monitor);
        if (props == null) {
            // without patch properties nothing can be updated, report it
            ExceptionHandler.process(new Exception("Can't find patch.properties file")); //$NON-NLS-1$
            return null;
        } else {
            URI latestURI = (URI) props.get("talend.studio.p2.update"); //$NON-NLS-1$
            final String latestVersion = props.getProperty("product.version"); //$NON-NLS-1$
            final String latestPatchName = props.getProperty("patch.name"); //$NON-NLS-1$
            if (StringUtils.isBlank(latestVersion)) {
                // version can't be define we should not proceed to update install history
                ExceptionHandler.process(new Exception("Can't find version from patch, can't update Studio version")); //$NON-NLS-1$
            } else {
                IInstalledPatchService installedPatchService = IInstalledPatchService.get();
                if (installedPatchService != null) {

                    boolean updateHistory = true;

                    try {
                        MavenArtifact lastInstalledP2Patch = installedPatchService.getLastIntalledP2Patch();
                        if (lastInstalledP2Patch != null) { // not null
                            // Null-safe comparison with null treated as less. Example: new "8.0.2"
                            // against last "8.0.1" is positive, so history is written. An equal
                            // version is skipped.
                            int compare = StringUtils.compare(latestVersion, lastInstalledP2Patch.getVersion(), true);
                            if (compare <= 0) { // new version lower or equal
                                updateHistory = false;
                            }
                        }
                    } catch (Exception e) {
                        log.error(e, e);
                    }

                    if (updateHistory) {
                        // History entry format: "org.talend.studio.patch.updatesite,<patch
                        // name>,<version>".
                        final String installedInfo = "org.talend.studio.patch.updatesite," + latestPatchName //$NON-NLS-1$
                                + "," + latestVersion; //$NON-NLS-1$
                        // update history
                        installedPatchService.updatePatchInstalled(installedInfo, latestVersion, "Updated by studio lite"); //$NON-NLS-1$
                    }
                }
            }
            return latestURI;
        }
    }

    /**
     * Single access point to the patch properties used by validate, root-feature correction and
     * the history update. Any caching is up to DownloadSupport.
     */
    public Properties getPatchProperties(IProgressMonitor monitor) throws Exception {
        return downloadSupport.getPatchProperties(monitor);
    }

    @Override
    public void setProperty(String key, Object value) {
        props.put(key, value);
    }

    public Object getProperty(String key) {
        return props.get(key);
    }
}
