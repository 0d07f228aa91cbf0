package org.talend.studiolite.p2.api;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.json.JSONObject;

/**
 * <p>
 * Additional service interface added beyond that which is defined by the Eclipse P2 SDK to facilitate features
 * management and manipulation.
 * </p>
 *
 */
public interface IStudioLiteP2FeatManage extends IStudioLiteService {

    /**
     * Returns feature ids as strings, not installable units like the getters below.
     */
    public Collection<String> getFeaturesPermited(IProgressMonitor monitor) throws Exception;

    public Collection<IInstallableUnit> get3rdPartyFeatures(IProgressMonitor monitor) throws Exception;

    public Collection<IInstallableUnit> getFeatures(IProgressMonitor monitor, Collection<String> profileIds) throws Exception;

    /**
     * This overload adds a query string on top of the profile ids.
     */
    public Collection<IInstallableUnit> getFeatures(IProgressMonitor monitor, Collection<String> profileIds, String query)
            throws Exception;

    public IQueryResult<IInstallableUnit> getCurrentFeatures(IProgressMonitor monitor) throws Exception;

    public IQueryResult<IInstallableUnit> getCurrentIUs(IProgressMonitor monitor) throws Exception;

    /**
     * Replaces the cached result of getCurrentFeatures; null makes the next call query the profile again.
     */
    public void setCurrentFeatures(IQueryResult<IInstallableUnit> curFeatures);

    /**
     * Replaces the cached result of getCurrentIUs; null makes the next call query the profile again.
     */
    public void setCurrentIUs(IQueryResult<IInstallableUnit> curIUs);

    public String getDefaultProfileId();

    public void setDefaultProfileId(String profileId);

    /**
     * The earliest snapshot of the default profile that holds a feature, which holds the built-in features; null
     * when there is none.
     */
    public IProfile getFirstWorkingProfileSnapshot(IProgressMonitor monitor) throws Exception;

    /**
     * Unlike getCurrentFeatures, this works on the given profile instead of the current one.
     */
    public IQueryResult<IInstallableUnit> getCurrentFeaturesOfTargetProfile(IProgressMonitor monitor, IProfile profile)
            throws Exception;

    public IQueryResult<IInstallableUnit> getDefaultProfileFeatures(IProgressMonitor monitor) throws Exception;

    /**
     * Creates the profile newProfileId from sourceProfileId and returns it.
     */
    public IProfile cloneProfile(IProgressMonitor monitor, String sourceProfileId, String newProfileId) throws Exception;

    public IQueryResult<IInstallableUnit> getBuiltinFeatures(IProgressMonitor monitor) throws Exception;

    public Collection<IInstallableUnit> getRequirements(IProgressMonitor monitor, IProfile profile, IInstallableUnit iu,
            boolean checkLatest, boolean cascade) throws Exception;

    public void clearProfiles(IProgressMonitor monitor) throws Exception;

    public String getSettingsFilePath();

    public void installFeatures(IProgressMonitor monitor, IProfile targetProfile, ProvisioningContext context,
            Collection<IInstallableUnit> iusToInstall, boolean updateProjectFeatList) throws Exception;

    /**
     * Returns a hook that installRequiredFeatures takes back. Run this first, for the same
     * project, before installing.
     */
    public IStudioLiteP2Service.ValidateRequiredFeaturesHook validateRequiredFeatures(IProgressMonitor monitor, Project project)
            throws Exception;

    public int installRequiredFeatures(IProgressMonitor monitor, IStudioLiteP2Service.ValidateRequiredFeaturesHook hook,
            Project project) throws Exception;

    /**
     * The hook returned here is the input of showUpdateProjectRequiredFeaturesWizard.
     */
    public IStudioLiteP2Service.ValidatePotentialFeaturesHook validatePotentialFeatures(IProgressMonitor monitor,
            Project project) throws Exception;

    public IStudioLiteP2Service.ValidateMergingFeaturesHook validateMergingFeatures(IProgressMonitor monitor, Project project,
            Set<String> names) throws Exception;

    int showUpdateProjectRequiredFeaturesWizard(IProgressMonitor monitor, IStudioLiteP2Service.ValidatePotentialFeaturesHook hook,
            Project proj) throws Exception;

    int adaptFeaturesForProject(IProgressMonitor monitor, Project project) throws Exception;

    /**
     * File locations. The profile variants below take a profile id; the others do not.
     */
    File getOriginalBundlesInfoFile();

    File getP2CacheFolder();

    File getCachedBundlesFolder();

    File getProfileCachedBundlesFolder(String profileId);

    File getCachedBundlesInfoFile(String profileId);

    /**
     * Switch the configuration when needed to the given profile and its simpleconfigurator config URL.
     */
    public void switchConfig(IProgressMonitor monitor, String profileId, String configUrl) throws Exception;

    /**
     * Delete the cached base bundles info timestamp file.
     */
    public void deleteCachedBaseBundlesInfoTimestampFile(String profileId) throws Exception;
    
    public void onProjectDeletion(IProgressMonitor monitor, IProject project) throws Exception;

    /**
     * Its result type matches the needToActive and needToInstall sets of
     * showRequiredFeatureDialog.
     */
    public Set<IStudioLiteP2Service.IInstallableUnitInfo> calAllRequiredFeature(IProgressMonitor monitor, String projectPath,
            boolean isFilteByLicense) throws Exception;

    public boolean showRequiredFeatureDialog(Set<IStudioLiteP2Service.IInstallableUnitInfo> needToActive,
            Set<IStudioLiteP2Service.IInstallableUnitInfo> needToInstall) throws Exception;

    public boolean isCmdInstalled();

    boolean validateInstalledFeaturesFromLicense(IProgressMonitor monitor) throws Exception;

    boolean checkProjectCompatibility(IProgressMonitor monitor, Project project) throws Exception;
    
    Collection<String> getTopFeatures(JSONObject license) throws Exception;

    /**
     * Same service lookup pattern as IStudioLiteP2Core.get().
     */
    public static IStudioLiteP2FeatManage get() throws Exception {
        return P2Util.getServiceImpl(IStudioLiteP2FeatManage.class);
    }
}
