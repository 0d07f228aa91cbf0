package org.talend.studiolite.p2.api;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.swt.widgets.Control;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * <p>
 * Additional service interface added beyond that which is defined by the Eclipse P2 SDK to facilitate features
 * management and manipulation in the User Interface.
 * </p>
 *
 */
public interface IStudioLiteP2FeatManageUI extends IStudioLiteService {

    /**
     * A method to let the feature manager UI provider load the cached metadata directly.
     */
    public IQueryable<IInstallableUnit> getCachedP2Metadatas(IProgressMonitor monitor) throws Exception;

    public void updateMetadataCacheForUpdateP2(IProgressMonitor monitor, URI updateBaseUri) throws Exception;

    public Collection<String> getFeaturesShownInFeatManager(IProgressMonitor monitor) throws Exception;

    /**
     * This overload narrows the result by a type string.
     */
    public Collection<String> getFeaturesShownInFeatManager(IProgressMonitor monitor,String type) throws Exception;

    int showMergingFeaturesWizard(Set<IStudioLiteP2Service.IInstallableUnitInfo> newlyActivatedFeatures,
            Set<IStudioLiteP2Service.IInstallableUnitInfo> deactivatedFeatures) throws Exception;

    IFeatManageToolbarHook getFeatManageToolbarHook();

    void showNotification();

    void handleTmcUpdateObserve(boolean enable);
    
    /**
     * This is the read side of setRestartRequired.
     */
    public boolean restartRequired();
    
    public void setRestartRequired(boolean restart);

    /**
     * Same signature as IStudioLiteP2FeatManage.showRequiredFeatureDialog.
     */
    boolean showRequiredFeatureDialog(Set<IStudioLiteP2Service.IInstallableUnitInfo> needToActive,
            Set<IStudioLiteP2Service.IInstallableUnitInfo> needToInstall) throws Exception;

    /**
     * Ask to continue or not for a new or changed project settings after updating.
     */
    boolean adaptNewProjectVersion(IProgressMonitor monitor, Map<String, String> newStudioIds) throws Exception;

    void checkCredentials(Collection<URI> uris) throws Exception;
    Map<String, List<String>> getAllCategoryFeatureMap(String type);

    /**
     * Service lookup through P2Util, as in the other service interfaces.
     */
    public static IStudioLiteP2FeatManageUI get() throws Exception {
        return P2Util.getServiceImpl(IStudioLiteP2FeatManageUI.class);
    }

    /**
     * Form to select the main or maintenance update branch.
     */
    public interface IPatchBranchOptionForm {

        Control getControl();

        boolean isMainBranchSelected();

        boolean isMaintenanceSelected();

        /**
         * A Supplier<Void> can only return null, so it serves as a no-argument callback; the
         * main-branch listener has the same contract.
         */
        void setOnMaintenanceBranchSelectedListener(Supplier<Void> listener);

        void setOnMainBranchSelectedListener(Supplier<Void> listener);
    }

    public interface IFeatManageToolbarHook {

        void highlightUpdate(boolean enable);
    }
}
