/*
 * Holds the string constants shared by the feature-management UI: the plugin id, the ids of two
 * preference pages, the names of the metadata cache folders and a key for the preference store.
 * None of them change at runtime.
 */
package org.talend.studiolite.p2.featmanage.ui;

public class FeatManageUIConstants {

    public final static String PLUGIN_ID = "org.talend.studiolite.p2.featmanage.ui";

    public static final String ACTIVE_DEACTIVE_FEATURES_PAGE_ID = "org.talend.studiolite.p2.featmanage.ui.prefpage.ActiveDeactiveFeaturesPage";

    public static final String FOLDER_METADATA_CACHE = "metadata";

    @Deprecated
    public static final String FOLDER_METADATA_BASE_CACHE = "base";

    public static final String FOLDER_METADATA_UPDATES_CACHE = "updates";

    // pref store key
    public static final String PREF_JOB_PROGRESS_BAR_VISABLE_INITED = "jobProgressBarVisable.inited";

    public static final String PREF_UPDATE_SITE_PREF_PAGE = "org.talend.repository.ui.login.connections.settings.UpdatesiteWorkbenchPreferencePage";

}
