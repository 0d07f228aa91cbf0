package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUGroup;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.internal.p2.ui.viewers.IUColumnConfig;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageMetadataRepositories;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.StudioQueryableMetadataRepositoryManager;

/**
 * p2's checked tree of available units, whose content is the feature manager's: the root elements (by default the
 * units p2 finds in the UI's repositories, else those of {@link #getCustomRootElements}) pass the tree filter and are
 * then grouped by the categories of category.xml, showing only the features set as available.
 */
@SuppressWarnings("restriction")
public class FeatManageAvailableIUGroup extends AvailableIUGroup {

    private final IUViewQueryContext viewQueryContext;

    private final StudioQueryableMetadataRepositoryManager repositories;

    private Collection<String> availableIUs = Collections.emptySet();

    private Set<String> uncheckedIUs = Collections.emptySet();

    private IFilter treeFilter;

    public FeatManageAvailableIUGroup(FeatManageProvisioningUI ui, Composite parent, Font font, IUViewQueryContext queryContext,
            IUColumnConfig[] columnConfig, int filterConstant) {
        super(ui, parent, font, queryContext, columnConfig, filterConstant);
        this.viewQueryContext = queryContext != null ? queryContext : ProvUI.getQueryContext(getPolicy());
        this.repositories = new StudioQueryableMetadataRepositoryManager(ui, false, ui.getMetadataRepositoryManager());
        repositories.setRespositoryFlags(ui.getRepositoryTracker().getMetadataRepositoryFlags());
    }

    /**
     * @return the root elements of the tree, or null for the units p2 finds in the UI's repositories
     */
    protected List<Object> getCustomRootElements(IProgressMonitor monitor, FeatManageMetadataRepositories metadataRepositories,
            Object parent) {
        return null;
    }

    public void setTreeFilter(IFilter treeFilter) {
        this.treeFilter = treeFilter;
    }

    /**
     * Sets the ids of the features the tree shows; a category holding none of them is left out.
     */
    public void setAvailableIUs(Collection<String> availableIUs) {
        this.availableIUs = new HashSet<>(availableIUs);
    }

    /**
     * Sets the ids of units never reported as checked, whatever the tree shows.
     */
    public void setUncheckedIUs(Set<String> uncheckedIUs) {
        this.uncheckedIUs = new HashSet<>(uncheckedIUs);
    }

    /**
     * The features checked in the tree: those p2 recorded from the user's checks (kept while a filter hides them) and
     * those the tree shows checked, as a check state provider sets them on the items it makes; the items of collapsed
     * categories are made for this without being shown. Ids set as unchecked are never reported.
     */
    @Override
    public IInstallableUnit[] getCheckedLeafIUs() {
        CheckboxTreeViewer viewer = getCheckboxTreeViewer();
        Object[] expanded = viewer.getExpandedElements();
        viewer.getTree().setRedraw(false);
        viewer.expandAll();
        viewer.setExpandedElements(expanded);
        viewer.getTree().setRedraw(true);
        Set<IInstallableUnit> checked = new LinkedHashSet<>(Arrays.asList(super.getCheckedLeafIUs()));
        for (Object element : viewer.getCheckedElements()) {
            IInstallableUnit iu = ProvUI.getAdapter(element, IInstallableUnit.class);
            if (iu != null && !viewer.getGrayed(element) && !ProvUI.isCategory(iu)) {
                checked.add(iu);
            }
        }
        return checked.stream().filter(iu -> !uncheckedIUs.contains(iu.getId())).toArray(IInstallableUnit[]::new);
    }

    /**
     * Sets a new input on the tree. p2's group calls this while it is being built, before this group's own state
     * exists: the first input is set by the caller's call.
     */
    @Override
    public void updateAvailableViewState() {
        if (repositories == null || getTree() == null || getTree().isDisposed()) {
            return;
        }
        Composite parent = getComposite().getParent();
        BusyIndicator.showWhile(getTree().getDisplay(), () -> {
            parent.setRedraw(false);
            getCheckboxTreeViewer().setInput(new FeatManageMetadataRepositories(viewQueryContext, getProvisioningUI(),
                    repositories, availableIUs) {

                @Override
                protected List<Object> getRootElements(IProgressMonitor monitor, FeatManageMetadataRepositories input,
                        Object o) {
                    List<Object> roots = getCustomRootElements(monitor, input, o);
                    if (roots == null) {
                        roots = super.getRootElements(monitor, input, o);
                    }
                    return treeFilter == null ? roots : new ArrayList<>(treeFilter.filter(roots, new HashMap<>()));
                }
            });
            parent.layout(true);
            parent.setRedraw(true);
        });
    }
}
