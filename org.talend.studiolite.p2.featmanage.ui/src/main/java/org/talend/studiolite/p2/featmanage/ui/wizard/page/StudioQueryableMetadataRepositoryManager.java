/*
 * Queryable p2 metadata repository manager that routes every repository access made through
 * getRepositoryManager to the manager passed to the constructor. This lets queries run against a
 * separately configured repository set.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import org.eclipse.equinox.internal.p2.ui.QueryableMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

@SuppressWarnings("restriction")
public class StudioQueryableMetadataRepositoryManager extends QueryableMetadataRepositoryManager {

    private IMetadataRepositoryManager metaRepoManager;

    //@formatter:off
    @SuppressWarnings({ "unchecked"})
    public StudioQueryableMetadataRepositoryManager(ProvisioningUI ui, boolean includeDisabledRepos, IMetadataRepositoryManager metaRepoManager) {
        super(ui, includeDisabledRepos);
        this.metaRepoManager = metaRepoManager;
    }
    //@formatter:on

    @Override
    protected IMetadataRepositoryManager getRepositoryManager() {
        // Returns the injected manager as given; a null argument at construction makes this return
        // null.
        return metaRepoManager;
    }
}
