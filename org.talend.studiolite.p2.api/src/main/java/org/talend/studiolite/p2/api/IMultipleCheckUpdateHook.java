package org.talend.studiolite.p2.api;

import java.util.Map;

/**
 * The keys of getHooks() are the branch type names MAIN, MAINTENANCE and BRANCH.
 */
public interface IMultipleCheckUpdateHook {

    public static final String MAIN = "main"; //$NON-NLS-1$
    public static final String MAINTENANCE = "maintenance"; //$NON-NLS-1$
    public static final String BRANCH = "branch"; //$NON-NLS-1$

    /**
     * get all check update hooks
     * 
     * @return {branch type : hook}
     */
    public Map<String, InternalCheckUpdateHook> getHooks();

    /**
     * true if one of the branch has update
     */
    public boolean hasUpdate();
}
