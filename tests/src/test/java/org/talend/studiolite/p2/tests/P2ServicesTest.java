/*
 * Exercises the api bundle's host-facing service and the core p2 service inside the framework,
 * where InFramework runs the class and the licence check refuses. All tests share one install and
 * one framework, so preferences and update sites set by one test stay for those run after it;
 * tests that set custom update sites clear them again. site builds the small update sites the
 * tests read, each with a patch.properties that decides compatibility, and patchProperties fetches
 * that file back through the core.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.StudioLiteP2Service;
import org.talend.studiolite.p2.api.UpdateCheckResult;
import org.talend.studiolite.p2.api.fix.FeatureRestrictIssueFix;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;

/**
 * The host-facing service of the api bundle and the p2 core service, as the running framework registers them, behind the
 * licence check.
 */
@RunWith(InFramework.class)
public class P2ServicesTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    /**
     * Each site holds one unit test.<name> 1.0.0 and no artifacts, plus a patch.properties whose
     * compatible.version lists 8.0.0 and the given version; given 8.0.1 the tests below expect a
     * compatible site, given 8.0.2 an incompatible one.
     */
    private static URI site(String name, String compatibleVersion) throws Exception {
        File dir = P2.work(name);
        URI uri = P2.repository(dir, Collections.emptyMap(), P2.unit("test." + name, "1.0.0", Collections.emptyMap()));
        Files.writeString(new File(dir, "patch.properties").toPath(), "product.version=8.0.1\ncompatible.version=8.0.0," + compatibleVersion + "\n");
        return uri;
    }

    @Test
    public void hostFindsTheServiceAndCoreHasTheInstallsProfile() throws Exception {
        // The registered service's string is the assertion message, so a failure shows which
        // implementation the host found.
        assertTrue(String.valueOf(IStudioLiteP2Service.get()), IStudioLiteP2Service.get() instanceof StudioLiteP2Service);
        IStudioLiteP2Core core = IStudioLiteP2Core.get();
        IProfile profile = core.getDefaultProfile(monitor);
        assertEquals("profile", profile.getProfileId());
        assertEquals(P2.installFolder(), new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)));
        assertEquals("profile", core.getCurrentProfile(monitor).getProfileId());
        assertNotNull(core.getPlanner());
        assertNotNull(core.getEngine());
        assertNotNull(core.getSession());
        assertTrue(String.valueOf(core.getBundlesInfoURL()), core.getBundlesInfoURL().getPath()
                .endsWith("org.eclipse.equinox.simpleconfigurator/bundles.info"));

        // the one-time cleanup of other-OS bundles rewrites the configuration of its own product only
        File configIni = new File(P2.installFolder(), "configuration/config.ini");
        // Read before preload so the comparison after it shows config.ini left exactly as it was
        // while the one-time flag gets set.
        String before = Files.readString(configIni.toPath());
        core.preload(monitor);
        assertTrue(ConfigurationScope.INSTANCE.getNode("org.talend.studiolite.p2.core").getBoolean("fixedProfileForOS", false));
        assertEquals(before, Files.readString(configIni.toPath()));
    }

    @Test
    public void updateUrisComeFromCustomPreferenceAndLocalPatches() throws Exception {
        IStudioLiteP2Core core = IStudioLiteP2Core.get();
        URI stored = site("stored", "8.0.1");
        URI custom = site("custom", "8.0.1");
        URI patch = site("patch", "8.0.1");

        // With no custom sites, the stored list is what getUpdateUris gives.
        core.setUpdateUris(List.of(stored));
        assertEquals(List.of(stored), List.copyOf(core.getUpdateUris()));

        // Custom sites replace the stored ones in getUpdateUris and getUpdates, while
        // getLocalUpdates still gives the stored list; only the custom site is loaded into the
        // metadata manager, with a nickname, and the stored one is not added.
        core.setCustomUpdateUris(List.of(custom));
        IStudioLiteP2Service.UpdateSiteConfig config = IStudioLiteP2Service.get().getUpdateSiteConfig(monitor);
        assertEquals(List.of(custom), List.copyOf(core.getUpdateUris()));
        assertEquals(List.of(custom), List.copyOf(config.getUpdates(monitor)));
        assertEquals(List.of(stored), List.copyOf(config.getLocalUpdates(monitor)));
        IMetadataRepositoryManager repos = core.getP2Agent().getService(IMetadataRepositoryManager.class);
        assertEquals("Talend Update Site", repos.getRepositoryProperty(custom, IRepository.PROP_NICKNAME));
        assertFalse(repos.contains(stored));

        // Basic auth is kept per site string, set through the host's config and read back through
        // the core's.
        config.enableBasicAuth(custom.toString(), true);
        assertTrue(core.getUpdateSiteConfig(monitor).isEnabledBasicAuth(custom.toString()));
        assertFalse(config.isEnabledBasicAuth(stored.toString()));

        // Clearing the custom sites with null brings the stored list back; local patches given as
        // folder paths then replace it, the path of the patch site turning back into its URI.
        core.setCustomUpdateUris(null);
        assertEquals(List.of(stored), List.copyOf(core.getUpdateUris()));
        IStudioLiteP2Service.get().setLocalPatches(List.of(new File(patch).getPath()));
        assertEquals(List.of(patch), List.copyOf(core.getUpdateUris()));

        // -Dtalend.studio.p2.update wins over the local patches and is stored as the preference
        URI given = site("given", "8.0.1");
        System.setProperty("talend.studio.p2.update", given.toString());
        core.clearCache(monitor);
        assertEquals(List.of(given), List.copyOf(core.getUpdateUris()));
        System.clearProperty("talend.studio.p2.update");
        core.clearCache(monitor);
        assertEquals(List.of(given), List.copyOf(core.getUpdateUris()));

        // the default site comes from the licence, which the stand-in refuses: none
        config.resetToDefault(monitor);
        assertEquals(List.of(), List.copyOf(config.getUpdates(monitor)));
    }

    @Test
    public void patchPropertiesFromAnUpdateSiteDecideCompatibility() throws Exception {
        IStudioLiteP2Core core = IStudioLiteP2Core.get();
        IStudioLiteP2Service host = IStudioLiteP2Service.get();
        // For a site whose compatible.version includes 8.0.1, the host service, the core and
        // UpdateCheckResult all find the update compatible, the latter two judging the fetched
        // patch.properties.
        URI sameSite = site("same", "8.0.1");
        core.setCustomUpdateUris(List.of(sameSite));
        assertTrue(host.isCompatibleUpdate());
        Properties same = patchProperties(core, sameSite);
        assertTrue(core.isCompatibleUpdate(same));
        assertFalse(UpdateCheckResult.evaluate(same).incompatible());

        // an incompatible update is blocked with the warning of the update site's messages, else with a message of its own
        core.setCustomUpdateUris(List.of(site("newer", "8.0.2")));
        // The same check against a site listing 8.0.2 comes out incompatible; the custom sites are
        // cleared right after.
        assertFalse(host.isCompatibleUpdate());
        core.setCustomUpdateUris(null);
        // The Java string holds a backslash and n, which Properties reads as a line break, so
        // update.name has two lines and the expected message is the second.
        assertEquals("Needs 8.0.2", UpdateCheckResult.evaluate(newerWithMessages("warned", "R2024-05\\nNeeds 8.0.2")).getMessage());
        UpdateCheckResult result = UpdateCheckResult.evaluate(newerWithMessages("plain", "R2024-05"));
        // Without that second line the result is still incompatible, and its own message quotes
        // the site's compatible.version value 8.0.0,8.0.2.
        assertTrue(result.getMessage(), result.incompatible() && result.getMessage().contains("8.0.0,8.0.2"));
    }

    /**
     * Builds an incompatible site, writes messages.properties beside its patch.properties, reads
     * patch.properties back through the core and adds the site's URI under
     * talend.studio.p2.update.
     */
    private Properties newerWithMessages(String name, String updateName) throws Exception {
        URI site = site(name, "8.0.2");
        Files.writeString(new File(site).toPath().resolve("messages.properties"), "update.name=" + updateName + "\n");
        Properties props = patchProperties(IStudioLiteP2Core.get(), site);
        props.put("talend.studio.p2.update", site);
        return props;
    }

    /**
     * getFileFromP2 maps each site to a local copy of the named file; exactly one entry is
     * required before it is loaded as properties.
     */
    private Properties patchProperties(IStudioLiteP2Core core, URI site) throws Exception {
        Map<URI, File> files = core.getFileFromP2(monitor, site, "patch.properties");
        assertEquals(files.toString(), 1, files.size());
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(files.get(site).toPath())) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void cleanM2FollowsTheStoredChoice() throws Exception {
        IStudioLiteP2Service service = IStudioLiteP2Service.get();
        // The Maven repository folder under the configuration location, created first so both
        // outcomes of cleanM2 can be seen.
        File m2 = new File(new File(Platform.getConfigurationLocation().getURL().getFile()), ".m2/repository");
        m2.mkdirs();
        // With removal saved as false cleanM2 keeps the folder; with true it removes all of .m2,
        // the parent of repository.
        service.saveRemoveM2(false);
        service.cleanM2(null);
        assertTrue(m2.isDirectory());
        service.saveRemoveM2(true);
        service.cleanM2(null);
        assertFalse(m2.getParentFile().exists());
    }

    @Test
    public void requiredFeaturesAreAddedToTheProjectSettings() throws Exception {
        Project project = new Project("Demo", "DEMO");
        // feature.a is added in both calls and feature.b once; the loaded model must list each id
        // just once, sorted here so the model's order does not matter.
        P2Util.addRequiredFeatures(monitor, project, List.of(iu("feature.a")));
        P2Util.addRequiredFeatures(monitor, project, List.of(iu("feature.a"), iu("feature.b")));

        RequiredFeaturesModel model = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, project,
                P2Util.getSettingsFilePath());
        assertEquals(List.of("feature.a", "feature.b"), model.getRequiredInstallableUnits().stream()
                .map(InstallableUnitInfo::getId).sorted().collect(Collectors.toList()));
        // The settings file lies under the instance location, in a folder named by the project's
        // technical label DEMO.
        assertTrue(new File(Platform.getInstanceLocation().getURL().getFile(), "DEMO/.settings/requiredFeatures.json")
                .isFile());
    }

    @Test
    public void strictlyIncludedFeaturesAreMadeOptional() throws Exception {
        MetadataFactory.InstallableUnitDescription feature = P2.unit("test.f.feature.group", "1.0.0", Collections.emptyMap());
        feature.setProperty(MetadataFactory.InstallableUnitDescription.PROP_TYPE_GROUP, "true");
        URI repo = P2.repository(P2.work("strict-site"), Collections.emptyMap(), feature);
        FeatureRestrictIssueFix fix = new FeatureRestrictIssueFix();
        // Before anything is installed there is nothing to fix.
        assertFalse(fix.needFix(monitor));

        // P2.install goes through a profile change request, which records the group with a strict
        // inclusion rule; that is what needFix then reports and fix turns into OPTIONAL.
        assertTrue(P2.install(repo, "test.f.feature.group").isOK());
        assertTrue(fix.needFix(monitor));
        assertTrue(fix.fix(monitor));
        IProfile profile = IStudioLiteP2Core.get().getDefaultProfile(monitor);
        IInstallableUnit installed = profile.query(QueryUtil.createIUQuery("test.f.feature.group"), null).iterator().next();
        assertEquals("OPTIONAL", profile.getInstallableUnitProperty(installed, "org.eclipse.equinox.p2.internal.inclusion.rules"));
        assertFalse(fix.needFix(monitor));
    }

    private static IInstallableUnit iu(String id) {
        return MetadataFactory.createInstallableUnit(P2.unit(id, "1.0.0", Collections.emptyMap()));
    }
}
