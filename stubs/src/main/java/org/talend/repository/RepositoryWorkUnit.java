package org.talend.repository;

import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.general.Project;

/**
 * Host stand-in: a unit of work on a project of the host's repository, run by
 * {@link org.talend.repository.model.IProxyRepositoryFactory#executeRepositoryWorkUnit}.
 */
public abstract class RepositoryWorkUnit<T> {

    private final Project project;

    private final String name;

    public RepositoryWorkUnit(Project project, String name) {
        this.project = project;
        this.name = name;
    }

    /** A unit of work on no particular project. */
    public RepositoryWorkUnit(String name) {
        this(null, name);
    }

    protected abstract void run() throws LoginException, PersistenceException;

    /** How the repository factory runs the unit. */
    public void executeRun() throws LoginException, PersistenceException {
        run();
    }

    public Project getProject() {
        return project;
    }

    public String getName() {
        return name;
    }
}
