/*
 * Manages the p2 provisioning state of the running studio. It lazily obtains and caches the
 * provisioning agent and the services taken from it: profile registry, session, context, planner,
 * engine, configurator and cache manager. It also decides which update-site URIs to register,
 * choosing among in-memory custom URIs, an enabled TMC update config, system properties and values
 * saved in a configuration-scope preference node. Each lazy getter pairs a field with its own
 * lock; clearCache and clearCacheForP2Urls null these fields so the next getter rebuilds them
 * against the current URIs. The set methods store or save new URIs and then clear caches, and
 * getUpdateUris registers the chosen URIs with the metadata and artifact repository managers under
 * one nickname. preload also removes bundles of other operating systems from config.ini and
 * bundles.info, once per configuration unless a system property forces or skips it.
 */
package org.talend.studiolite.p2.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.director.DirectorActivator;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.p2.repository.CacheManager;
import org.eclipse.equinox.internal.p2.repository.helpers.RepositoryHelper;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.equinox.internal.simpleconfigurator.SimpleConfiguratorImpl;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.ICompositeRepository;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.model.TalendObject;
import org.talend.commons.utils.system.EnvironmentUtils;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.model.update.IStudioUpdateConfig;
import org.talend.core.model.update.StudioUpdateConfig;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.json.JSONObject;
import org.talend.studiolite.p2.api.AbsUpdateSiteConfig;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.URIUtil;
import org.talend.studiolite.p2.core.i18n.Messages;

public class StudioLiteP2Core implements IStudioLiteP2Core {

    private static final Logger log = Logger.getLogger(StudioLiteP2Core.class);

    /**
     * Preference key for the release (base) URI; getLocalReleaseUri still reads it and
     * saveReleaseUri writes it.
     */
    @Deprecated
    private static final String PROP_KEY_TALEND_RELEASE = "talendReleaseSite"; //$NON-NLS-1$

    /**
     * Preference key for the comma-joined update URIs; when the key is absent, validatePref writes
     * the official update site under it.
     */
    private static final String PROP_KEY_TALEND_UPDATE = "talendUpdateSite"; //$NON-NLS-1$

    /**
     * Preference key for the comma-joined local patch URIs last folded into the update list, so
     * the next pass can remove exactly those before adding newly queued ones.
     */
    private static final String PROP_KEY_TALEND_LOCAL_PATCH_BACKUP = "talendUpdateSiteLocalPatchesBackup"; //$NON-NLS-1$

    /**
     * Repository nickname for release entries: getReleaseUriInternal tags its URI with it, while
     * configP2Uris removes any repository carrying it.
     */
    @Deprecated
    private static final String PROP_TALEND_RELEASE = "Talend Release Site"; //$NON-NLS-1$

    /**
     * Repository nickname put on every update-site repository this class registers, so later
     * passes can find and replace exactly those entries.
     */
    private static final String PROP_TALEND_UPDATE = "Talend Update Site"; //$NON-NLS-1$

    /**
     * Map key under which getRuntimeData and inherit carry the TMC update config between
     * instances.
     */
    private static final String KEY_TMC_UPDATE_CONFIG = "studioUpdateConfig";

    /**
     * Built by getDefaultP2Agent on the first getP2Agent call; clearCache resets it together with
     * every service obtained from it.
     */
    private IProvisioningAgent p2Agent;

    /**
     * Each lazily built field below has its own lock, used both by the double-checked getter and
     * by the matching setter.
     */
    private final Object p2AgentLock = new Object();

    /**
     * Fallback id that getDefaultProfileId restores whenever the value is null or blank.
     */
    private String defaultProfileId = "profile"; //$NON-NLS-1$

    private final Object defaultProfileIdLock = new Object();

    private IProfileRegistry profileRegistry;

    private final Object profileRegistryLock = new Object();

    private ProvisioningSession p2Session;

    private final Object p2SessionLock = new Object();

    private ProvisioningContext p2Context;

    private final Object p2ContextLock = new Object();

    private IPlanner planner;

    private final Object plannerLock = new Object();

    private IEngine engine;

    private final Object engineLock = new Object();

    private Configurator configurator;

    private final Object configuratorLock = new Object();

    /**
     * Location of bundles.info, taken from the SimpleConfiguratorImpl configurator.
     */
    private URL bundlesInfoUrl;

    private final Object bundlesInfoUrlLock = new Object();

    /**
     * Configuration-scope node for this bundle, checked by validatePref once when first loaded.
     */
    private IEclipsePreferences pref;

    private final Object prefLock = new Object();

    private CacheManager p2CacheManager;

    private final Object p2CacheManagerLock = new Object();

    /**
     * Last resolved release URI; null means it is computed again on the next call, and clearCache
     * resets it.
     */
    private URI cachedP2Release = null;

    /**
     * Set only through setCustomReleaseUri; takes precedence over every other release source and
     * is not reset by clearCache.
     */
    private URI customP2Release = null;

    /**
     * After getUpdateUrisInternal has run this is never null until clearCache, even when that run
     * threw, so later calls return the stored set.
     */
    private Collection<URI> cachedP2Updates;

    /**
     * In-memory override from setCustomUpdateUris, already passed through localRepoURIHelper; it
     * survives clearCache.
     */
    private Collection<URI> customP2Updates;

    /**
     * Patch URIs queued by setLocalPatches; getLocalUpdateUris moves them into the preference
     * backup and empties this set.
     */
    private Collection<String> localPatches = new LinkedHashSet<>();

    /**
     * Update URI that getOfficialUpdate and getOfficialOriginal return while P2Util.isJunitWorking
     * reports true.
     */
    private final String DEFAULT_JUNIT_P2_URL = "https://update.studio.example/Studio/8/updates"; //$NON-NLS-1$

    /**
     * Null until isOverwriteTmcUpdate first reads the preference; after that only
     * overwriteTmcUpdateSettings changes it.
     */
    private Boolean overwriteTmcUpdate = null;

    /**
     * Set by setupTmcUpdate or inherit. When it is enabled and not overwritten, its URLs replace
     * the locally configured ones.
     */
    private IStudioUpdateConfig tmcUpdateConfig;

    @Override
    public void dispose() {
    }

    @Override
    public void init(IProgressMonitor monitor) throws Exception {
        // Failures of the profile property update, Errors included, are logged rather than thrown,
        // so getPref still runs and validates the preference node.
        try {
            P2Util.updateProfileProperties(getProfileRegistry(monitor), getDefaultProfile(monitor));
        } catch (Throwable e) {
            log.error(e, e);
        }
        getPref();
    }

    @Override
    public void preload(IProgressMonitor monitor) throws Exception {
        // The agent exists before the OS check; if the check rewrites the configuration files it
        // clears the cache and builds a fresh agent.
        getP2Agent();
        checkBundlesForOS(monitor);
    }

    private void checkBundlesForOS(IProgressMonitor monitor) throws Exception {
        try {
            boolean forceCheck = false;
            // The system property overrides the once-only guard: true runs the check even when
            // already done, false skips it entirely, and absent leaves the decision to the
            // fixedProfileForOS preference.
            String paramCheck = System.getProperty("talend.studio.p2.bundles.OS.check");
            if(paramCheck != null) {
                if(Boolean.valueOf(paramCheck)) {
                    log.info("Force bundles OS check: -Dtalend.studio.p2.bundles.OS.check=true");
                    forceCheck = true;
                } else {
                    log.info("Skipped bundles OS check: -Dtalend.studio.p2.bundles.OS.check=false");
                    return;
                }
            }
            
            IEclipsePreferences ePref = getPref();
            if(!forceCheck) {
                boolean hasFixed = ePref.getBoolean("fixedProfileForOS", false);
                if(hasFixed) {
                    return;
                }
            }
            
            // Test runs return before the flag is written, so the check stays pending for a later
            // real start.
            if(CommonsPlugin.isTUJTest() || P2Util.isJunitWorking()) {
                return;
            }
            
            // Only the lite product's configuration files are rewritten; other products just get
            // the done flag set below.
            if(StringUtils.equals(Platform.getProduct().getId(), "org.talend.rcp.branding.lite.product")) {
                log.info("Start to check bundles OS issue.");
                cleanOSPlugins(monitor);
                // clean cache in memory
                clearCache(monitor);
                // init to check fatal errors
                getP2Agent();
                log.info("Fixed bundles OS issue.");
            }
            // The flag is written only after the whole block succeeds. An exception, such as an
            // unknown OS, is logged and leaves the flag unset, so the repair is tried again on the
            // next preload.
            ePref.putBoolean("fixedProfileForOS", true);
            ePref.flush();
        } catch(Exception e) {
            log.error(e, e);
        }
    }

