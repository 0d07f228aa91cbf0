package org.talend.studiolite.p2.core;

/**
 * Its BUNDLE_ID is passed with every message lookup in Messages, so changing it changes the bundle
 * id those lookups name.
 */
public class CoreConstants {

    public static final String BUNDLE_ID = "org.talend.studiolite.p2.core";

    /**
     * Preference key: whether changing the Talend Cloud url also overwrites the update url for the TMC specific
     * repository.
     */
    public static final String PREF_OVERWRITE_TMC_UPDATE_SETTINGS = "overwriteTmcUpdateSettings"; //$NON-NLS-1$

    /**
     * Preference key: flag telling that the bundles info of the profile has been cleaned for the current OS.
     */
    public static final String PREF_CLEANED_BUNDLES_INFO_FOR_OS_FLAG = "fixedProfileForOS"; //$NON-NLS-1$
}
