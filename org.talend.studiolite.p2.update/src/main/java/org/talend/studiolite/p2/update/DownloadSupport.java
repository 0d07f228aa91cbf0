/*
 * Downloads the artifacts that an update of the default profile needs into the local p2 cache,
 * without installing them. download first resolves an UpdateOperation over every IU in the default
 * profile against the configured repositories and runs its job with only the collect phase. If the
 * profile's recorded os/arch/ws differs from the running platform, it then plans a change of the
 * profile's environments property and runs that plan with only the collect phase too, fetching the
 * artifacts for the current platform. Patch properties are read once and cached. disableAutoGC and
 * restoreAutoGC share origGcEnableMap and must be called as a pair around provisioning.
 */
package org.talend.studiolite.p2.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.LiteP2Exception;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.update.i18n.Messages;

public class DownloadSupport {

    private static final Logger log = Logger.getLogger(DownloadSupport.class);

    /**
     * Repository locations given to the constructor; download treats null and empty alike when it
     * builds the second provisioning context.
     */
    private Collection<URI> p2Uris;

    /**
     * Each preference node that disableAutoGC changed, mapped to its previous gc_enabled value; a
     * null value means the key was absent before. restoreAutoGC consumes and clears it.
     */
    private Map<IEclipsePreferences, String> origGcEnableMap = new HashMap<>();

    /**
     * Cache filled by the first getPatchProperties call; stays null while nothing has been read.
     */
    private Properties props;

    public DownloadSupport(Collection<URI> p2Uris) {
        super();
        this.p2Uris = p2Uris;
    }

    public Collection<URI> getP2Uris() {
        return this.p2Uris;
    }

    /**
     * Reads only once; later calls return the same object whatever monitor they pass. If the read
     * throws, props stays null and the next call tries again.
     */
    public Properties getPatchProperties(IProgressMonitor monitor) throws Exception {
        if (this.props == null) {
            this.props = IStudioLiteP2Update.get().readLatestUpdateProps(monitor, getP2Uris());
        }
        return this.props;
    }

    /**
     * Lookup order is a non-blank system property, then the patch properties, then defaultValue; a
     * system property of "  " counts as blank and falls through. Reading the patch properties may
     * hit the repositories on the first call.
     */
    public String getPatchParameter(IProgressMonitor monitor, String key, String defaultValue) throws Exception {
        String valueFromSysProps = System.getProperty(key);
        if (StringUtils.isNotBlank(valueFromSysProps)) {
            return valueFromSysProps;
        }
        Properties props = getPatchProperties(monitor);
        return props.getProperty(key, defaultValue);
    }

    public void download(IProgressMonitor monitor) throws Exception {
        monitor.setTaskName(Messages.getString("DownloadSupport.download")); //$NON-NLS-1$
        log.info(Messages.getString("DownloadSupport.download")); //$NON-NLS-1$

        IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();

        IProfile defProfile = p2Core.getDefaultProfile(monitor);
        String defProfileId = defProfile.getProfileId();
        P2Util.checkCancel(monitor);

        // Every installed IU is offered as an update candidate, not just the root features.
        Set<IInstallableUnit> installedIUs = defProfile.query(QueryUtil.createIUAnyQuery(), monitor).toSet();

        ProvisioningSession session = p2Core.getSession();
        UpdateOperation updateOperation = new UpdateOperation(session, installedIUs);
        updateOperation.setProfileId(defProfileId);
        IProvisioningAgent provisioningAgent = session.getProvisioningAgent();
        ProvisioningContext context = P2Util.createProvisioningContext(provisioningAgent, this.p2Uris);
        updateOperation.setProvisioningContext(context);
        P2Util.checkCancel(monitor);
        // resolveModal blocks until resolution ends; CANCEL and ERROR abort the whole download,
        // while any other status continues.
        IStatus resolveStatus = updateOperation.resolveModal(monitor);
        if (resolveStatus.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        } else if (resolveStatus.getSeverity() == IStatus.ERROR) {
            LiteP2Exception ex = new LiteP2Exception("RESOLVE_FAILED", updateOperation.getResolutionDetails());
            ex.initCause(resolveStatus.getException());
            throw ex;
        } else if (resolveStatus.getCode() != UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            ProfileModificationJob provisioningJob = (ProfileModificationJob) updateOperation.getProvisioningJob(monitor);
            // Only the collect phase runs, so artifacts are fetched into the cache and no install
            // or configure phase touches the installation.
            IPhaseSet talendPhaseSet = PhaseSetFactory
                    .createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_COLLECT });
            provisioningJob.setPhaseSet(talendPhaseSet);
            P2Util.checkCancel(monitor);

