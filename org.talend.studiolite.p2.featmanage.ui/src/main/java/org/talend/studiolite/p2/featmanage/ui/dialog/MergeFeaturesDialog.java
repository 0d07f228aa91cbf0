/*
 * Dialog that shows the features being merged as a check-box tree and records whether the user
 * went on or cancelled. The page data supplies selected and deselected installable units. Their
 * ids together decide which features the tree lists, and the selected ids alone decide the check
 * marks. Category rows are checked, grayed or clear depending on how many of the unit ids under
 * them are selected, found through retrieveAllChildren and cached per category. Pressing OK or
 * Cancel writes DONE or CANCEL into the page data before closing.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUGroup;
import org.eclipse.equinox.internal.p2.ui.model.AvailableIUElement;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.internal.p2.ui.viewers.IUColumnConfig;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageCategoryElement;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageMetadataRepositories;

public class MergeFeaturesDialog extends TitleAreaDialog {

    private PageData pageData;

    /**
     * Per-category cache used by retrieveAllChildren: maps a category element to the set of unit
     * ids found under it, filled once and then reused each time its check state is asked for.
     */
    private Map<Object, Object> cacheMap = new HashMap<>();

    public MergeFeaturesDialog(PageData pageData) {
        super(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        this.pageData = pageData;

        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.TITLE | SWT.BORDER | SWT.RESIZE);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control ctl = super.createContents(parent);
        // Set after super.createContents, once the title area exists, so the warning shows in the
        // dialog header.
        setMessage(Messages.getString("MergeFeatureDialog.warn.msg"), IMessageProvider.WARNING);
        return ctl;
    }

    protected Control createDialogArea(Composite parent) {

        parent.getShell().setText(Messages.getString("MergeFeatureDialog.titile"));

        Composite formPanel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginTop = 20;
        layout.marginLeft = 20;
        layout.marginRight = 20;
        layout.marginBottom = 60;
        layout.marginHeight = 0;
        formPanel.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        formPanel.setLayoutData(data);
        // If building the tree fails, the error is reported and the dialog still opens with an
        // empty panel.
        try {
            createForm(formPanel);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }

        return formPanel;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        super.getButton(IDialogConstants.OK_ID).setText(Messages.getString("MergeFeatureDialog.btn.ok"));
        super.getButton(IDialogConstants.CANCEL_ID).setText(Messages.getString("MergeFeatureDialog.btn.cancel"));
    }

    protected void okPressed() {
        pageData.setResult(PageData.RESULT.DONE);
        close();
    }

    @Override
    protected void cancelPressed() {
        pageData.setResult(PageData.RESULT.CANCEL);
        close();
    }

    /**
     * Union of the selected and deselected ids; an id present in both sets counts once.
     */
    private Set<String> getAllIUIDs() {
        Set<String> allIDs = new HashSet<>();
        Set<String> selectedIDs = pageData.getSelectedIUIs().stream().map(iui -> iui.getId()).collect(Collectors.toSet());
        Set<String> unSelectedIDs = pageData.getDeSelectedIUIs().stream().map(iui -> iui.getId()).collect(Collectors.toSet());
        allIDs.addAll(selectedIDs);
        allIDs.addAll(unSelectedIDs);
        return allIDs;
    }

    /**
     * Wires the tree in order. First comes a provisioning UI whose policy keeps installed units
     * visible, then a query context bound to the default profile, then a tree whose roots are the
     * features for all page ids. Next come the check-state setup from initForm, and only after
     * that the repository filter and the view refresh, so the first content the tree shows is
     * drawn with those check states.
     */
    private FeatManageAvailableIUGroup createForm(Composite parent) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();

        ProvisioningSession session = p2.getSession();

        // show already installed units too
        Policy policy = new Policy();
        policy.setHideAlreadyInstalled(false);
        FeatManageProvisioningUI ui = new FeatManageProvisioningUI(session, p2.getDefaultProfileId(), policy);

        IUViewQueryContext queryContext = ProvUI.getQueryContext(ui.getPolicy());
        p2.getDefaultProfile(new NullProgressMonitor());
        String profileId = p2.getDefaultProfileId();
        queryContext.setInstalledProfileId(profileId);

        IUColumnConfig nameColumn = new IUColumnConfig(ProvUIMessages.ProvUI_NameColumnTitle, IUColumnConfig.COLUMN_NAME, 75);

        Set<String> allIDs = getAllIUIDs();
        FeatManageAvailableIUGroup treeForm = new FeatManageAvailableIUGroup(ui, parent, JFaceResources.getDialogFont(),
                queryContext, new IUColumnConfig[] { nameColumn }, AvailableIUGroup.AVAILABLE_ALL) {

            @Override
            protected List<Object> getCustomRootElements(IProgressMonitor monitor,
                    FeatManageMetadataRepositories metadataRepositories, Object o) {
                try {
                    // A new list is returned for each load; on failure the error is reported and
                    // the tree gets no roots.
                    return new LinkedList<Object>(IStudioLiteP2FeatManage.get().getFeatures(monitor, allIDs));
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                    return Collections.EMPTY_LIST;
                }
            }

        };
        // Pass-through filter: every element is kept.
        treeForm.setTreeFilter(new IFilter() {

            @Override
            public Collection<Object> filter(Collection<Object> original, Map<String, Object> params) {
                return original;
            }
        });
        initForm(treeForm);
        treeForm.setRepositoryFilter(AvailableIUGroup.AVAILABLE_ALL, null);
        treeForm.updateAvailableViewState();
        return treeForm;
    }

    private void initForm(FeatManageAvailableIUGroup treeForm) throws Exception {
        Set<String> allIDs = getAllIUIDs();
        // The provider below captures these sets as they are now, so later changes to the page
        // data don't change the check marks.
        Set<String> selectedIDs = pageData.getSelectedIUIs().stream().map(iui -> iui.getId()).collect(Collectors.toSet());
        Set<String> unSelectedIDs = pageData.getDeSelectedIUIs().stream().map(iui -> iui.getId()).collect(Collectors.toSet());
        treeForm.setAvailableIUs(allIDs);
        treeForm.setUncheckedIUs(unSelectedIDs);
        treeForm.getCheckboxTreeViewer().setCheckStateProvider(new ICheckStateProvider() {

            private static final int ALL_CHECKED = 0;

            private static final int PART_CHECKED = 1;

            private static final int NO_CHECKED = 2;

            @Override
            public boolean isGrayed(Object element) {
                int checkedState = getCheckedState(element);
                if (checkedState == PART_CHECKED) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean isChecked(Object element) {
                // Checked covers both full and partial selection, so a partly selected category
                // shows as a grayed check.
                int checkedState = getCheckedState(element);
                if (checkedState != NO_CHECKED) {
                    return true;
                }
                return false;
            }

            // A category compares the ids under it with the selected ids: with {a, b, c} under it
            // and {a} selected, the intersection holds 1 of 3, so it is PART_CHECKED; none gives
            // NO_CHECKED, all gives ALL_CHECKED. A category with no ids under it has an empty
            // intersection of equal size and so reads as fully checked. Units, bare or wrapped in
            // AvailableIUElement, are checked when their id is selected.
            private int getCheckedState(Object element) {
                if (element instanceof FeatManageCategoryElement) {
                    Collection<String> reqs = retrieveAllChildren(element);
                    // Copied so the original size stays available for the comparison after
                    // retainAll.
                    Collection<String> copiedReqs = new HashSet<>(reqs);
                    copiedReqs.retainAll(selectedIDs);
                    if (reqs.size() == copiedReqs.size()) {
                        return ALL_CHECKED;
                    } else {
                        if (copiedReqs.isEmpty()) {
                            return NO_CHECKED;
                        }
                        return PART_CHECKED;
                    }
                } else if (element instanceof IInstallableUnit && selectedIDs.contains(((IInstallableUnit) element).getId())) {
                    return ALL_CHECKED;
                } else if (element instanceof AvailableIUElement
                        && selectedIDs.contains(((AvailableIUElement) element).getIU().getId())) {
                    return ALL_CHECKED;
                }
                return NO_CHECKED;
            }

        });
    }

    /**
     * Collects unit ids under an element. A category yields the ids of the latest units matching
     * each of its requirements plus, recursively, those of its cached children. An
     * AvailableIUElement yields its own id, and anything else yields nothing. The result is a
     * fresh set, so callers can change it without touching the cache.
     */
    private Collection<String> retrieveAllChildren(Object element) {
        Collection<String> allChildren = new HashSet<>();
        if (element instanceof FeatManageCategoryElement) {
            Collection<String> reqs = (Collection<String>) cacheMap.get(element);
            if (reqs == null) {
                reqs = new HashSet<>();
                // The empty set is cached before it is filled, so a recursive visit back to the
                // same category returns it instead of recursing without end.
                cacheMap.put(element, reqs);
                Collection<IRequirement> requirements = ((FeatManageCategoryElement) element).getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    IProgressMonitor monitor = new NullProgressMonitor();
                    for (IRequirement req : requirements) {
                        try {
                            IQuery<IInstallableUnit> q = QueryUtil
                                    .createLatestQuery(QueryUtil.createIUQuery(RequiredCapability.extractName(req.getMatches())));
                            Collection<IInstallableUnit> allIUs = P2Util.retrieveAllFeatIUs(monitor,
                                    IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor), q);
                            if (allIUs != null) {
                                reqs.addAll(allIUs.stream().map(iu -> iu.getId()).collect(Collectors.toSet()));
                            }
                        } catch (Exception e) {
                            // A failing requirement is reported and skipped; the others still add
                            // their ids.
                            ExceptionHandler.process(e);
                        }
                    }
                }
                // Only children the category has already cached are walked; with none cached, only
                // its requirements contribute.
                Object[] cachedChildren = ((FeatManageCategoryElement) element).getCachedChildren();
                if (cachedChildren != null && cachedChildren.length > 0) {
                    for (Object child : cachedChildren) {
                        reqs.addAll(retrieveAllChildren(child));
                    }
                }
            }
            allChildren.addAll(reqs);
        } else if (element instanceof AvailableIUElement) {
            allChildren.add(((AvailableIUElement) element).getIU().getId());
        }

        return allChildren;
    }
}
