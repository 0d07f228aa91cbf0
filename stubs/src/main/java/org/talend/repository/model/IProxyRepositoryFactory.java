package org.talend.repository.model;

import org.talend.repository.RepositoryWorkUnit;

/**
 * Host stand-in: the host's repository factory.
 */
public interface IProxyRepositoryFactory {

    /** Runs the unit at once, in the calling thread. */
    @SuppressWarnings("rawtypes")
    void executeRepositoryWorkUnit(RepositoryWorkUnit workUnit);

    /** True once a project is open in a running workbench. */
    boolean isFullLogonFinished();
}
