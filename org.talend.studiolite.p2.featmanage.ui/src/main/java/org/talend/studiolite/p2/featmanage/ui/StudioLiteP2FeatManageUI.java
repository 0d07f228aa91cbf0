package org.talend.studiolite.p2.featmanage.ui;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.core.service.IStudioLiteP2Service.IInstallableUnitInfo;
import org.talend.studiolite.p2.api.ApiConstants;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.dialog.MergeFeaturesDialog;
import org.talend.studiolite.p2.featmanage.ui.dialog.NotificationPopUp;
import org.talend.studiolite.p2.featmanage.ui.dialog.PageData;
import org.talend.studiolite.p2.featmanage.ui.dialog.ShowRequiredFeatureDialog;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.manager.UpdateNotifierManager;
import org.talend.studiolite.p2.featmanage.ui.model.AbsFeatManageIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.CategoryIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.FeatureIndexModel;
import org.talend.studiolite.p2.featmanage.ui.toolbar.FeatManageToolbarContribution;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageXMLParseManager;

/**
 * The feature manager UI service. The p2 metadata the feature manager works on is kept in a local metadata
 * repository under the configuration area (metadata/updates), filled once per session with the units of the
 * configured update sites, or, when -Dtalend.studio.p2.metadataCache.sync.disable=true, used as last filled.
 */
public class StudioLiteP2FeatManageUI implements IStudioLiteP2FeatManageUI {

    private IMetadataRepository cachedMetadata;

    private volatile boolean restartRequired;

    @Override
    public void init(IProgressMonitor monitor) throws Exception {
        // nothing to set up before the first use
    }

    @Override
    public void dispose() {
        // nothing held outside the cache
    }

    @Override
    public void preload(IProgressMonitor monitor) throws Exception {
        getCachedP2Metadatas(monitor);
    }

    @Override
    public void clearCache(IProgressMonitor monitor) {
        clearP2ServiceCache(monitor);
    }

    /**
     * The update sites changed: the cache is filled again on its next use.
     */
    @Override
    public synchronized void clearP2ServiceCache(IProgressMonitor monitor) {
        cachedMetadata = null;
    }

    @Override
    public synchronized IQueryable<IInstallableUnit> getCachedP2Metadatas(IProgressMonitor monitor) throws Exception {
        if (cachedMetadata == null) {
            if (Boolean.getBoolean(ApiConstants.PARAM_DISABLE_P2_METADATA_CACHE_SYNC)) {
                cachedMetadata = openCache(monitor);
            } else {
                try {
                    fillCache(monitor, IStudioLiteP2Core.get().getUpdateUris());
                } catch (Exception e) {
                    // an unreachable site leaves the cache as last filled
                    ExceptionHandler.process(e);
                    cachedMetadata = openCache(monitor);
                }
            }
        }
        return cachedMetadata;
    }

    /**
     * After an update, the cache holds the units of the site the update came from.
     */
    @Override
    public synchronized void updateMetadataCacheForUpdateP2(IProgressMonitor monitor, URI updateBaseUri) throws Exception {
        fillCache(monitor, List.of(updateBaseUri));
    }

    private void fillCache(IProgressMonitor monitor, Collection<URI> sites) throws Exception {
        IMetadataRepositoryManager manager = IStudioLiteP2Core.get().getP2Agent().getService(IMetadataRepositoryManager.class);
        Set<IInstallableUnit> units = new HashSet<>();
        for (URI site : sites) {
            units.addAll(manager.loadRepository(site, monitor).query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet());
        }
        IMetadataRepository cache = openCache(monitor);
        cache.executeBatch(m -> {
            cache.removeAll();
            cache.addInstallableUnits(units);
        }, monitor);
        cachedMetadata = cache;
    }

    /**
     * The cache repository, made when missing; it is kept out of the repositories the manager knows, so neither the
     * UI nor the planner sees it as a site.
     */
    private IMetadataRepository openCache(IProgressMonitor monitor) throws Exception {
        IMetadataRepositoryManager manager = IStudioLiteP2Core.get().getP2Agent().getService(IMetadataRepositoryManager.class);
        File folder = new File(new File(Platform.getConfigurationLocation().getURL().getFile()),
                FeatManageUIConstants.PLUGIN_ID + "/" + FeatManageUIConstants.FOLDER_METADATA_CACHE + "/" //$NON-NLS-1$ //$NON-NLS-2$
                        + FeatManageUIConstants.FOLDER_METADATA_UPDATES_CACHE);
        URI location = folder.toURI();
        IMetadataRepository cache;
        try {
            cache = manager.loadRepository(location, monitor);
        } catch (ProvisionException e) {
            cache = manager.createRepository(location, "Feature manager metadata cache", //$NON-NLS-1$
                    IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of(IRepository.PROP_SYSTEM, Boolean.TRUE.toString()));
        }
        manager.removeRepository(location);
        return cache;
    }

    /**
     * @return the feature groups of the cached metadata that category.xml lists
     */
    @Override
    public Collection<String> getFeaturesShownInFeatManager(IProgressMonitor monitor) throws Exception {
        Set<String> listed = new HashSet<>();
        FeatManageXMLParseManager.getAllParseCategory().values().forEach(category -> collectFeatures(category, listed));
        return shown(monitor, listed);
    }

