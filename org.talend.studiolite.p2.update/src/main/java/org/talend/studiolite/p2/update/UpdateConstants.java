/*
 * Holds string constants for the update bundle: its id, used in statuses and messages, a
 * preference key, and the touchpoint parameter name for the provisioning context.
 */
package org.talend.studiolite.p2.update;

public class UpdateConstants {

    public static final String BUNDLE_ID = "org.talend.studiolite.p2.update"; //$NON-NLS-1$

    public static class PrefKeys {
        public static final String CHECK_PROFILE_OS = "check.profile.os"; //$NON-NLS-1$
    }
    
    public static final String TOUCHPOINT_PRAM_CONTEXT = "context"; //$NON-NLS-1$

}