    private void cleanOSPlugins(IProgressMonitor monitor) throws Exception {
        // Bundle ids removed whatever the running OS is.
        Collection<String> removedBundles = Arrays.asList(
                "org.eclipse.core.net.linux"
                , "org.eclipse.core.net.linux.x86_64"
                , "org.eclipse.equinox.security.linux.x86_64");
        Collection<String> windowsBundles = Arrays.asList(
                "org.eclipse.compare.win32"
                , "org.eclipse.core.filesystem.win32.x86_64"
                , "org.eclipse.core.net.win32.x86_64"
                , "org.eclipse.core.net.win32"
                , "org.eclipse.core.resources.win32.x86_64"
                , "org.eclipse.e4.ui.swt.win32"
                , "org.eclipse.ecf.provider.filetransfer.httpclient5.win32"
                , "org.eclipse.equinox.launcher.win32.win32.x86_64"
                , "org.eclipse.equinox.security.win32.x86_64"
                , "org.eclipse.swt.win32.win32.x86_64"
                , "org.eclipse.ui.win32"
                );
        Collection<String> linuxBundles = Arrays.asList(
                "org.eclipse.core.filesystem.linux.aarch64"
                , "org.eclipse.core.filesystem.linux.x86_64"
                , "org.eclipse.e4.ui.swt.gtk"
                , "org.eclipse.equinox.launcher.gtk.linux.aarch64"
                , "org.eclipse.equinox.launcher.gtk.linux.x86_64"
                , "org.eclipse.equinox.security.linux"
                , "org.eclipse.swt.gtk.linux.x86_64"
                , "org.eclipse.swt.gtk.linux.aarch64");
        Collection<String> macosBundles = Arrays.asList(
                "org.eclipse.core.filesystem.macosx"
                , "org.eclipse.e4.ui.workbench.renderers.swt.cocoa"
                , "org.eclipse.equinox.launcher.cocoa.macosx.aarch64"
                , "org.eclipse.equinox.launcher.cocoa.macosx.x86_64"
                , "org.eclipse.equinox.security.macosx"
                , "org.eclipse.jdt.launching.macosx"
                , "org.eclipse.jdt.launching.ui.macosx"
                , "org.eclipse.swt.cocoa.macosx.x86_64"
                , "org.eclipse.ui.cocoa"
                , "org.eclipse.swt.cocoa.macosx.aarch64");
        
        // Holds the fixed removals plus the bundles of the two OS families other than the running
        // one; on Linux, for example, every win32 and macOS id listed is added.
        Collection<String> toBeRemoved = new HashSet<>();
        toBeRemoved.addAll(removedBundles);
        if(EnvironmentUtils.isWindowsSystem()) {
            toBeRemoved.addAll(linuxBundles);
            toBeRemoved.addAll(macosBundles);
        } else if(EnvironmentUtils.isLinuxUnixSystem()) {
            toBeRemoved.addAll(windowsBundles);
            toBeRemoved.addAll(macosBundles);
        } else if(EnvironmentUtils.isMacOsSytem()) {
            toBeRemoved.addAll(windowsBundles);
            toBeRemoved.addAll(linuxBundles);
        } else {
            // Propagates to checkBundlesForOS, which logs it without setting the done flag.
            throw new Exception("Unknown OS: " + EnvironmentUtils.getEnvOs());
        }
        
        // clean config.ini
        cleanOSPluginsFromConfigIni(monitor, toBeRemoved);
        
        // clean bundles.info
        cleanOSPluginsFromBundlesInfo(monitor, toBeRemoved);
    }