            IStatus installationStatus = provisioningJob.run(monitor);// Download files
            if (installationStatus.getSeverity() == IStatus.ERROR) {
                throw new Exception(Messages.getString("CheckUpdateHookImpl.ex.updateFailure", //$NON-NLS-1$
                        P2Util.getDetails(installationStatus)), installationStatus.getException());
            }
        }

        // Download other OS and Arch
        if (Boolean.valueOf(System.getProperty("studio.update.download.os", Boolean.TRUE.toString())) //$NON-NLS-1$
                && !P2Util.isUpgradingTargetPlatform()) {
            // This step runs unless studio.update.download.os is set to something other than
            // "true" (case-insensitive) or the target platform is being upgraded.
            String curOS = Platform.getOS();
            String curArch = Platform.getOSArch();
            String curWs = Platform.getWS();

            boolean isProfileOsMatched = UpdateUtils.isProfileOsMatched(defProfile, curOS, curArch, curWs);
            if (!isProfileOsMatched) {
                // Builds a comma-separated key=value list from the existing environments,
                // overwriting the three platform keys and keeping all others; e.g. a linux profile
                // run on win32 ends up with osgi.os=win32 plus its other entries, in the map's
                // iteration order.
                StringBuilder newEnvProp = new StringBuilder();
                String envPropStr = defProfile.getProperty(IProfile.PROP_ENVIRONMENTS);
                Map<String, String> props = UpdateUtils.getProperties(envPropStr);
                props.put("osgi.os", curOS); //$NON-NLS-1$
                props.put("osgi.arch", curArch); //$NON-NLS-1$
                props.put("osgi.ws", curWs); //$NON-NLS-1$
                for (Map.Entry<String, String> entry : props.entrySet()) {
                    if (newEnvProp.length() > 0) {
                        newEnvProp.append(","); //$NON-NLS-1$
                    }
                    newEnvProp.append(entry.getKey());
                    newEnvProp.append("="); //$NON-NLS-1$
                    newEnvProp.append(entry.getValue());
                }

                IPlanner planner = p2Core.getPlanner();
                IProfileChangeRequest changeRequest = planner.createChangeRequest(defProfile);
                // The change request sets only the environments property, so the planner works out
                // which IUs the new platform makes applicable.
                changeRequest.setProfileProperty(IProfile.PROP_ENVIRONMENTS, newEnvProp.toString());
                P2Util.checkCancel(monitor);

                // Copying into a HashSet drops duplicate URIs; a null or empty p2Uris yields an
                // empty set.
                Collection<URI> updateUris = new HashSet<URI>();
                if (this.p2Uris != null && !this.p2Uris.isEmpty()) {
                    updateUris.addAll(this.p2Uris);
                }
                context = P2Util.createProvisioningContext(provisioningAgent, updateUris);
                // The IUs from the cached metadata are handed to the planner in addition to what
                // the repositories provide.
                context.setExtraInstallableUnits(new ArrayList<IInstallableUnit>(IStudioLiteP2FeatManageUI.get()
                        .getCachedP2Metadatas(monitor).query(QueryUtil.createIUAnyQuery(), monitor).toSet()));

                IProvisioningPlan provisioningPlan = planner.getProvisioningPlan(changeRequest, context, monitor);
                IStatus status = provisioningPlan.getStatus();
                if (status.getSeverity() == IStatus.CANCEL) {
                    throw new OperationCanceledException();
                } else if (status.getSeverity() == IStatus.ERROR) {
                    throw new LiteP2Exception("RESOLVE_FAILED", P2Util.getDetails(status));
                } else if (status.getCode() != UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
                    IPhaseSet talendPhaseSet = PhaseSetFactory
                            .createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_COLLECT });

                    P2Util.checkCancel(monitor);
                    // The plan runs with only the collect phase, which downloads the artifacts it
                    // names.
                    IStatus result = PlanExecutionHelper.executePlan(provisioningPlan, p2Core.getEngine(),
                            talendPhaseSet, context, monitor);

                    if (result.getSeverity() == IStatus.ERROR) {
                        throw new Exception(P2Util.getDetails(result), result.getException());
                    }
                    // A CANCEL result is raised as an error only when the monitor itself is not
                    // canceled; if the user canceled, the method goes on and reports completion.
                    if (monitor != null) {
                        if (!monitor.isCanceled()) {
                            if (result.getSeverity() == IStatus.CANCEL) {
                                throw new Exception(result.getMessage() + ". " + P2Util.getDetails(result), //$NON-NLS-1$
                                        result.getException());
                            }
                        }
                    }
                }
            }
        }

        monitor.setTaskName(Messages.getString("DownloadSupport.download.done")); //$NON-NLS-1$
        log.info(Messages.getString("DownloadSupport.download.done")); //$NON-NLS-1$
    }

    /**
     * Call before provisioning and pair with restoreAutoGC. Scopes are tried in order instance,
     * configuration, default. The short-circuit || stops at the first scope that defines
     * gc_enabled, so at most one scope is changed. If none defines it, "false" is written to the
     * configuration scope and recorded as absent, so restoreAutoGC removes it.
     */
    public void disableAutoGC(IProgressMonitor monitor) throws Exception {
        // Clearing drops any record left by an earlier call that was never restored.
        origGcEnableMap.clear();
        String key = "gc_enabled"; //$NON-NLS-1$
        String value = Boolean.FALSE.toString();
        boolean updated = false;
        updated = updated || updatePreference(origGcEnableMap,
                InstanceScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector"), key, value); //$NON-NLS-1$
        IEclipsePreferences confPref = ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector"); //$NON-NLS-1$
        updated = updated || updatePreference(origGcEnableMap, confPref, key, value);
        updated = updated || updatePreference(origGcEnableMap,
                DefaultScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector"), key, value); //$NON-NLS-1$
        if (!updated) {
            // No scope defined the key, so the configuration node is recorded with null and
            // restoreAutoGC will remove the key instead of writing a value.
            origGcEnableMap.put(confPref, null);
            confPref.put(key, value);
        }
    }

    /**
     * Writes back each recorded value, or removes the key where the record is null, then clears
     * the map so a second call does nothing.
     */
    public void restoreAutoGC(IProgressMonitor monitor) throws Exception {
        origGcEnableMap.forEach((k, v) -> {
            if (v == null) {
                k.remove("gc_enabled"); //$NON-NLS-1$
            } else {
                k.put("gc_enabled", v); //$NON-NLS-1$
            }
        });
        origGcEnableMap.clear();
    }

    /**
     * Returns true whenever the node defines the key, even if it is left unchanged; this is what
     * stops the scope search. The old value is recorded and replaced only when it differs
     * case-insensitively. For example, an instance value of "FALSE" records nothing and returns
     * true, so no other scope is touched.
     */
    private boolean updatePreference(Map<IEclipsePreferences, String> origValueMap, IEclipsePreferences pref, String key,
            String newValue) {
        if (pref != null) {
            String prefValue = pref.get(key, null);
            if (prefValue != null) {
                if (!prefValue.equalsIgnoreCase(newValue)) {
                    origValueMap.put(pref, prefValue);
                    pref.put(key, newValue);
                }
                return true;
            }
        }
        return false;
    }

}
