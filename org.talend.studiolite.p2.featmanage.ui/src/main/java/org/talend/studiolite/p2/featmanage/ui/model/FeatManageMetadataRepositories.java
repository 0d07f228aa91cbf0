/*
 * Builds the root level of the feature-management repository tree. fetchChildren asks
 * FeatManageQueryProvider for the root query and runs it through the inherited
 * getFilteredChildren. It then makes each FeatManageCategoryElement fetch its own children and
 * hands the list to FeatManageUtils.updateCategoryElements together with availableIUs.
 * fetchDeferredChildren wraps the same path and delivers the result to an IElementCollector. Both
 * methods share cachedChildren, which only an uncancelled run or setCachedChildren replaces.
 */
package org.talend.studiolite.p2.featmanage.ui.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.internal.p2.ui.ElementQueryDescriptor;
import org.eclipse.equinox.internal.p2.ui.QueryableMetadataRepositoryManager;
import org.eclipse.equinox.internal.p2.ui.model.MetadataRepositories;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.ui.progress.IElementCollector;
import org.talend.studiolite.p2.featmanage.ui.query.FeatManageQueryProvider;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;

@SuppressWarnings("restriction")
public class FeatManageMetadataRepositories extends MetadataRepositories {

    /**
     * Id strings passed unchanged to FeatManageUtils.updateCategoryElements on every build of the
     * child list.
     */
    private Collection<String> availableIUs;

    /**
     * Null until the first fetch or setCachedChildren; a non-empty list here short-circuits
     * fetchChildren.
     */
    private List cachedChildren;

    private static final Object[] EMPTY = new Object[0];

    public FeatManageMetadataRepositories(IUViewQueryContext queryContext, ProvisioningUI ui,
            QueryableMetadataRepositoryManager queryable, Collection<String> availableIUs) {
        super(queryContext, ui, queryable);
        this.availableIUs = availableIUs;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void fetchDeferredChildren(Object o, IElementCollector collector, IProgressMonitor monitor) {
        List childrenSort = new ArrayList<>();
        try {
            // May come straight from cachedChildren; each category is still asked again, but a
            // category whose filtered cache is non-empty returns it without a new query.
            Object[] children = fetchChildren(o, monitor);
            for (Object child : children) {
                if (child instanceof FeatManageCategoryElement) {
                    ((FeatManageCategoryElement) child).fetchChildren(child, monitor);
                }
            }
            // Runs on every deferred fetch, including when the children came from the cache.
            childrenSort = FeatManageUtils.updateCategoryElements(monitor, o, children, availableIUs);
            // A cancelled run neither caches nor publishes the partial list.
            if (!monitor.isCanceled()) {
                cachedChildren = childrenSort;
                collector.add(childrenSort.toArray(), monitor);
            }
        } catch (OperationCanceledException e) {
            // just return
        }
        // Called even after cancellation so the collector is not left waiting.
        collector.done();
    }

    @Override
    protected Object[] fetchChildren(Object o, IProgressMonitor monitor) {

        // A non-empty cache is returned as is; an empty one triggers a new query.
        if ((cachedChildren != null) && (!cachedChildren.isEmpty())) {
            return cachedChildren.toArray();
        }

        // Reset before querying so an empty result does not leave an older list in place.
        cachedChildren = Collections.emptyList();

        // Either a fresh LinkedList of query results or the immutable empty list, which is only
        // read here.
        List<Object> results = getRootElements(monitor, this, o);

        if (results.size() > 0) {
            Object[] children = getFilteredChildren(results);
            for (Object child : children) {
                if (child instanceof FeatManageCategoryElement) {
                    ((FeatManageCategoryElement) child).fetchChildren(child, monitor);
                }
            }
            // Categories fetch their own children first, so updateCategoryElements sees populated
            // categories.
            List childrenSort = FeatManageUtils.updateCategoryElements(monitor, o, children, availableIUs);
            // A cancelled run returns the partial list without caching it.
            if (!monitor.isCanceled()) {
                cachedChildren = childrenSort;
            }
            // Returned even when cancelled, while the cache keeps the empty list set above, so the
            // next call queries again.
            return childrenSort.toArray();
        }

        return new Object[0];
    }

    protected List<Object> getRootElements(IProgressMonitor monitor, FeatManageMetadataRepositories metadataRepositories,
            Object o) {
        FeatManageQueryProvider provider = new FeatManageQueryProvider(getProvisioningUI());
        ElementQueryDescriptor queryDescriptor = provider.getQueryDescriptor(metadataRepositories);
        // With no descriptor for this input, the result is an empty list instead of a query.
        if (queryDescriptor == null) {
            // Immutable, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        return new LinkedList(queryDescriptor.performQuery(monitor));

    }

    public Object[] getCachedChildren() {
        if (cachedChildren == null) {
            return EMPTY;
        }
        return cachedChildren.toArray();
    }

    /**
     * A non-empty list makes the next fetchChildren return it without querying; null or empty
     * forces a new query.
     */
    public void setCachedChildren(List cachedChildren) {
        this.cachedChildren = cachedChildren;
    }
}
