package org.talend.core.service;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.model.general.Project;
import org.talend.core.model.update.IStudioUpdateConfig;

import host.stubs.HostServices;

/**
 * Host stand-in: the host studio's service for features and updates through p2, which the plug-ins implement and
 * register; the host reaches the implementation through {@link #get()}.
 */
public interface IStudioLiteP2Service {

    String getProfileIdForProject(String projTechnicalName, boolean isRemoteProject);

    void onProjectDeletion(IProgressMonitor monitor, IProject deletedProj) throws Exception;

    void setProfileKey(String profKey) throws Exception;

    String getProfileKey() throws Exception;

    /**
     * @return true when the studio must restart
     */
    boolean preload(IProgressMonitor monitor) throws Exception;

    boolean isContinueUpdate() throws Exception;

    UpdateSiteConfig getUpdateSiteConfig(IProgressMonitor monitor) throws Exception;

    CheckUpdateHook checkForUpdate(IProgressMonitor monitor) throws Exception;

    boolean performUpdate(IProgressMonitor monitor, CheckUpdateHook hook) throws Exception;

    void cleanM2(IProgressMonitor monitor);

    ValidateRequiredFeaturesHook validateRequiredFeatures(IProgressMonitor monitor, Project proj) throws Exception;

    ValidateMergingFeaturesHook validateMergingFeatures(IProgressMonitor monitor, Project proj,
            Set<String> backupedFeaturesTempFiles) throws Exception;

    int showMergingFeaturesWizard(ValidateMergingFeaturesHook hook, Project proj) throws Exception;

    int installRequiredFeatures(IProgressMonitor monitor, ValidateRequiredFeaturesHook hook, Project proj)
            throws Exception;

    int showInstallRequiredFeaturesWizard(ValidateRequiredFeaturesHook hook, Project proj) throws Exception;

    ValidatePotentialFeaturesHook validatePotentialFeatures(IProgressMonitor monitor, Project proj) throws Exception;

    int showUpdateProjectRequiredFeaturesWizard(IProgressMonitor monitor, ValidatePotentialFeaturesHook hook,
            Project proj) throws Exception;

    /**
     * @return 0 nothing to do, 1 restart, 2 cancel
     */
    int adaptFeaturesForProject(IProgressMonitor monitor, Project proj) throws Exception;

    void setLocalPatches(Collection<String> localPatchUris) throws Exception;

    Set<IInstallableUnitInfo> calAllRequiredFeature(IProgressMonitor monitor, String projectPath,
            boolean isFilteByLicense) throws Exception;

    boolean showMissingFeatureWizard(IProgressMonitor monitor, Set<IInstallableUnitInfo> requiredFeatureSet)
            throws Exception;

    URI toURI(String path) throws Exception;

    Set<String> getStudioInstalledFeatures(IProgressMonitor monitor, boolean includeTransitive) throws Exception;

    void registCheckUpdateListener(AbsCheckUpdateListener listener) throws Exception;

    void unregistCheckUpdateListener(AbsCheckUpdateListener listener) throws Exception;

    void resetRestartParams();

    void closingStudioGUI(boolean restart);

    boolean checkProjectCompatibility(IProgressMonitor monitor, Project proj) throws Exception;

    boolean adaptNewProjectVersion(IProgressMonitor monitor, Map<String, String> props) throws Exception;

    void setupTmcUpdate(IProgressMonitor monitor, IStudioUpdateConfig updateConfig) throws Exception;

    boolean removeM2() throws Exception;

    void saveRemoveM2(boolean remove) throws Exception;

    void handleTmcUpdateObserve(boolean trunOn);

    boolean isUpdateManagedByTmc(IProgressMonitor monitor);

    boolean isCompatibleUpdate() throws Exception;

    String getCompatibleMessage() throws Exception;

    /**
     * @return the registered implementation, or null when none is registered
     */
    static IStudioLiteP2Service get() {
        return HostServices.get(IStudioLiteP2Service.class);
    }

    interface IInstallableUnitInfo {

        String getId();

        String getName();
    }

    interface UpdateSiteConfig {

        String getTmcUpdate(IProgressMonitor monitor) throws Exception;

        Collection<URI> getUpdates(IProgressMonitor monitor) throws Exception;

        Collection<URI> getLocalUpdates(IProgressMonitor monitor) throws Exception;

        boolean isEnableTmcUpdateSettings(IProgressMonitor monitor) throws Exception;

        boolean isOverwriteTmcUpdateSettings(IProgressMonitor monitor) throws Exception;

        void resetToDefault(IProgressMonitor monitor) throws Exception;

        void enableBasicAuth(String uri, boolean enable) throws Exception;

        boolean isEnabledBasicAuth(String uri) throws Exception;
    }

    interface CheckUpdateHook {

        boolean hasUpdate();

        boolean performUpdate(IProgressMonitor monitor) throws Exception;

        boolean needForceShutdown();

        boolean needRestartToContinue();

        boolean isPatchSystemUpdate();

        @SuppressWarnings("rawtypes")
        Collection getUninstalledIUs();
    }

    interface ValidateRequiredFeaturesHook {

        boolean isMissingRequiredFeatures();

        Collection<IInstallableUnitInfo> getMissingRequiredFeatures();
    }

    interface ValidateMergingFeaturesHook {

        Set<IInstallableUnitInfo> getNewlyActivatedFeatures();

        Set<IInstallableUnitInfo> getDeActivatedFeatures();
    }

    interface ValidatePotentialFeaturesHook {

        boolean hasPotentialFeatures();

        Collection<? extends IInstallableUnitInfo> getPotentialFeatures();
    }

    /** Told before each check for updates. */
    abstract class AbsCheckUpdateListener {

        public void beforeCheckUpdate(IProgressMonitor monitor) throws Exception {
            // nothing by default
        }
    }

    abstract class AbsStudioLiteP2Exception extends Exception {

        private static final long serialVersionUID = 1L;

        protected AbsStudioLiteP2Exception(String message) {
            super(message);
        }

        public abstract String getErrorCode();
    }

    enum ICompatibilityPriority {
        error,
        warn
    }
}