    /**
     * @return the feature groups shown in the feature manager under the category named by the type (ignoring case),
     *         at any depth; all of them for a blank type
     */
    @Override
    public Collection<String> getFeaturesShownInFeatManager(IProgressMonitor monitor, String type) throws Exception {
        if (StringUtils.isBlank(type)) {
            return getFeaturesShownInFeatManager(monitor);
        }
        Set<String> listed = new HashSet<>();
        FeatManageXMLParseManager.getAllParseCategory().values().forEach(category -> collectFeatures(category, type, listed));
        return shown(monitor, listed);
    }

    private Collection<String> shown(IProgressMonitor monitor, Set<String> featureIds) throws Exception {
        return getCachedP2Metadatas(monitor).query(QueryUtil.createIUGroupQuery(), monitor).toUnmodifiableSet().stream()
                .map(IInstallableUnit::getId).filter(id -> featureIds.contains(id)).collect(Collectors.toSet());
    }

    private static void collectFeatures(CategoryIndexModel category, String type, Set<String> featureIds) {
        if (type.equalsIgnoreCase(category.getName())) {
            collectFeatures(category, featureIds);
            return;
        }
        for (AbsFeatManageIndexModel child : category.getChildren()) {
            if (child instanceof CategoryIndexModel) {
                collectFeatures((CategoryIndexModel) child, type, featureIds);
            }
        }
    }

    private static void collectFeatures(CategoryIndexModel category, Set<String> featureIds) {
        for (AbsFeatManageIndexModel child : category.getChildren()) {
            if (child instanceof CategoryIndexModel) {
                collectFeatures((CategoryIndexModel) child, featureIds);
            } else if (child instanceof FeatureIndexModel) {
                featureIds.add(((FeatureIndexModel) child).getId() + ApiConstants.IU_FEAT_SUFFIX);
            }
        }
    }

    /**
     * @param deactivatedFeatures the features the merge deactivates
     * @return 0 when the user went on, 2 when he cancelled
     */
    @Override
    public int showMergingFeaturesWizard(Set<IInstallableUnitInfo> newlyActivatedFeatures,
            Set<IInstallableUnitInfo> deactivatedFeatures) throws Exception {
        PageData pageData = new PageData(newlyActivatedFeatures, deactivatedFeatures);
        Display.getDefault().syncExec(() -> new MergeFeaturesDialog(pageData).open());
        return pageData.getResult() == PageData.RESULT.DONE ? 0 : 2;
    }

    @Override
    public IFeatManageToolbarHook getFeatManageToolbarHook() {
        return FeatManageToolbarContribution.getInstance();
    }

    /**
     * Checks for an update; when there is one, highlights the toolbar and shows the notification.
     */
    @Override
    public void showNotification() {
        if (NotificationPopUp.show()) {
            IFeatManageToolbarHook toolbarHook = getFeatManageToolbarHook();
            if (toolbarHook != null) {
                toolbarHook.highlightUpdate(true);
            }
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> new NotificationPopUp().open());
        }
    }

    /**
     * Starts or stops watching the management server's update settings; nothing is watched without a workbench.
     */
    @Override
    public void handleTmcUpdateObserve(boolean enable) {
        if (!enable) {
            UpdateNotifierManager.getInstance().interruptObserve();
        } else if (!CommonsPlugin.isHeadless()) {
            UpdateNotifierManager.getInstance().startObserve();
        }
    }

    @Override
    public boolean restartRequired() {
        return restartRequired;
    }

    @Override
    public void setRestartRequired(boolean restart) {
        restartRequired = restart;
    }

    @Override
    public boolean showRequiredFeatureDialog(Set<IInstallableUnitInfo> needToActive, Set<IInstallableUnitInfo> needToInstall)
            throws Exception {
        AtomicBoolean ok = new AtomicBoolean();
        Display.getDefault().syncExec(() -> ok.set(new ShowRequiredFeatureDialog(DisplayUtils.getDefaultShell(), needToActive,
                needToInstall, null).open() == Window.OK));
        return ok.get();
    }

    /**
     * @return whether the user goes on with the project settings given; without a workbench nobody is asked
     */
    @Override
    public boolean adaptNewProjectVersion(IProgressMonitor monitor, Map<String, String> newStudioIds) throws Exception {
        if (CommonsPlugin.isHeadless()) {
            return true;
        }
        String settings = newStudioIds.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()) //$NON-NLS-1$
                .collect(Collectors.joining("\n")); //$NON-NLS-1$
        AtomicBoolean goOn = new AtomicBoolean();
        Display.getDefault().syncExec(() -> goOn.set(MessageDialog.openQuestion(DisplayUtils.getDefaultShell(),
                Messages.getString("StudioLiteP2FeatManageUI.adaptNewProjectVersion.title"), //$NON-NLS-1$
                Messages.getString("StudioLiteP2FeatManageUI.adaptNewProjectVersion.desc", settings)))); //$NON-NLS-1$
        return goOn.get();
    }

    @Override
    public void checkCredentials(Collection<URI> uris) throws Exception {
        FeatManageUIUtil.checkCredentials(uris);
    }

    @Override
    public Map<String, List<String>> getAllCategoryFeatureMap(String type) {
        return FeatManageUtils.getAllCategoryFeatureMap(type);
    }
}