    private void cleanOSPluginsFromConfigIni(IProgressMonitor monitor, Collection<String> toBeRemoved) throws Exception {
        log.info("Remove invalid OS related plugins from config.ini");
        // The file part of the install location URL is used as a plain filesystem path.
        String instLoc = Platform.getInstallLocation().getURL().getFile();
        String configLoc = instLoc + "/configuration/config.ini";
        
        Properties config = new Properties();
        try(InputStream in = Files.newInputStream(new File(configLoc).toPath())) {
            config.load(in);
        }
        
        String bundlesStr = config.getProperty("osgi.bundles");
        StringBuilder newBundles = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(bundlesStr, ",");
        while(tokenizer.hasMoreElements()) {
            String entry = tokenizer.nextToken();
            // Only the text before '@' is compared, so an entry like
            // org.eclipse.swt.win32.win32.x86_64 followed by its start settings is dropped on
            // Linux, while kept entries retain their full text and order.
            String bundleName = entry.split("@")[0];
            if(toBeRemoved.contains(bundleName)) {
                continue;
            }
            // A separator is added only between kept entries, so no leading or doubled commas
            // remain.
            if(newBundles.length() > 0) {
                newBundles.append(",");
            }
            newBundles.append(entry);
        }
        config.setProperty("osgi.bundles", newBundles.toString());
        // Properties.store rewrites the entire file with the given comment and a timestamp header;
        // earlier comments and the key order of config.ini are not kept.
        try(Writer out = Files.newBufferedWriter(new File(configLoc).toPath(), StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            config.store(out, "Updated by cleanOSPlugins");
            out.flush();
        }
    }

    private void cleanOSPluginsFromBundlesInfo(IProgressMonitor monitor, Collection<String> toBeRemoved) throws Exception {
        log.info("Remove invalid OS related plugins from bundles.info");
        String instLoc = Platform.getInstallLocation().getURL().getFile();
        String configLoc = instLoc + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info";
        Path configPath = new File(configLoc).toPath();
        
        StringBuilder newBundles = new StringBuilder();
        
        // The whole file is read, and the reader closed, before the truncating write below opens
        // the same path.
        try(BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            Iterator<String> iter = reader.lines().iterator();
            while(iter.hasNext()) {
                String line = iter.next();
                // The first comma-separated field is the bundle id; a line whose first field is
                // not a listed id, such as a header line, is kept unchanged.
                String[] split = line.split(",");
                String bundleName = split[0];
                if(toBeRemoved.contains(bundleName)) {
                    continue;
                }
                // Kept lines are rejoined with the platform line separator, with no trailing
                // newline.
                if(newBundles.length() > 0) {
                    newBundles.append(System.lineSeparator());
                }
                newBundles.append(line);
            }
        }
        
        try(Writer out = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            out.write(newBundles.toString());
            out.flush();
        }
    }

    @Override
    public void clearCache(IProgressMonitor monitor) {
        // Clears the update service cache first. Custom URIs, queued patches, preferences and TMC
        // settings are left as they are, so the next getters rebuild against them.
        clearP2ServiceCache(monitor);
        setBundlesInfoURL(null);
        setConfigurator(null);
        setContext(null);
        setEngine(null);
        setP2Agent(null);
        setPlanner(null);
        setProfileRegistry(null);
        setSession(null);
        setCacheManager(null);
        cachedP2Release = null;
        cachedP2Updates = null;
    }

    @Override
    public void clearP2ServiceCache(IProgressMonitor monitor) {
        // Failures go to ExceptionHandler instead of being thrown, so clearCache always goes on to
        // null the fields.
        try {
            IStudioLiteP2Update.get().clearCache(monitor);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

    private IEclipsePreferences getPref() {
        // Double-checked creation makes validatePref run once per loaded node, before any caller
        // reads the update key.
        if (pref == null) {
            synchronized (prefLock) {
                if (pref == null) {
                    pref = ConfigurationScope.INSTANCE.getNode("org.talend.studiolite.p2.core"); //$NON-NLS-1$
                    validatePref(pref);
                }
            }
        }
        return pref;
    }

    private void validatePref(IEclipsePreferences preferences) {
        try {
            String[] keys = preferences.keys();
            boolean resetDefaultUpdateSites = false;
            // A missing update key triggers a reset. Once the key is written, even as an empty
            // string, it exists and later loads leave it alone.
            if (keys == null) {
                resetDefaultUpdateSites = true;
            } else {
                List<String> keyList = Arrays.asList(keys);
                if (!keyList.contains(PROP_KEY_TALEND_UPDATE)) {
                    resetDefaultUpdateSites = true;
                }
            }

            if (resetDefaultUpdateSites) {
                // Reset failures are logged so that loading the node still succeeds.
                try {
                    resetDefaultUpdateSites(preferences);
                } catch (Exception e) {
                    log.error(e, e);
                }
            }
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    private void resetDefaultUpdateSites(IEclipsePreferences preferences) throws Exception {
        // A null official site is stored as an empty string, which getLocalUpdateUris reads as no
        // update URI.
        String updateSite = getOfficialUpdate();
        preferences.put(PROP_KEY_TALEND_UPDATE, updateSite == null ? "" : updateSite); //$NON-NLS-1$
        preferences.flush();
        log.info("Reset update preferences to default update sites: " + updateSite); //$NON-NLS-1$
    }

    @Override
    public IStudioLiteP2Service.UpdateSiteConfig getUpdateSiteConfig(IProgressMonitor monitor) throws Exception {
        // Values are taken at call time: update URIs from getUpdateUris (which registers them),
        // local ones from the preferences, the TMC update URL, and whether the update system
        // property is absent. The overridden methods write back through this instance.
        return new AbsUpdateSiteConfig(null, getUpdateUris(), null, getLocalUpdateUris(getP2Agent()),
                null, getTmcUpdateUrl(), false,
                System.getProperty("talend.studio.p2.update") == null,
                isEnableTmcUpdateSettings(),
                isOverwriteTmcUpdate()) {

            @Override
            public void resetToDefault(IProgressMonitor monitor) throws Exception {
                // Restores the official update site, drops every cache, then recomputes both lists
                // so this config reflects the reset.
                StudioLiteP2Core.this.resetDefaultUpdateSites(StudioLiteP2Core.this.getPref());
                StudioLiteP2Core.this.clearCacheForP2Urls();
                setUpdates(StudioLiteP2Core.this.getUpdateUris());
                setLocalUpdates(StudioLiteP2Core.this.getLocalUpdateUris(StudioLiteP2Core.this.getP2Agent()));
            }

            @Override
            public void overwriteTmcUpdateSettings(IProgressMonitor monitor, boolean overwrite) throws Exception {
                IEclipsePreferences ePref = StudioLiteP2Core.this.getPref();
                // The field is set along with the preference because isOverwriteTmcUpdate reads
                // the preference only once.
                ePref.putBoolean("overwriteTmcUpdateSettings", overwrite);
                StudioLiteP2Core.log.info("Set update preference overwriteTmcUpdate to: " + overwrite);
                StudioLiteP2Core.this.overwriteTmcUpdate = overwrite;
                ePref.flush();

                // force refreshing URLs
                super.overwriteTmcUpdateSettings(monitor, overwrite);
                // Clearing afterwards makes the next getUpdateUris choose between TMC and local
                // sites using the new flag.
                StudioLiteP2Core.this.clearCacheForP2Urls();
            }

            @Override
            public void enableBasicAuth(String uri, boolean enable) throws Exception {
                IEclipsePreferences ePref = StudioLiteP2Core.this.getPref();
                // The flag is stored in the same preference node, keyed by the URI string itself;
                // isEnabledBasicAuth returns false for a URI never stored.
                ePref.putBoolean(uri, enable);
                ePref.flush();
            }

            @Override
            public boolean isEnabledBasicAuth(String uri) throws Exception {
                IEclipsePreferences ePref = StudioLiteP2Core.this.getPref();
                return ePref.getBoolean(uri, false);
            }

        };
    }

    @Override
    public URI getReleaseUri() throws Exception {
        // By default the URI is also registered with the repository managers.
        return getReleaseUri(true);
    }

    @Override
    public URI getReleaseUri(boolean update) throws Exception {
        return getReleaseUriInternal(update);
    }

    @Deprecated
    private URI getReleaseUriInternal(boolean update) throws Exception {
        // A cached value short-circuits everything, including the repository update the argument
        // asks for.
        if (cachedP2Release != null) {
            return cachedP2Release;
        }
        URI toReturn = null;
        try {
            // Precedence: the custom release URI, then the TMC base URL when TMC settings are
            // enabled and not overwritten, then the local release URI.
            if (customP2Release != null) {
                toReturn = RepositoryHelper.localRepoURIHelper(customP2Release);
            } else if (isEnableTmcUpdateSettings() && !isOverwriteTmcUpdate()) {
                toReturn = RepositoryHelper.localRepoURIHelper(URIUtil.toURI(getTmcBaseUrl()));
            } else {
                toReturn = getLocalReleaseUri();
            }

            // Registers the single URI under the release nickname, replacing earlier entries that
            // carry it.
            if (update) {
                updateP2Repositories(new NullProgressMonitor(), getP2Agent(), PROP_TALEND_RELEASE, Arrays.asList(toReturn));
            }
            return toReturn;
        } finally {
            // Whatever was computed is cached even when the repository update throws; a null
            // result is stored as null and so is computed again next time.
            cachedP2Release = toReturn;
        }
    }

    @Deprecated
    private URI getLocalReleaseUri() throws Exception {
        URI toReturn = null;
        // A set but blank property is an error, not a fallback to preferences.
        String customP2Release = System.getProperty("talend.studio.p2.base");
        if (customP2Release != null) {
            if (StringUtils.isNotBlank(customP2Release)) {
                toReturn = RepositoryHelper.localRepoURIHelper(URIUtil.toURI(customP2Release));
                log.info("Studio base p2 url is overwrited by: -Dtalend.studio.p2.base=" + customP2Release);
                // If custom is set, also overwrite the local preferences
                saveReleaseUri(toReturn);
                return toReturn;
            } else {
                throw new IllegalArgumentException(
                        Messages.getString("StudioLiteP2Core.ex.prop.baseCantBeNull", "-Dtalend.studio.p2.base"));
            }
        }

        // Without the property, the saved preference is used; a blank value means no release URI.
        String uri = getPref().get(PROP_KEY_TALEND_RELEASE, null);
        if (StringUtils.isNotBlank(uri)) {
            toReturn = URIUtil.toURI(uri);
        }
        return toReturn;
    }

    @Override
    public void setCustomReleaseUri(URI releaseUri) throws Exception {
        // Clearing an absent custom URI changes nothing, so caches are kept.
        if (customP2Release == null && releaseUri == null) {
            return;
        }

        if (releaseUri != null) {
            releaseUri = RepositoryHelper.localRepoURIHelper(releaseUri);
        }
        // The new value has gone through localRepoURIHelper, as the stored one did, before this
        // comparison; an equal value keeps the caches.
        if (customP2Release != null && releaseUri != null && customP2Release.equals(releaseUri)) {
            return;
        }

        customP2Release = releaseUri;
        clearCacheForP2Urls();
    }

    @Override
    public void setReleaseUri(URI releaseUri) throws Exception {
        // Saving before clearing makes the next getReleaseUri read the new preference, unless a
        // custom URI or an active TMC base takes precedence.
        saveReleaseUri(releaseUri);
        clearCacheForP2Urls();
    }

    @Deprecated
    private void saveReleaseUri(URI releaseUri) throws Exception {
        // Inside the product a null URI is rejected unless CommonsPlugin.isTUJTest is true;
        // otherwise a null clears the stored value to an empty string.
        if (releaseUri == null && P2Util.isTalendProduct() && !CommonsPlugin.isTUJTest()) {
            throw new IllegalArgumentException(Messages.getString("StudioLiteP2Core.ex.baseCantBeNull"));
        }
        URI newReleaseUri = null;
        String uriStr = null;
        if (releaseUri != null) {
            newReleaseUri = RepositoryHelper.localRepoURIHelper(releaseUri);
            uriStr = newReleaseUri.toString();
        }
        IEclipsePreferences pref = getPref();
        if (StringUtils.isBlank(uriStr)) {
            pref.put(PROP_KEY_TALEND_RELEASE, ""); //$NON-NLS-1$
        } else {
            pref.put(PROP_KEY_TALEND_RELEASE, uriStr);
        }
        pref.flush();
    }

    /**
     * Replaces the repositories tagged with nickName in both managers. Every known repository
     * carrying that nickname is removed; then each non-null URI is normalized, deduplicated in
     * order, added and tagged. Repositories with other nicknames are not touched.
     */
    private void updateP2Repositories(IProgressMonitor monitor, IProvisioningAgent p2Agent, String nickName, Collection<URI> newUris) throws Exception {
        IMetadataRepositoryManager metadataManager = p2Agent.getService(IMetadataRepositoryManager.class);
        URI[] uris = metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
        if (uris != null) {
            for (URI uri : uris) {
                String prop = metadataManager.getRepositoryProperty(uri, IRepository.PROP_NICKNAME);
                if (StringUtils.equals(nickName, prop)) {
                    metadataManager.removeRepository(uri);
                }
            }
        }

        IArtifactRepositoryManager artifactManager = p2Agent.getService(IArtifactRepositoryManager.class);
        uris = artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
        if (uris != null) {
            for (URI uri : uris) {
                String prop = artifactManager.getRepositoryProperty(uri, IRepository.PROP_NICKNAME);
                if (StringUtils.equals(nickName, prop)) {
                    artifactManager.removeRepository(uri);
                }
            }
        }

        // The LinkedHashSet keeps first-seen order and merges URIs that normalize to the same
        // value.
        Collection<URI> newUpdateUris = new LinkedHashSet<>();
        for (URI updateUri : newUris) {
            if (updateUri == null) {
                continue;
            }
            URI newUpdateUri = RepositoryHelper.localRepoURIHelper(updateUri);
            newUpdateUris.add(newUpdateUri);
        }
        for (URI updateUri : newUpdateUris) {
            metadataManager.addRepository(updateUri);
            metadataManager.setRepositoryProperty(updateUri, IRepository.PROP_NICKNAME, nickName);

            artifactManager.addRepository(updateUri);
            artifactManager.setRepositoryProperty(updateUri, IRepository.PROP_NICKNAME, nickName);
        }

        ExceptionHandler.logDebug("StudioLiteP2Core.updateP2Repositories, add p2 repository for " + nickName + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + newUpdateUris);
    }

    @Override
    public Collection<URI> getUpdateUris() throws Exception {
        // The chosen URIs are also registered with the repository managers, unless a cached set is
        // returned.
        return getUpdateUris(true);
    }

    @Override
    public Collection<URI> getUpdateUris(boolean update) throws Exception {
        return getUpdateUrisInternal(update);
    }

    private Collection<URI> convert2Uris(String urisStr) throws Exception {
        // Blank input gives an immutable empty set. Otherwise the result is a mutable list in
        // input order, each part converted and normalized; "a,b" gives two URIs. Only the
        // non-blank result is ever modified by callers.
        if (StringUtils.isBlank(urisStr)) {
            return Collections.EMPTY_SET;
        }
        String[] splits = urisStr.split(","); //$NON-NLS-1$
        List<URI> uris = new ArrayList<>();
        for (String split : splits) {
            uris.add(RepositoryHelper.localRepoURIHelper(URIUtil.toURI(split)));
        }
        return uris;
    }

    private Collection<URI> getUpdateUrisInternal(boolean update) throws Exception {
        // The finally block always stores a set, so a cached set, even an empty one, is returned
        // until clearCache.
        if (cachedP2Updates != null) {
            return cachedP2Updates;
        }
        Set<URI> toRet = new LinkedHashSet<>();
        try {
            // Same precedence as getReleaseUriInternal: custom URIs, then the TMC update URL, then
            // the local sources. Collecting the custom URIs into a set drops their order.
            if (customP2Updates != null) {
                toRet.addAll(customP2Updates.stream()
                        .map(uri -> RepositoryHelper.localRepoURIHelper(uri))
                        .collect(Collectors.toSet()));
            } else if (isEnableTmcUpdateSettings() && !isOverwriteTmcUpdate()) {
                toRet.add(RepositoryHelper.localRepoURIHelper(URIUtil.toURI(getTmcUpdateUrl())));
            } else {
                // Reads the field directly rather than calling getP2Agent. Calling getP2Agent here
                // would re-enter agent creation, since getDefaultP2Agent calls this method while
                // p2Agent is still null.
                Collection<URI> localUpdateUris = getLocalUpdateUris(p2Agent);
                if (localUpdateUris != null && !localUpdateUris.isEmpty()) {
                    toRet.addAll(localUpdateUris);
                }
            }

            // Skipped during agent creation, where configP2Uris registers the URIs itself.
            if (update) {
                updateP2Repositories(new NullProgressMonitor(), getP2Agent(), PROP_TALEND_UPDATE, toRet);
            }

            return toRet;
        } finally {
            cachedP2Updates = toRet;
        }
    }

    /**
     * 
     * @param p2Agent
     * @return Collection##URI p2 uri collections
     * @throws Exception
     */
    private Collection<URI> getLocalUpdateUris(IProvisioningAgent p2Agent) throws Exception {
        Set<URI> toRet = new LinkedHashSet<>();
        boolean needUpdate = false;

        Collection<URI> allUpdateUris = new LinkedHashSet<>();
        // Any non-null property, even blank, replaces the preference value and forces a save, but
        // only a non-blank one counts as set for the patch rules below. With an empty property
        // there are no update URIs, yet saved local patches are still added and the result is
        // written back.
        String uri = System.getProperty("talend.studio.p2.update");
        boolean setUpdateInSysProp = false;
        if (StringUtils.isNotBlank(uri)) {
            setUpdateInSysProp = true;
        }
        if (uri == null) {
            uri = getPref().get(PROP_KEY_TALEND_UPDATE, null);
        } else {
            log.info("Studio update p2 url is overwriten by parameter -Dtalend.studio.p2.update=" + uri);
            needUpdate = true;
        }
        if (StringUtils.isBlank(uri)) {
            uri = null;
        }
        // The update list and the patch backups both pass through convert2Uris, so they are
        // normalized alike and removeAll can match them.
        Collection<URI> updateUris = convert2Uris(uri);
        allUpdateUris.addAll(updateUris);
        // Example: update preference a,p1 with backup p1 and queued p2. p1 is removed, the backup
        // becomes p2, and with no property set the list is cleared. The backup read below then
        // adds p2, so the saved result is just p2.
        if (localPatches != null && !localPatches.isEmpty()) {
            // remove last P2 patch urls
            String oldLocalPatchesStr = getPref().get(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, null);
            if (StringUtils.isNotBlank(oldLocalPatchesStr)) {
                Collection<URI> oldLocalPatches = convert2Uris(oldLocalPatchesStr);
                allUpdateUris.removeAll(oldLocalPatches);
            }
            // backup new p2 patch urls
            getPref().put(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, StringUtils.join(localPatches, ","));
            needUpdate = true;
            // unless set by system property, drop the other update urls
            if (!setUpdateInSysProp) {
                allUpdateUris.clear();
            }
            localPatches.clear();
        }
        // Read after the possible backup write, so newly queued patches are the ones added.
        String localPatchesStr = getPref().get(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, null);
        // add local patch urls unless the update site is set by system property
        if (StringUtils.isNotBlank(localPatchesStr) && !setUpdateInSysProp) {
            Collection<URI> localPatchUris = convert2Uris(localPatchesStr);
            allUpdateUris.addAll(localPatchUris);
        }
        toRet.addAll(allUpdateUris);
        // Saved only when a property override or queued patches changed the inputs; saving also
        // prunes the patch backup.
        if (needUpdate) {
            saveUpdateUris(toRet);
        }

        return toRet;
    }

    @Override
    public void setCustomUpdateUris(Collection<URI> updateUri) throws Exception {
        // Nothing changes when there was no custom set and none is given.
        if (customP2Updates == null && updateUri == null) {
            return;
        }

        if (updateUri != null) {
            updateUri = updateUri.stream()
                    .map(uri -> RepositoryHelper.localRepoURIHelper(uri))
                    .collect(Collectors.toSet());
        }
        // Set equality is tested by size and union: equal sizes and a union no larger mean the
        // same elements. Stored {a,b} and new {b,a} give a union of 2 and keep the caches; new
        // {a,c} gives 3 and replaces the set.
        if (customP2Updates != null && updateUri != null && customP2Updates.size() == updateUri.size()) {
            Collection<URI> tmpUpdateUri = new HashSet<>(updateUri);
            int size = tmpUpdateUri.size();
            tmpUpdateUri.addAll(customP2Updates);
            if (size == tmpUpdateUri.size()) { // equal
                return;
            }
        }

        // A null argument drops the override, so local or TMC sources apply again.
        customP2Updates = updateUri;
        clearCacheForP2Urls();
    }

    @Override
    public void setUpdateUris(Collection<URI> updateUris) throws Exception {
        saveUpdateUris(updateUris);
        clearCacheForP2Urls();
    }

    private void saveUpdateUris(Collection<URI> updateUris) throws Exception {
        // Null or empty input saves an empty string, which later reads treat as no update URI.
        if (updateUris == null || updateUris.isEmpty()) {
            updateUris = Collections.EMPTY_LIST;
        }
        Collection<String> newUpdateUris = new LinkedHashSet<>();
        for (URI updateUri : updateUris) {
            URI newUpdateUri = null;
            String uriStr = null;
            // Null entries and URIs that print blank are skipped; duplicates after normalization
            // collapse into one.
            if (updateUri != null) {
                newUpdateUri = RepositoryHelper.localRepoURIHelper(updateUri);
                uriStr = newUpdateUri.toString();
            }
            if (StringUtils.isNotBlank(uriStr)) {
                newUpdateUris.add(uriStr);
            }
        }

        IEclipsePreferences pref = getPref();
        if (newUpdateUris.isEmpty()) {
            pref.put(PROP_KEY_TALEND_UPDATE, ""); //$NON-NLS-1$
        } else {
            pref.put(PROP_KEY_TALEND_UPDATE, StringUtils.join(newUpdateUris, ","));
        }
        ExceptionHandler.logDebug("Set update preference " + PROP_KEY_TALEND_UPDATE + " to: " + newUpdateUris);
        // remove invalid local patches
        String localPatchesStr = pref.get(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, null);
        if (StringUtils.isNotBlank(localPatchesStr)) {
            Collection<URI> localPatchesUris = convert2Uris(localPatchesStr);
            // Only backed-up patches still among the passed URIs remain, so a patch taken out of
            // the update list is not added back by getLocalUpdateUris.
            localPatchesUris.retainAll(updateUris);
            if (localPatchesUris.isEmpty()) {
                pref.put(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, "");
            } else {
                pref.put(PROP_KEY_TALEND_LOCAL_PATCH_BACKUP, StringUtils.join(localPatchesUris, ","));
            }
            
        }
        ExceptionHandler.logDebug("Set update preference " + PROP_KEY_TALEND_LOCAL_PATCH_BACKUP + " to: " + localPatchesStr);

        pref.flush();
    }

    private void clearCacheForP2Urls() {
        // Clears this instance, then asks each provider service to drop its own p2 cache. Each
        // failure is logged separately, so one service's error does not stop the others.
        IProgressMonitor monitor = new NullProgressMonitor();
        clearCache(monitor);
        // clear cached
        try {
            IStudioLiteP2Update.get().clearP2ServiceCache(monitor);
        } catch (Exception e) {
            log.error(e, e);
        }
        try {
            IStudioLiteP2FeatManageUI.get().clearP2ServiceCache(monitor);
        } catch (Exception e) {
            log.error(e, e);
        }
        try {
            IStudioLiteP2FeatManage.get().clearP2ServiceCache(monitor);
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    public String getDefaultProfileId() {
        // A null or blank id, which setDefaultProfileId accepts, falls back to the default.
        if (defaultProfileId == null || defaultProfileId.trim().isEmpty()) {
            synchronized (defaultProfileIdLock) {
                if (defaultProfileId == null || defaultProfileId.trim().isEmpty()) {
                    defaultProfileId = "profile"; //$NON-NLS-1$
                }
            }
        }
        return defaultProfileId;
    }

    @Override
    public void setDefaultProfileId(String profileId) {
        synchronized (defaultProfileIdLock) {
            defaultProfileId = profileId;
        }
    }

    @Override
    public IProvisioningAgent getP2Agent() throws Exception {
        if (p2Agent == null) {
            synchronized (p2AgentLock) {
                if (p2Agent == null) {
                    p2Agent = getDefaultP2Agent();
                }
            }
        }
        return p2Agent;
    }

    private IProvisioningAgent getDefaultP2Agent() throws Exception {
        Runnable clean = null;
        // The service reference is released in finally once the URIs are configured, including
        // when configuration throws; the agent object is still returned and cached.
        try {
            // The agent is looked up through the context of the bundle containing QueryUtil.
            Bundle bundle = FrameworkUtil.getBundle(QueryUtil.class);
            BundleContext context = bundle.getBundleContext();
            ServiceReference<IProvisioningAgent> sr = context.getServiceReference(IProvisioningAgent.class);
            if (sr == null) {
                throw new ProvisionException(Messages.getString("StudioLiteP2Core.ex.cantFindProvAgent")); //$NON-NLS-1$
            }
            clean = () -> context.ungetService(sr);
            IProvisioningAgent agent = context.getService(sr);
            // Passes update=false because updateP2Repositories would call getP2Agent while the
            // agent is still being created; configP2Uris registers the URIs instead.
            configP2Uris(agent, null, getUpdateUrisInternal(false));
            return agent;
        } finally {
            if (clean != null) {
                clean.run();
            }
        }
    }

    private void configP2Uris(IProvisioningAgent agent, URI releaseUri, Collection<URI> updateUris) {
        IMetadataRepositoryManager metadataManager = agent.getService(IMetadataRepositoryManager.class);

        // With no update URIs, existing repositories are left as they are, including ones tagged
        // with the update or release nickname.
        if(updateUris != null && !updateUris.isEmpty()) {
            configP2Uris(metadataManager, updateUris, PROP_TALEND_UPDATE);
        }
        IArtifactRepositoryManager artifactManager = agent.getService(IArtifactRepositoryManager.class);
        if(updateUris != null && !updateUris.isEmpty()) {
            configP2Uris(artifactManager, updateUris, PROP_TALEND_UPDATE);
        }
        ExceptionHandler.logDebug("StudioLiteP2Core.configP2Uris, add p2 repository for " + PROP_TALEND_UPDATE + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + updateUris);
    }

    /**
     * Reconciles one manager. Repositories tagged propName are kept and enabled when wanted and
     * removed otherwise, release-tagged ones are removed, and others are not touched. Example:
     * tagged {a,b} and wanted {b,c}: a is removed, b enabled, c added and tagged.
     */
    private void configP2Uris(IRepositoryManager<? extends IVersionedId> repoManager, Collection<URI> p2Uris, String propName) {
        // First remove the existing
        URI[] existingP2Uris = repoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);

        Collection<URI> addingP2Uris = new ArrayList<>(p2Uris);
        for (URI existingP2Uri : existingP2Uris) {
            String prop = repoManager.getRepositoryProperty(existingP2Uri, IRepository.PROP_NICKNAME);
            if (propName.equals(prop)) {
                if (p2Uris.contains(existingP2Uri)) {
                    repoManager.setEnabled(existingP2Uri, true);
                    addingP2Uris.remove(existingP2Uri);
                } else {
                    repoManager.removeRepository(existingP2Uri);
                }
            } else if (PROP_TALEND_RELEASE.equals(prop)) {
                repoManager.removeRepository(existingP2Uri);
            }
        }

        for (URI p2Uri : addingP2Uris) {
            // A known repository without propName is only enabled and keeps whatever nickname it
            // has.
            if (repoManager.contains(p2Uri)) {
                // disable => enable
                repoManager.setEnabled(p2Uri, true);
            } else {
                repoManager.addRepository(p2Uri);
                repoManager.setRepositoryProperty(p2Uri, IRepository.PROP_NICKNAME, propName);
            }
        }
    }

    @Override
    public void setP2Agent(IProvisioningAgent p2Agent) {
        synchronized (p2AgentLock) {
            this.p2Agent = p2Agent;
        }
    }

    @Override
    public IProfileRegistry getProfileRegistry(IProgressMonitor monitor) throws Exception {
        if (profileRegistry == null) {
            // The task name is set on every call that finds the registry unset, before the lock is
            // taken.
            monitor.setTaskName(Messages.getString("StudioLiteP2Core.progress.tryToGetProfRegistry")); //$NON-NLS-1$
            synchronized (profileRegistryLock) {
                if (profileRegistry == null) {
                    profileRegistry = getDefaultProfileRegistry(monitor);
                }
            }
        }
        return profileRegistry;
    }

    @Override
    public IProfileRegistry getDefaultProfileRegistry(IProgressMonitor monitor) throws Exception {
        // Throws instead of returning null, so profile lookups never see a missing registry.
        IProfileRegistry profRegistry = (IProfileRegistry) getP2Agent().getService(IProfileRegistry.SERVICE_NAME);
        if (profRegistry == null) {
            throw new ProvisionException(Messages.getString("StudioLiteP2Core.ex.cantFindProfRegistry")); //$NON-NLS-1$
        }
        return profRegistry;
    }

    @Override
    public void setProfileRegistry(IProfileRegistry profileRegistry) {
        synchronized (profileRegistryLock) {
            this.profileRegistry = profileRegistry;
        }
    }

    @Override
    public IProfile getDefaultProfile(IProgressMonitor monitor) throws Exception {
        monitor.setTaskName(Messages.getString("StudioLiteP2Core.progress.getProf")); //$NON-NLS-1$
        // Unlike getTargetProfile, a missing profile throws ProvisionException.
        return findDefaultProfile(monitor);
    }

    private IProfile findDefaultProfile(IProgressMonitor monitor) throws Exception {
        IProfileRegistry profRegistry = getProfileRegistry(monitor);
        // getDefaultProfileId replaces a blank id with the default before the lookup, so the
        // message below reads the same id that was looked up.
        IProfile profile = profRegistry.getProfile(getDefaultProfileId());
        if (profile == null) {
            throw new ProvisionException(
                    Messages.getString("StudioLiteP2Core.ex.cantFindProf", //$NON-NLS-1$
                            defaultProfileId));
        }
        return profile;
    }

    @Override
    public IProfile getCurrentProfile(IProgressMonitor monitor) throws Exception {
        monitor.setTaskName(Messages.getString("StudioLiteP2Core.progress.getCurProf")); //$NON-NLS-1$
        return findCurrentProfile(monitor);
    }

    private IProfile findCurrentProfile(IProgressMonitor monitor) throws Exception {
        IProfileRegistry profRegistry = getProfileRegistry(monitor);
        // SELF names the profile of the running installation.
        String profId = IProfileRegistry.SELF;
        IProfile profile = profRegistry.getProfile(profId);
        if (profile == null) {
            throw new ProvisionException(
                    Messages.getString("StudioLiteP2Core.ex.cantFindProf", //$NON-NLS-1$
                            profId));
        }
        return profile;
    }

    @Override
    public IProfile getTargetProfile(IProgressMonitor monitor, String profileId) throws Exception {
        // Returns null for an unknown id instead of throwing.
        return getProfileRegistry(monitor).getProfile(profileId);
    }

    @Override
    public ProvisioningSession getSession() throws Exception {
        if (p2Session == null) {
            synchronized (p2SessionLock) {
                if (p2Session == null) {
                    p2Session = getDefaultSession();
                }
            }
        }
        return p2Session;
    }

    private ProvisioningSession getDefaultSession() throws Exception {
        // Built on the current agent and reset together with it by clearCache.
        return new ProvisioningSession(getP2Agent());
    }

    @Override
    public void setSession(ProvisioningSession p2Session) {
        synchronized (p2SessionLock) {
            this.p2Session = p2Session;
        }
    }

    @Override
    public ProvisioningContext getContext() throws Exception {
        if (p2Context == null) {
            synchronized (p2ContextLock) {
                if (p2Context == null) {
                    p2Context = getDefaultContext();
                }
            }
        }
        return p2Context;
    }

    private ProvisioningContext getDefaultContext() throws Exception {
        // The metadata view rewrites one feature group, org.talend.lite.p2.feature.feature.group,
        // when it is an InstallableUnit. It keeps requirements that are not IRequiredCapability,
        // and capabilities whose name is null or starts with org.talend. in any case. The unit is
        // changed in place, and every unit, changed or not, goes into the returned result.
        ProvisioningContext context = new ProvisioningContext(getSession().getProvisioningAgent()) {

            @Override
            public IQueryable<IInstallableUnit> getMetadata(IProgressMonitor monitor) {
                IQueryable<IInstallableUnit> metadata = super.getMetadata(monitor);
                IQueryResult<IInstallableUnit> query = metadata.query(QueryUtil.createIUAnyQuery(), monitor);
                // A null or empty query result returns the original metadata unchanged.
                if (query != null && !query.isEmpty()) {
                    Collection<IInstallableUnit> newSet = new HashSet<>();
                    query.forEach(iu -> {
                        if ("org.talend.lite.p2.feature.feature.group".equals(iu.getId())) { //$NON-NLS-1$
                            if (iu instanceof InstallableUnit) {
                                Collection<IRequirement> requirements = iu.getRequirements();
                                if (requirements != null && requirements.size() > 0) {
                                    List<IRequirement> newRequirements = new LinkedList<>();
                                    requirements.forEach(req -> {
                                        if (req instanceof IRequiredCapability) {
                                            String name = ((IRequiredCapability) req).getName();
                                            // Lowercasing makes the prefix test case-insensitive:
                                            // Org.Talend.X is kept, while org.eclipse.foo is
                                            // dropped from the group's requirements.
                                            if (name == null || name.toLowerCase().startsWith("org.talend.")) { //$NON-NLS-1$
                                                // talend features
                                                newRequirements.add(req);
                                            }
                                        } else {
                                            newRequirements.add(req);
                                        }
                                    });
                                    ((InstallableUnit) iu).setRequiredCapabilities(newRequirements.toArray(new IRequirement[0]));
                                }
                            }
                        }
                        newSet.add(iu);
                    });
                    return new CollectionResult<>(newSet);
                }
                return metadata;
            }

        };
        // Metadata and artifact repositories are both the update URIs; getUpdateUris registers
        // them with the managers unless it returns a cached set.
        Collection<URI> p2Uris = getP2Uris();
        context.setMetadataRepositories(p2Uris.toArray(new URI[0]));
        context.setArtifactRepositories(p2Uris.toArray(new URI[0]));
        return context;
    }

    private Collection<URI> getP2Uris() throws Exception {
        List<URI> uris = new ArrayList<>();
        Collection<URI> updateUris = getUpdateUris();
        if (updateUris != null && !updateUris.isEmpty()) {
            uris.addAll(updateUris);
        }
        // An empty list is only warned about; the context is still built with no repositories.
        if (uris == null || uris.isEmpty()) {
            log.warn("The Update URL is missing.");
        }
        return uris;
    }

    @Override
    public void setContext(ProvisioningContext p2Context) {
        synchronized (p2ContextLock) {
            this.p2Context = p2Context;
        }
    }

    @Override
    public IPlanner getPlanner() throws Exception {
        if (planner == null) {
            synchronized (plannerLock) {
                if (planner == null) {
                    planner = getDefaultPlanner();
                }
            }
        }
        return planner;
    }

    private IPlanner getDefaultPlanner() throws Exception {
        // Planner and engine are services of the current agent, so clearCache resets them along
        // with it.
        return getP2Agent().getService(IPlanner.class);
    }

    @Override
    public void setPlanner(IPlanner planner) {
        synchronized (plannerLock) {
            this.planner = planner;
        }
    }

    @Override
    public IEngine getEngine() throws Exception {
        if (engine == null) {
            synchronized (engineLock) {
                if (engine == null) {
                    engine = getDefaultEngine();
                }
            }
        }
        return engine;
    }

    private IEngine getDefaultEngine() throws Exception {
        return getP2Agent().getService(IEngine.class);
    }

    @Override
    public void setEngine(IEngine engine) {
        synchronized (engineLock) {
            this.engine = engine;
        }
    }

    @Override
    public Configurator getConfigurator() throws Exception {
        if (configurator == null) {
            synchronized (configuratorLock) {
                if (configurator == null) {
                    configurator = getDefaultConfigurator();
                }
            }
        }
        return configurator;
    }

    private Configurator getDefaultConfigurator() throws Exception {
        // Found through the director bundle's context rather than through the agent.
        return ServiceHelper.getService(DirectorActivator.context.get(), Configurator.class);
    }

    @Override
    public void setConfigurator(Configurator configurator) {
        synchronized (configuratorLock) {
            this.configurator = configurator;
        }
    }

    @Override
    public URL getBundlesInfoURL() throws Exception {
        if (bundlesInfoUrl == null) {
            synchronized (bundlesInfoUrlLock) {
                if (bundlesInfoUrl == null) {
                    // The Configurator must be a SimpleConfiguratorImpl; another implementation
                    // fails this cast with ClassCastException.
                    SimpleConfiguratorImpl config = (SimpleConfiguratorImpl) getConfigurator();
                    bundlesInfoUrl = config.getConfigurationURL();
                }
            }
        }
        return bundlesInfoUrl;
    }

    private void setBundlesInfoURL(URL url) {
        synchronized (bundlesInfoUrlLock) {
            bundlesInfoUrl = url;
        }
    }

    @Override
    public String getOfficialOriginal() throws Exception {
        // Outside the product there is no official site. Under JUnit a fixed URI is returned;
        // otherwise the license's site URL gets /base appended.
        if (!P2Util.isTalendProduct()) {
            return null;
        }

        if (P2Util.isJunitWorking()) {
            return DEFAULT_JUNIT_P2_URL;
        }

        String p2url = getP2RepositoryURIFromLicense();
        if (StringUtils.isBlank(p2url)) {
            return null;
        }
        // Trailing slashes are stripped first so exactly one separator remains: both site/ and
        // site become site/base.
        p2url = StringUtils.stripEnd(p2url.trim(), "/") + "/base";
        return p2url;
    }

    public String getOfficialUpdate() throws Exception {
        // The internal.default.p2.update property wins over every other source, even outside the
        // product.
        String devUpdate = System.getProperty("internal.default.p2.update");
        if (StringUtils.isNotBlank(devUpdate)) {
            return devUpdate;
        }

        if (!P2Util.isTalendProduct()) {
            return null;
        }

        if (P2Util.isJunitWorking()) {
            return DEFAULT_JUNIT_P2_URL;
        }

        String p2url = getP2RepositoryURIFromLicense();
        if (StringUtils.isBlank(p2url)) {
            return null;
        }
        // Example: a license value of site// becomes site/updates/latest.
        p2url = StringUtils.stripEnd(p2url.trim(), "/") + "/updates/latest";
        return p2url;
    }

    private String getP2RepositoryURIFromLicense() {
        // Any failure reading the license, including a missing products object or key, is logged
        // and yields null, which callers treat as no official site.
        try {
            TalendObject talendObject = Utils.getTalendObject();
            JSONObject properties = talendObject.getProperties();
            JSONObject products = properties.getJSONObject("products");
            String uriString = products.getString("rcp.extra.remote.site.url");
            return uriString;
        } catch (Exception e) {
            log.error("Can't find the licence.", e);
            return null;
        }
    }

    @Override
    public void setLocalPatches(Collection<String> localPatchUris) throws Exception {
        // Patches accumulate until getLocalUpdateUris consumes them. Clearing caches makes the
        // next update-URI lookup do so, unless a custom or TMC source takes precedence.
        localPatches.addAll(localPatchUris);
        clearCacheForP2Urls();
    }

    @Override
    public Map<URI, File> getIndexFileFromP2(IProgressMonitor monitor, URI p2Uri, String indexName) throws Exception {
        IProvisioningAgent agent = getP2Agent();
        // Requires the service to be the MetadataRepositoryManager class so that getRepository can
        // be called.
        MetadataRepositoryManager metadataManager = (MetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        IMetadataRepository metaRepo = metadataManager.getRepository(p2Uri);
        Map<URI, File> resultMap = new HashMap<>();
        List<URI> repos = new ArrayList<>();
        // A composite repository is expanded one level into its children; anything else, a null
        // result included, is handled as the single given URI.
        if (metaRepo instanceof ICompositeRepository) {
            List<URI> children = ((ICompositeRepository<?>) metaRepo).getChildren();
            repos.addAll(children);
        } else {
            repos.add(p2Uri);
        }

        for (URI repo : repos) {
            // Each repository is tried separately. A failure is logged and leaves that repository
            // out of the map, as does createCache returning null.
            try {
                File cacheFile = getCacheManager().createCache(repo, indexName, monitor);
                if (cacheFile != null) {
                    resultMap.put(repo, cacheFile);
                }
            } catch (Exception e) {
                log.error(e, e);

            }
        }

        return resultMap;
    }

    @Override
    public Map<URI, File> getFileFromP2(IProgressMonitor monitor, URI p2Uri, String relativeFilePath) throws Exception {
        IProvisioningAgent agent = getP2Agent();
        MetadataRepositoryManager metadataManager = (MetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        IMetadataRepository metaRepo = metadataManager.getRepository(p2Uri);
        Map<URI, File> resultMap = new HashMap<>();
        List<URI> repos = new ArrayList<>();
        if (metaRepo instanceof ICompositeRepository) {
            List<URI> children = ((ICompositeRepository<?>) metaRepo).getChildren();
            repos.addAll(children);
        } else {
            repos.add(p2Uri);
        }

        for (URI repo : repos) {
            try {
                // Unlike getIndexFileFromP2, the first failing repository ends the call with its
                // exception.
                URI fileUri = URIUtil.append(repo, relativeFilePath);
                // ECF's transport looks a local path up undecoded (a blank stays %20), so a local file is taken as it lies
                File local = "file".equals(fileUri.getScheme()) ? URIUtil.toFile(fileUri) : null;
                // A file: URI that does not point to an existing file falls back to the cache
                // manager.
                File cacheFile = local != null && local.isFile() ? local : getCacheManager().createCacheFromFile(fileUri, monitor);
                if (cacheFile != null) {
                    resultMap.put(repo, cacheFile);
                }
            } catch (Exception e) {
                throw e;
            }
        }

        return resultMap;
    }

    @Override
    public void reloadP2Sites(IProgressMonitor monitor) throws Exception {
        // Only the update URIs are refreshed; dropping the context afterwards makes the next
        // getContext rebuild it over the refreshed repositories.
        Collection<URI> allP2Sites = new LinkedHashSet<>();
        Collection<URI> updateUris = getUpdateUris();
        if (updateUris != null && !updateUris.isEmpty()) {
            allP2Sites.addAll(updateUris);
        }
        IProvisioningAgent p2Agent = getP2Agent();

        IMetadataRepositoryManager metadataRM = p2Agent.getService(IMetadataRepositoryManager.class);
        IArtifactRepositoryManager artifactRM = p2Agent.getService(IArtifactRepositoryManager.class);

        for (URI uri : allP2Sites) {
            metadataRM.refreshRepository(uri, monitor);
            artifactRM.refreshRepository(uri, monitor);
        }

        setContext(null);
    }

    @Override
    public void setupTmcUpdate(IProgressMonitor monitor, IStudioUpdateConfig updateConfig) throws Exception {
        // Each call registers one more listener. Before every update check, each listener clears
        // the URL caches of the registered core, logging failures instead of propagating them.
        tmcUpdateConfig = updateConfig;
        
        // clear cache of p2 context
        IStudioLiteP2Service.get().registCheckUpdateListener(new IStudioLiteP2Service.AbsCheckUpdateListener() {
            
            @Override
            public void beforeCheckUpdate(IProgressMonitor monitor) throws Exception {
                try {
                    ((StudioLiteP2Core)IStudioLiteP2Core.get()).clearCacheForP2Urls();
                    super.beforeCheckUpdate(monitor);
                } catch (Exception e) {
                    StudioLiteP2Core.log.error(e, e);
                }
            }
        });
    }

    @Override
    public Map<String, Object> getRuntimeData() {
        Map<String, Object> runtimeData = new HashMap<>();
        // The map holds only the TMC update config, which may be null.
        runtimeData.put(KEY_TMC_UPDATE_CONFIG, tmcUpdateConfig);
        return runtimeData;
    }

    @Override
    public void inherit(Map<String, Object> runtimeData) {
        // A map without the key sets the config to null, which turns TMC settings off.
        if (runtimeData == null) {
            return;
        }
        tmcUpdateConfig = (IStudioUpdateConfig) runtimeData.get(KEY_TMC_UPDATE_CONFIG);
    }

    private boolean isOverwriteTmcUpdate() {
        // Read once; later changes reach the field only through overwriteTmcUpdateSettings.
        if (overwriteTmcUpdate == null) {
            overwriteTmcUpdate = getPref().getBoolean("overwriteTmcUpdateSettings", Boolean.FALSE);
        }
        return overwriteTmcUpdate;
    }

    private boolean isEnableTmcUpdateSettings() {
        // No config means TMC settings are off.
        if (tmcUpdateConfig != null) {
            return tmcUpdateConfig.isEnabled();
        }
        return false;
    }

    @Deprecated
    private String getTmcBaseUrl() {
        // When enabled with a blank base URL, the official base from getOfficialOriginal is
        // written back into the config, so later calls return it directly. This needs the studio
        // update to be a StudioUpdateConfig.StudioUpdate.
        if (tmcUpdateConfig != null && tmcUpdateConfig.isEnabled()) {
            IStudioUpdateConfig.IStudioUpdate studioUpdate = tmcUpdateConfig.getStudioUpdate();
            if (studioUpdate != null) {
                String officalBase = studioUpdate.getBaseUrl();
                if (StringUtils.isBlank(officalBase)) {
                    try {
                        officalBase = getOfficialOriginal();
                        log.info("Base url is not set from TMC, will use official one: " + officalBase);
                        ((StudioUpdateConfig.StudioUpdate)studioUpdate).setBaseUrl(officalBase);
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                }
                return officalBase;
            }
        }
        return null;
    }

    private String getTmcUpdateUrl() {
        // Null when the config is absent, disabled or has no studio update.
        if (tmcUpdateConfig != null && tmcUpdateConfig.isEnabled()) {
            IStudioUpdateConfig.IStudioUpdate studioUpdate = tmcUpdateConfig.getStudioUpdate();
            if (studioUpdate != null) {
                return studioUpdate.getUpdateUrl();
            }
        }
        return null;
    }

    private CacheManager getCacheManager() throws Exception {
        if (p2CacheManager == null) {
            synchronized(p2CacheManagerLock) {
                if (p2CacheManager == null) {
                    // Obtained from the agent and reset along with it by clearCache.
                    p2CacheManager = getP2Agent().getService(CacheManager.class);
                }
            }
        }
        return p2CacheManager;
    }

    private void setCacheManager(CacheManager cm) {
        synchronized(p2CacheManagerLock) {
            p2CacheManager = cm;
        }
    }

    @Override
    public boolean removeM2() {
        IEclipsePreferences pref = getPref();
        // False when the flag was never saved.
        return pref.getBoolean("talend.studio.m2.clean", false); //$NON-NLS-1$
    }

    @Override
    public void saveRemoveM2(boolean remove) {
        IEclipsePreferences pref = getPref();
        pref.putBoolean("talend.studio.m2.clean", remove); //$NON-NLS-1$
        // A failed flush is reported, but the value stays set in the in-memory node.
        try {
            pref.flush();
        } catch (BackingStoreException e) {
            ExceptionHandler.process(e);
        }
    }

    @Override
    public boolean isCompatibleUpdate(Properties props) throws Exception {
        // A null property set places no constraint on the update.
        if(props == null) {
            return true;
        }
        // The running studio's version comes from .eclipseproduct in the install folder.
        File installFolder = URIUtil.toFile(URIUtil.toURI(Platform.getInstallLocation().getURL()));
        
        Properties properties = new Properties();
        try(InputStream in = new FileInputStream(new File(installFolder, ".eclipseproduct"))) {
            properties.load(in);
        }
        Version studioVersion = new Version(properties.getProperty("version"));
        String compatibleVerStr = props.getProperty("compatible.version");
        if(StringUtils.isBlank(compatibleVerStr)) {
            return true;
        }
        // compatible.version needs at least two comma-separated parts, and the second is the
        // minimum version. With 8.0.1,8.0.2 a studio at 8.0.2 or later passes and one at 8.0.1
        // fails.
        Version compatibleVersion = new Version(compatibleVerStr.split(",")[1]);
        if(studioVersion.compareTo(compatibleVersion) >= 0) { // studioVersion is newer or equal to compatibleVersion
            return true;
        }
        return false;
    }

    @Override
    public String getCompatibleMessage(Properties props) throws Exception {
        // The message is whatever readUpdateMessages returns under "update.warning", converted
        // with toString, or null when the update site gives none.
        return Objects.toString(P2Util.readUpdateMessages(new NullProgressMonitor(), props).get("update.warning"), null);
    }

}
