package org.talend.studiolite.p2.featmanage;

/**
 * String keys and file names for feature management; stored preferences and properties are looked
 * up by these exact values.
 */
public class FeatManageConstants {

    public static final String BUNDLE_ID = "org.talend.studiolite.p2.featmanage"; //$NON-NLS-1$

    public static final String PROP_KEY_PROFILE_ID = "eclipse.p2.profile"; //$NON-NLS-1$

    /**
     * the combined config of different config
     */
    public static final String PROP_KEY_CONFIGURL = "org.eclipse.equinox.simpleconfigurator.configUrl"; //$NON-NLS-1$

    public static final String DEFAULT_BUNDLES_INFO_BACKUP_FILE = "bundles.info.bak"; //$NON-NLS-1$

    /**
     * config.ini file module in Studio install folder
     */
    public static final String STUDIO_CONFIG_INI_NAME = "config.ini"; //$NON-NLS-1$

    public static final String PREF_UPDATE_REQ_FEAT_4_PROJ_DISABLE_PROMPT = "talend.updateReqFeat4Proj.disablePrompt"; //$NON-NLS-1$

    /**
     * Preference key under which the upgrade command line saves the top feature read from the
     * license after a successful install.
     */
    public static final String PROP_TOP_FEAT_FOR_CMD = "prop.topFeatForCmd";

    public static final String PREF_SAVED_TOP_FEATURE = "saved.topFeature";

}
