package org.talend.core.runtime;

import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.model.IProxyRepositoryService;

/**
 * Host stand-in: the host's core runtime plug-in, giving the same repository factory as IProxyRepositoryService.
 */
public final class CoreRuntimePlugin {

    private static final CoreRuntimePlugin INSTANCE = new CoreRuntimePlugin();

    private CoreRuntimePlugin() {
    }

    public static CoreRuntimePlugin getInstance() {
        return INSTANCE;
    }

    public IProxyRepositoryFactory getProxyRepositoryFactory() {
        return IProxyRepositoryService.get().getProxyRepositoryFactory();
    }
}
