package org.talend.studiolite.p2.api;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The life cycle shared by the internal services that P2Util.getServiceImpl finds: init() when a new implementation
 * is taken, dispose() when it is replaced.
 */
public interface IStudioLiteService {

    /**
     * Called before the implementation is cached, so it must not look itself up through get().
     */
    void init(IProgressMonitor monitor) throws Exception;

    void dispose();

    void preload(IProgressMonitor monitor) throws Exception;

    void clearCache(IProgressMonitor monitor);

    void clearP2ServiceCache(IProgressMonitor monitor);

    /**
     * @return what a new copy of the service takes over through inherit() after a bundle swap; none by default
     */
    default Map<String, Object> getRuntimeData() {
        return new HashMap<>();
    }

    default void inherit(Map<String, Object> runtimeData) {
        // nothing to take over by default
    }
}
