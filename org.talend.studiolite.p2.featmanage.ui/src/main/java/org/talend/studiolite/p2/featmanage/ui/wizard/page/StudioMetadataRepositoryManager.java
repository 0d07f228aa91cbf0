/*
 * Metadata repository manager that starts with an empty repository map. Any repositories the
 * superclass constructor registered are cleared, or a fresh map is created.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import java.util.HashMap;

import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

@SuppressWarnings({ "restriction" })
public class StudioMetadataRepositoryManager extends MetadataRepositoryManager {

    @SuppressWarnings("unchecked")
    public StudioMetadataRepositoryManager(IProvisioningAgent agent) {
        super(agent);
        // The inherited map may be null after the superclass constructor, so both cases end with
        // an empty map.
        if (repositories != null) {
            repositories.clear();
        } else {
            repositories = new HashMap<>();
        }
    }
}
