/*
 * Builds the page's control around a FeatManageAvailableIUGroup and feeds it two inputs: the ids
 * of the features the feature manager shows, fetched once when the control is made, and an
 * optional set of site URIs. While p2Uris is null, the group uses its default roots, the units of
 * the UI's repositories. Once setP2Uris is called, the roots become the latest feature groups
 * loaded from those sites, the tree is refreshed, and the provisioning context resolves only
 * against them. Checks asked for before the control exists are held until it is built. Each check
 * event recomputes completeness and notifies the wizard.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUGroup;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUsPage;
import org.eclipse.equinox.internal.p2.ui.dialogs.ProvisioningOperationWizard;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.internal.p2.ui.viewers.IUColumnConfig;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageAvailableIUGroup;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageProvisioningUI;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageMetadataRepositories;

/**
 * The feature manager's page of features to install: the features shown in the feature manager, grouped by the
 * categories of category.xml, from the UI's repositories, or only from the given sites once they are set (those of
 * the chosen update branch), against which the install is then resolved.
 */
@SuppressWarnings("restriction")
public class FeatManageAvailableIUsPage extends AvailableIUsPage {

    /**
     * Null until createControl. setP2Uris and setCheckedElements test for this; the checked and
     * selected getters expect the control to exist.
     */
    private FeatManageAvailableIUGroup group;

    /**
     * Null means no site limit. setP2Uris never leaves it null: a null argument becomes an empty
     * list, which gives an empty tree and a context with empty repository lists.
     */
    private Collection<URI> p2Uris;

    /**
     * Checks asked for before createControl, applied to the group once it exists.
     */
    private Object[] checkedElements;

    public FeatManageAvailableIUsPage(ProvisioningUI ui, ProvisioningOperationWizard wizard) {
        super(ui, wizard);
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        FeatManageProvisioningUI ui = (FeatManageProvisioningUI) getProvisioningUI();
        // A fresh context from the policy, bound to the UI's profile so the tree's queries know
        // which units are installed.
        IUViewQueryContext queryContext = ProvUI.getQueryContext(getPolicy());
        queryContext.setInstalledProfileId(ui.getProfileId());
        // Name and version columns with default widths of 75 and 25.
        IUColumnConfig[] columns = { new IUColumnConfig(ProvUIMessages.ProvUI_NameColumnTitle, IUColumnConfig.COLUMN_NAME, 75),
                new IUColumnConfig(ProvUIMessages.ProvUI_VersionColumnTitle, IUColumnConfig.COLUMN_VERSION, 25) };
        group = new FeatManageAvailableIUGroup(ui, composite, JFaceResources.getDialogFont(), queryContext, columns,
                AvailableIUGroup.AVAILABLE_ALL) {

            @Override
            protected List<Object> getCustomRootElements(IProgressMonitor monitor,
                    FeatManageMetadataRepositories metadataRepositories, Object o) {
                return p2Uris == null ? null : getFeatures(ui, monitor);
            }
        };
        // If the shown features can't be fetched, the error is logged and the group keeps its
        // empty default set of available ids.
        try {
            group.setAvailableIUs(IStudioLiteP2FeatManageUI.get().getFeaturesShownInFeatManager(new NullProgressMonitor()));
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        // Each user check or uncheck re-evaluates completeness through selectionChanged.
        group.getCheckboxTreeViewer().addCheckStateListener(event -> selectionChanged());
        // The group skips building its input during its own construction, so this call sets the
        // first input. It must follow setAvailableIUs, because the input takes the ids as they are
        // when it is made.
        group.updateAvailableViewState();
        if (checkedElements != null) {
            group.setChecked(checkedElements);
        }
        setControl(composite);
        Dialog.applyDialogFont(composite);
        // Completeness changes only in selectionChanged, after a check event, so initial checks
        // alone leave the page incomplete.
        setPageComplete(false);
    }

    /**
     * Limits the page to the features of these sites, loaded into the UI's metadata repository manager.
     */
    public void setP2Uris(Collection<URI> p2Uris) {
        // Copied, so later changes to the caller's collection don't alter the sites.
        this.p2Uris = p2Uris == null ? Collections.emptyList() : new ArrayList<>(p2Uris);
        // Before the control exists the URIs are only kept, and they take effect with the first
        // input in createControl.
        if (group != null) {
            group.updateAvailableViewState();
        }
    }

    private List<Object> getFeatures(FeatManageProvisioningUI ui, IProgressMonitor monitor) {
        List<Object> features = new ArrayList<>();
        // A site that fails to load is logged and skipped, so the other sites still add their
        // features. Only the latest version of each feature group is taken per site: a site
        // holding 1.0 and 2.0 of one feature adds only 2.0.
        for (URI uri : p2Uris) {
            try {
                features.addAll(ui.getMetadataRepositoryManager().loadRepository(uri, monitor)
                        .query(QueryUtil.createLatestQuery(QueryUtil.createIUGroupQuery()), monitor).toUnmodifiableSet());
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        return features;
    }

    private void selectionChanged() {
        // Counts checked leaf features after ids set as unchecked are removed, so checking only a
        // category, or only unchecked ids, leaves the page incomplete.
        setPageComplete(group.getCheckedLeafIUs().length > 0);
        getProvisioningWizard().operationSelectionsChanged(this);
    }

    @Override
    public ProvisioningContext getProvisioningContext() {
        ProvisioningContext context = new ProvisioningContext(getProvisioningUI().getSession().getProvisioningAgent());
        // With sites, the install resolves metadata and artifacts only from them, the same sites
        // the tree was built from; without sites, the context keeps its defaults.
        if (p2Uris != null) {
            context.setMetadataRepositories(p2Uris.toArray(new URI[0]));
            context.setArtifactRepositories(p2Uris.toArray(new URI[0]));
        }
        return context;
    }

    @Override
    public Object[] getCheckedIUElements() {
        // Both checked getters return units rather than tree elements, taken from the group's
        // report, which includes checks hidden by a filter.
        return group.getCheckedLeafIUs();
    }

    @Override
    public IInstallableUnit[] getCheckedIUs() {
        return group.getCheckedLeafIUs();
    }

    @Override
    public Object[] getSelectedIUElements() {
        return group.getSelectedIUElements();
    }

    @Override
    public List<IInstallableUnit> getSelectedIUs() {
        return group.getSelectedIUs();
    }

    @Override
    public void setCheckedElements(Object[] elements) {
        // This can run before the control is built, as createMainPage calls it right after making
        // the page; the elements then wait in checkedElements.
        if (group == null) {
            checkedElements = elements;
        } else {
            group.setChecked(elements);
        }
    }

    @Override
    public void saveBoundsRelatedSettings() {
        // this page keeps no settings of its own
    }
}
