package org.talend.studiolite.p2.api.fix;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A repair of the installed features that preload runs before anything else reads them; true from fix() asks for a
 * restart. No such repair is known to this build, so none is needed.
 */
public class FeatureRestrictIssueFix {

    public boolean needFix(IProgressMonitor monitor) {
        return false;
    }

    public boolean fix(IProgressMonitor monitor) {
        return false;
    }
}
