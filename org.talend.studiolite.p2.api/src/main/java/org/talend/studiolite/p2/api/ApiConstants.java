/*
 * Holds shared string keys and values for the p2 bundles: bundle and feature IDs, parameter and
 * preference keys, property-style keys, file names and launcher strings. Several constants are
 * built from others, so changing a base value such as IU_FEAT_SUFFIX or PREF_CONTINUE_UPDATE also
 * changes every key derived from it. All the String constants are compile-time constants, so Java
 * copies their values into the classes that use them, and those classes must be recompiled after a
 * change. The nested classes only group related values and hold no state.
 */
package org.talend.studiolite.p2.api;

public class ApiConstants {

    /**
     * Holds the same string as BUNDLE_ID_P2_API, and nothing ties the two together, so renaming
     * the bundle means changing both.
     */
    public static final String BUNDLE_ID = "org.talend.studiolite.p2.api";

    public static final String P2_UPDATE_FEATURE = "org.talend.lite.p2.feature"; //$NON-NLS-1$

    /**
     * p2 names a feature's installable unit by the feature id plus this suffix. So
     * P2_UPDATE_FEATURE_GROUP is "org.talend.lite.p2.feature.feature.group" and
     * P2_UPDATE_INFO_FEATURE_GROUP is "org.talend.lite.p2.update.feature.feature.group".
     */
    public static final String IU_FEAT_SUFFIX = ".feature.group"; //$NON-NLS-1$

    public static final String P2_UPDATE_FEATURE_GROUP = P2_UPDATE_FEATURE + IU_FEAT_SUFFIX; //$NON-NLS-1$

    public static final String BUNDLE_ID_P2_API = "org.talend.studiolite.p2.api";

    public static final String BUNDLE_ID_P2_CORE = "org.talend.studiolite.p2.core";

    public static final String BUNDLE_ID_P2_FEAT_MANAGE = "org.talend.studiolite.p2.featmanage";

    public static final String BUNDLE_ID_P2_FEAT_MANAGE_UI = "org.talend.studiolite.p2.featmanage.ui";

    public static final String BUNDLE_ID_P2_UPDATE = "org.talend.studiolite.p2.update";

    public static final String P2_UPDATE_INFO_FEATURE = "org.talend.lite.p2.update.feature";

    public static final String P2_UPDATE_INFO_FEATURE_GROUP = P2_UPDATE_INFO_FEATURE + IU_FEAT_SUFFIX;

    public static final String PROFILE_BUILTIN = "profile";

    /**
     * Path of the simple configurator's bundles.info file within the configuration area. It has no
     * leading slash, so DEFAULT_CONFIGURL_PATH becomes the relative URL
     * "file:org.eclipse.equinox.simpleconfigurator/bundles.info".
     */
    public static final String DEFAULT_CONFIGURL = "org.eclipse.equinox.simpleconfigurator/bundles.info"; //$NON-NLS-1$

    public static final String DEFAULT_CONFIGURL_PATH = "file:" + DEFAULT_CONFIGURL; // plain old path //$NON-NLS-1$

    @Deprecated
    public static final String PARAM_P2_RELEASE = "talend.studio.p2.base";

    public static final String PARAM_P2_UPDATE = "talend.studio.p2.update";

    public static final String PARAM_DISABLE_PROJ_REQ_FEAT_SETTINGS = "talend.studio.proj.reqFeat.disable";

    public static final String FILE_PATCH_PROPERTIES = "patch.properties";

    public static final String PATCH_PRODUCT_VERSION = "product.version";

    /**
     * Standard p2 installable-unit property that marks a group unit, such as a feature group.
     */
    public static final String PROP_P2_TYPE_GROUP = "org.eclipse.equinox.p2.type.group";

    public static final String FILE_PATCH_RELEASE_NOTE = "PATCH_RELEASE_NOTE.html";

    public static final String PATCH_NAME = "patch.name";

    /**
     * Disable the p2metadata cache sync if set to "true".
     */
    public static final String PARAM_DISABLE_P2_METADATA_CACHE_SYNC = "talend.studio.p2.metadataCache.sync.disable"; //$NON-NLS-1$

    /**
     * key name of content index part in p2Index file.
     */
    public static final String CONTENT_INDEX_NAME = "content";

    public static final String FILE_MESSAGES_PROPERTIES = "messages.properties";

    public static final String UPDATE_NAME = "update.name";

    public static final String UPDATE_WARNING = "update.warning";

    public static final String UPDATE_MONTHLY_DESCRIPTION = "update.monthly_description";

    @Deprecated
    public static final String UPDATE_DESCRIPTION = "update.description";

    /**
     * Release notes simple description.
     */
    public static final String UPDATE_RELEASE_NOTE = "update.release_note";

    public static final String UPDATE_RELEASE_NOTE_URL = "update.release_note.url";

    /**
     * Derived key, giving "update.release_note.url.version".
     */
    public static final String UPDATE_RELEASE_NOTE_URL_VERSION = UPDATE_RELEASE_NOTE_URL + ".version";

    public static final String UPDATE_NEW_FEATURES_SUMMARY = "update.new.features.summary";

    public static final String UPDATE_COMPATIBLE_VERSION = "compatible.version";

    public static final String P2_TIMEOUT_PROPERTY_KEY = "talend.studio.p2.timeout";

    /**
     * Stored as a String and not a number, so whoever reads it has to parse it.
     */
    public static final String P2_TIMEOUT_DEFAULT_VALUE = "15000";

