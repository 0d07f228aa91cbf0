/*
 * Builds the query descriptors for the feature manager's tree of available units. Every query type
 * except available units goes to p2's provider, as do elements that are neither a repository set
 * nor a feature-manager category. In a categorized, non-flat view, the repository set's category
 * units are wrapped as FeatManageCategoryElements. A category element's children are the units
 * meeting its requirements; nested categories among them are wrapped the same way. The tree
 * therefore comes back to this method at each level. Each category element keeps the queryable its
 * parent was queried against.
 */
package org.talend.studiolite.p2.featmanage.ui.query;

import org.eclipse.equinox.internal.p2.ui.ElementQueryDescriptor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.QueryProvider;
import org.eclipse.equinox.internal.p2.ui.model.MetadataRepositories;
import org.eclipse.equinox.internal.p2.ui.model.QueriedElement;
import org.eclipse.equinox.internal.p2.ui.query.AvailableIUWrapper;
import org.eclipse.equinox.internal.p2.ui.query.CategoryElementWrapper;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageCategoryElement;

/**
 * The queries of the feature manager's tree: those of p2's provider, except that the categories found in the
 * repositories, at the top and nested, become {@link FeatManageCategoryElement}s, whose children the feature manager
 * regroups by category.xml.
 */
@SuppressWarnings("restriction")
public class FeatManageQueryProvider extends QueryProvider {

    private final ProvisioningUI ui;

    public FeatManageQueryProvider(ProvisioningUI ui) {
        super(ui);
        this.ui = ui;
    }

    public ProvisioningUI getProvisioningUI() {
        return ui;
    }

    @Override
    public ElementQueryDescriptor getQueryDescriptor(QueriedElement element) {
        // Installed, update and other query types keep p2's descriptors unchanged.
        if (element.getQueryType() != AVAILABLE_IUS) {
            return super.getQueryDescriptor(element);
        }
        IUViewQueryContext context = element.getQueryContext();
        // An element may carry no context; one is then built from the UI's policy, with the UI's
        // profile as installed profile, so installed units can still be marked below.
        if (context == null) {
            context = ProvUI.getQueryContext(ui.getPolicy());
            context.setInstalledProfileId(ui.getProfileId());
        }
        // A flat view, or a view without categories, falls through to p2's descriptor and lists
        // units ungrouped.
        if (element instanceof MetadataRepositories && context.getViewType() != IUViewQueryContext.AVAILABLE_VIEW_FLAT
                && context.getUseCategories()) {
            // Each category unit found is wrapped with the repository set as parent and with the
            // set's queryable, which its own children are queried against later.
            return new ElementQueryDescriptor(element.getQueryable(), QueryUtil.createIUCategoryQuery(), new Collector<>(),
                    new CategoryElementWrapper(element.getQueryable(), element) {

                        @Override
                        protected Object wrap(Object item) {
                            return category(this.parent, (IInstallableUnit) item, this.queryable);
                        }
                    });
        }
        if (element instanceof FeatManageCategoryElement) {
            // Matches each unit that meets at least one of the category's requirements: $0 is the
            // requirement collection and ~= tests whether the unit satisfies one requirement.
            IQuery<IInstallableUnit> members = QueryUtil.createMatchQuery(ExpressionUtil.parse("$0.exists(r | this ~= r)"), //$NON-NLS-1$
                    ((FeatManageCategoryElement) element).getRequirements());
            // With latest versions only, a unit found in several versions keeps just the highest:
            // a feature at 1.0 and 1.1 shows only 1.1.
            if (context.getShowLatestVersionsOnly()) {
                members = QueryUtil.createLatestQuery(members);
            }
            AvailableIUWrapper wrapper = new AvailableIUWrapper(element.getQueryable(), element, true,
                    context.getShowAvailableChildren()) {

                @Override
                protected Object wrap(Object item) {
                    // Nested categories become feature-manager category elements again, so the
                    // next level is also served by this branch and not by p2's category element.
                    if (item instanceof IInstallableUnit && isCategory((IInstallableUnit) item)) {
                        return category(this.parent, (IInstallableUnit) item, this.queryable);
                    }
                    return super.wrap(item);
                }
            };
            String profileId = context.getInstalledProfileId();
            // With no installed-profile id, or an id the registry doesn't know, installed units
            // are left unmarked.
            IProfile profile = profileId == null ? null : ProvUI.getProfileRegistry(ui.getSession()).getProfile(profileId);
            if (profile != null) {
                wrapper.markInstalledIUs(profile, context.getHideAlreadyInstalled());
            }
            return new ElementQueryDescriptor(element.getQueryable(), members, new Collector<>(), wrapper);
        }
        return super.getQueryDescriptor(element);
    }

    /**
     * Shared by both branches, so top-level and nested categories are built alike.
     */
    private static FeatManageCategoryElement category(Object parent, IInstallableUnit iu,
            org.eclipse.equinox.p2.query.IQueryable<?> queryable) {
        FeatManageCategoryElement category = new FeatManageCategoryElement(parent, iu);
        category.setQueryable(queryable);
        return category;
    }
}