    @Deprecated
    public static final String OFFICIAL_BASE_SUFFIX = "/base";

    public static final String OFFICIAL_UPDATE_SUFFIX = "/updates/latest";

    public static final String PROP_CLEAN_UNUSED_BUNDLES = "cleanUnusedBundles";

    public static final String PARAM_FORCE_CLEAN_UNUSED_BUNDLES = "talend.studio.p2.cleanUnusedBundles";

    /**
     * Standard OSGi framework property that lists the bundles to install at launch.
     */
    public static final String PARAM_OSGI_BUNDLES = "osgi.bundles";

    /**
     * Standard OSGi launch properties for the operating system, the processor architecture and the
     * windowing system.
     */
    public static final String PROP_P2_OSGI_OS = "osgi.os";
    public static final String PROP_P2_OSGI_ARCH = "osgi.arch";
    public static final String PROP_P2_OSGI_WS = "osgi.ws";

    /**
     * Check if profile OS matches the current system OS.
     */
    public static final String PARAM_PROFILE_OS_CHECK = "talend.studio.p2.profileOS.check";

    /**
     * Force to check the bundles OS also match current system OS.
     */
    public static final String PARAM_BUNDLES_OS_CHECK = "talend.studio.p2.bundles.OS.check";

    /**
     * Load update site info from the preference settings first.
     */
    public static final String PARAM_UPDATE_LOAD_FROM_PREF = "talend.studio.p2.update.LoadFromPref";

    public static final String PARAM_FORCE_UPDATE = "talend.studio.p2.forceUpdate";

    /**
     * Preference key for if OS/other problems is detected and user select to continue any.
     */
    public static final String PREF_CONTINUE_UPDATE = "talend.studio.p2.continueUpdate";

    @Deprecated
    public static final String PREF_CONTINUE_UDPATE_BASE = PREF_CONTINUE_UPDATE + ".base";

    public static final String PREF_CONTINUE_UDPATE_UPDATES = PREF_CONTINUE_UPDATE + ".updates";

    public static final String PROPERTY_REMOVE_M2 = "talend.studio.m2.clean";

    public static final String UPGRADE_FORCE_SHUTDOWN = "talend.studio.p2.upgrade.forceShutdown";

    public static final String UPDATING_CHECK_OS_PROFILE = "talend.studio.p2.updating.checkOSProfile";

    public static final String UPDATING_SKIP_PATCH_SYSTEM_CHECK = "talend.studio.p2.skipPatchSystemCheck";

    public static final String LAUNCHER_PLUGIN = "org.eclipse.equinox.launcher";

    /**
     * The trailing dot gives the prefix "org.eclipse.equinox.launcher.", which a startsWith test
     * will not match against the bare launcher plugin id.
     */
    public static final String LAUNCHER_FRAGMENT_PREFIX = LAUNCHER_PLUGIN + ".";

    /**
     * Standard Eclipse launcher argument that names the native launcher library.
     */
    public static final String LAUNCHER_LIBRARIY = "--launcher.library";

    /**
     * Name endings for each platform: Windows x86_64, Linux GTK on x86_64 and aarch64, and macOS
     * Cocoa on x86_64 and aarch64.
     */
    public static class LauncherSuffixes {

        public static final String WIN = "win-x86_64.exe";

        public static final String LINUX_X64 = "linux-gtk-x86_64";

        public static final String LINUX_A64 = "linux-gtk-aarch64";

        public static final String MAC_X64 = "macosx-cocoa.app";

        public static final String MAC_A64 = "macosx-cocoa-aarch64.app";

    }

    /**
     * Every key in this group starts with "patchSystem.".
     */
    public static class PatchProperties {

        public static final String IGNORE_INSTALLER_PLAN = "patchSystem.ignoreInstallerPlan";

        public static final String RESTART_FOR_INSTALLER_PLAN = "patchSystem.restartForInstallerPlan";

        public static final String CORRECT_ROOT_FEATURE_PROPERTIES = "patchSystem.correctRootFeatureProperties";

        public static final String FILTER_PATCH_SYSTEM_UPDATE = "patchSystem.filterUpdates";

        public static final String PRE_DOWNLOAD = "patchSystem.preDownload";
    }

    public static class LicenseKeys {

        public static final String PRODUCTS = "products";

        public static final String DEFAULT_PRODUCT_TYPE = "default.product.type";

    }

    public static class Brandings {

        public static final String TALEND = "org.talend.rcp.branding.generic";

        public static final String JETL = "org.talend.rcp.branding.jetl";

        public static final String JETL_BIGDATA = "org.talend.rcp.branding.jetl.bigdata";
    }

    public static class ErrCode {

        public static final String RESOLVE_FAILED = "RESOLVE_FAILED";
    }

    /**
     * This is a boxed Integer and not a compile-time int constant, so unlike the String constants
     * it is not copied into callers.
     */
    public static final Integer EXIT_CI_RESTART = 191;

    public static final String INCLUSION_RULES_STRICT = "STRICT";

    /**
     * This name and FEATURE_SUMMARY_HTML_DARK_FILE are the light and dark variants of the same
     * summary page.
     */
    public static final String FEATURE_SUMMARY_HTML_FILE = "feature_summary.html";

    public static final String FEATURE_SUMMARY_HTML_DARK_FILE = "feature_summary_dark.html";
}
