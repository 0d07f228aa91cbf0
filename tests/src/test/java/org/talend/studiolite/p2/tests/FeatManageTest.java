/*
 * Runs the feature management service inside a live framework against local p2 sites built during
 * the test run. The product site and a second maker's site are each built on first use and kept in
 * static fields. Feature groups go into the default profile only when no unit with that id is
 * already there, so tests can share the profile in any order. Most tests start by installing the
 * base feature as a root. They then exercise the service in one of these ways: scanning project
 * items, checking and installing required features, giving a project its own profile, or cloning
 * and switching profiles. Results are checked against the profile registry, bundles.info and
 * config.ini.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.commons.utils.VersionUtils;
import org.talend.commons.utils.workbench.resources.ResourceUtils;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.ProjectManager;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.ValidateRequiredFeaturesHookImpl;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.featmanage.app.UpgradeCommandlineApplication;
import org.talend.studiolite.p2.featmanage.util.ComponentResult;
import org.talend.studiolite.p2.featmanage.util.GuessFeatureProvider;
import org.talend.studiolite.p2.featmanage.util.ProjectComponentsScaner;
import org.talend.studiolite.p2.featmanage.workbench.LiteStudioResourceHandler;

/**
 * The feature management service, as the running framework registers it, behind the licence check.
 */
@RunWith(InFramework.class)
@InFramework.VmArgs({ "-Dtalend.studio.p2.skipPatchSystemCheck=true" })
public class FeatManageTest {

    // URI of the product site, built by the first productSite() call and then reused by every
    // later test of the class in the same JVM.
    private static URI productSite;

    private static URI acmeSite;

    // One progress monitor shared by every service call; nothing is reported and nothing can be
    // cancelled through it.
    private final IProgressMonitor monitor = new NullProgressMonitor();

    // Reads config.ini from disk on every call, so each test sees what switchConfig,
    // adaptFeaturesForProject or clearProfiles last wrote there.
    private static Properties configIni() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(new File(P2.installFolder(), "configuration/config.ini").toPath())) {
            p.load(in);
        }
        return p;
    }

    /** A local site of these features with their bundles, for this product's version. */
    private static URI site(String name, String... ids) throws Exception {
        // Every feature is published at version 1.0.0, and the extra entry carries the running
        // host's internal version as product.version.
        return P2.featureSite(name, ids, new String[] { "1.0.0" }, "product.version=" + VersionUtils.getInternalVersion());
    }

    /** The update site of the product: its base feature and two more. */
    private static URI productSite() throws Exception {
        // Lazy: the site is written once and later calls return the same URI, so all tests read
        // one set of unit files.
        if (productSite == null) {
            productSite = site("product", "test.base", "test.site", "test.req");
        }
        return productSite;
    }

    /** A site of another maker. */
    private static URI acmeSite() throws Exception {
        if (acmeSite == null) {
            acmeSite = site("acme", "acme.tools");
        }
        return acmeSite;
    }

    /** Installs the feature of the site into the default profile through the service, unless it is there. */
    private void install(URI site, String feature) throws Exception {
        // Any version of a unit with this id counts as installed, which lets installBase() run at
        // the start of every test without installing twice.
        if (!P2.profile().query(QueryUtil.createIUQuery(feature), null).isEmpty()) {
            return;
        }
        // The context holds only the given site, so the metadata query below can only match units
        // from that site.
        ProvisioningContext context = P2Util.createProvisioningContext(IStudioLiteP2Core.get().getP2Agent(),
                List.of(site));
        // An id the site lacks gives an empty set here, not an error.
        IStudioLiteP2FeatManage.get().installFeatures(monitor, P2.profile(), context,
                context.getMetadata(monitor).query(QueryUtil.createIUQuery(feature), monitor).toUnmodifiableSet(),
                false);
    }

    /** The default profile holds the product's base feature first, as a product's does. */
    private void installBase() throws Exception {
        install(productSite(), "test.base.feature.group");
    }

    // Ids of the feature groups in the profile, without versions, so two versions of one group
    // collapse into one entry.
    private static Set<String> groups(IProfile profile) {
        return profile.query(QueryUtil.createIUGroupQuery(), null).toUnmodifiableSet().stream()
                .map(IInstallableUnit::getId).collect(Collectors.toSet());
    }

    /** Opens a project of this product's version, as the host's logon does. */
    private static Project open(String technicalLabel) throws Exception {
        // The label serves as both the label and the technical label; type DI and the host's
        // internal version make the project match the running product.
        return ProjectManager.getInstance().openProject(technicalLabel, technicalLabel, "DI",
                VersionUtils.getInternalVersion());
    }

    /** The folder of a project in the workspace, named by its technical label. */
    private static File folder(Project project) {
        // Resolved under the workspace instance location, where the scanner below reads the
        // project's items.
        return new File(Platform.getInstanceLocation().getURL().getFile(), project.getTechnicalLabel());
    }

    /** Writes a file of the opened project's folder. */
    private static void write(Project project, String path, String text) throws Exception {
        write(folder(project), path, text);
    }

    // Missing parent folders are created first, and an existing file is overwritten.
    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void featuresAreGuessedFromTheItemsOfAProjectThenFilteredByTheLicence() throws Exception {
        installBase();
        Project project = open("GUESS");
        File folder = folder(project);
        // A job item with a Spark version parameter, Snowflake and Hadoop cluster nodes, a joblet
        // node and a plain tJava, so components and distribution settings are both scanned.
        write(project, "process/job_0.1.item", "<process><parameters>"
                + "<elementParameter field=\"CLOSED_LIST\" name=\"SPARK_VERSION\" value=\"SPARK_3_x\"/></parameters>"
                + "<node componentName=\"tSnowflakeInput\" componentVersion=\"0.102\"/>"
                + "<node componentName=\"tHadoopClusterInput\" componentVersion=\"0.101\"/>"
                + "<node componentName=\"tSalesforceJoblet\" componentVersion=\"0.1\">"
                + "<elementParameter name=\"FAMILY\" value=\"Joblets\"/></node>"
                + "<node componentName=\"tJava\" componentVersion=\"0.101\"/></process>");
        write(project, "routes/route_0.1.item",
                "<process><node componentName=\"cTimer\" componentVersion=\"0.1\"/></process>");
        write(project, "routes/route_0.1.properties", "");
        // A connection with a database type but no component version; the scanner keys it as
        // "HBase:null".
        write(project, "metadata/connections/hbase_0.1.item", "<connection DatabaseType=\"HBase\"/>");
        write(project, "metadata/hadoop/hadoopcluster/cdh_0.1.item",
                "<connection distributionVersion=\"Cloudera_CDH6_1\"/>");
        // Unterminated XML; the scan must still return the other items, because the check below
        // uses containsAll.
        write(project, "metadata/connections/broken_0.1.item", "<connection");
        String path = folder.getPath();

        // Keys are "name:version" for components and connections, and "distribution:" followed by
        // the value for Spark and Hadoop distributions.
        Map<String, ComponentResult> components = ProjectComponentsScaner.getAllComponent(path);
        assertTrue(components.keySet().toString(), components.keySet().containsAll(List.of("tSnowflakeInput:0.102",
                "tJava:0.101", "cTimer:0.1", "HBase:null", "distribution:SPARK_3_x", "distribution:Cloudera_CDH6_1")));
        // The node's FAMILY value of Joblets makes the scanner report it as a joblet.
        assertTrue(components.get("tSalesforceJoblet:0.1").isJoblet());

        GuessFeatureProvider guess = GuessFeatureProvider.getIntanse();
        // Five features are expected: one each for the Snowflake and Hadoop cluster components,
        // the Spark 3 setting, the HBase connection and the CDH 6 distribution; tJava maps to
        // none.
        assertEquals(Set.of("org.talend.studio.components.tcompv0.snowflakeee.feature.feature.group",
                "org.talend.studio.components.tck.hadoopcluster.feature.feature.group",
                "org.talend.lite.bd.universal3x.feature.feature.group",
                "org.talend.lite.bd.hbase.feature.feature.group",
                "org.talend.lite.bd.cdh.x.feature.feature.group"), ids(guess.guessFeatureListByComponents(path, null)));
        // Guessing from the routes folder alone gives the three ESB features.
        assertEquals(Set.of("org.talend.lite.esb.feature.feature.group", "org.talend.lite.esb.ai.feature.feature.group",
                "org.talend.lite.esb.apidesigner.feature.feature.group"),
                ids(guess.guessFeatureListByWSFolder(path, new File(folder, "routes"), null)));

        // the licence stand-in permits no feature, and none of these is a third-party one
        assertEquals(Set.of(), IStudioLiteP2FeatManage.get().calAllRequiredFeature(monitor, path, true));
    }

    // Compares units by id only, ignoring versions.
    private static Set<String> ids(Collection<? extends IStudioLiteP2Service.IInstallableUnitInfo> infos) {
        return infos.stream().map(IStudioLiteP2Service.IInstallableUnitInfo::getId).collect(Collectors.toSet());
    }

    @Test
    public void featureGroupIsInstalledFromALocalSiteAsARootOfTheDefaultProfile() throws Exception {
        installBase();
        IProfile profile = P2.profile();
        // next() would throw if the base were missing; installBase() above ensures it is present.
        IInstallableUnit base = profile.query(QueryUtil.createIUQuery("test.base.feature.group"), null).iterator()
                .next();
        // The root property set to "true" shows the group was installed as requested by the user,
        // not pulled in as a dependency.
        assertEquals("true", profile.getInstallableUnitProperty(base, "org.eclipse.equinox.p2.type.root"));
        // The feature's bundle must appear in the default profile's bundles.info as
        // "test.base,1.0.0".
        assertTrue(P2.bundlesInfo().toString(), P2.bundlesInfo().contains("test.base,1.0.0"));
        // the first features of the default profile are the built-in ones
        assertEquals(Set.of("test.base.feature.group"), IStudioLiteP2FeatManage.get().getBuiltinFeatures(monitor)
                .toUnmodifiableSet().stream().map(IInstallableUnit::getId).collect(Collectors.toSet()));
        // its requirements in the profile, as installed and in their latest versions
        for (boolean latest : new boolean[] { false, true }) {
            // The site has only 1.0.0, so both the installed and the latest lookups give the group
            // and its single bundle.
            assertEquals(Set.of("test.base.feature.group", "test.base"), IStudioLiteP2FeatManage.get()
                    .getRequirements(monitor, profile, base, latest, false).stream().map(IInstallableUnit::getId)
                    .collect(Collectors.toSet()));
        }
    }

    @Test
    public void requiredFeaturesOfAProjectAreCheckedThenTheMissingOnesInstalledFromTheUpdateSite() throws Exception {
        installBase();
        install(acmeSite(), "acme.tools.feature.group");
        // Only the product site is an update site; acme.tools was installed from another site.
        IStudioLiteP2Core.get().setUpdateUris(List.of(productSite()));
        Project project = open("REQ");
        // The project requires one feature from that other site and one from the product site.
        write(project, ".settings/requiredFeatures.json", "{\"requiredInstallableUnits\":"
                + "[{\"id\":\"acme.tools.feature.group\"},{\"id\":\"test.site.feature.group\"}]}");
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        // the licence stand-in permits no feature of the update site; features installed from elsewhere are
        // third-party ones
        Collection<String> permitted = fm.getFeaturesPermited(monitor);
        assertTrue(permitted.toString(), permitted.contains("acme.tools.feature.group"));
        assertFalse(permitted.toString(), permitted.contains("test.site.feature.group"));
        IStudioLiteP2Service.ValidateRequiredFeaturesHook hook = fm.validateRequiredFeatures(monitor, project);
        // Nothing is reported missing even though test.site is not installed.
        assertFalse(hook.isMissingRequiredFeatures());
        assertEquals(Set.of(), ids(hook.getMissingRequiredFeatures()));

        // behind the licence check: the hook it gives for a feature the licence permits
        assertEquals(1, fm.installRequiredFeatures(monitor, missing("test.req.feature.group"), project));
        assertTrue(groups(P2.profile()).contains("test.req.feature.group"));
        assertTrue(P2.bundlesInfo().toString(), P2.bundlesInfo().contains("test.req,1.0.0"));
        // The exit data holds the option and its value on separate lines.
        assertTrue(System.getProperty("eclipse.exitdata").contains("-talendContinueLogon\ntrue\n"));
        try {
            // The AssertionError inside the try extends Error, not Exception, so the catch below
            // cannot swallow it.
            fm.installRequiredFeatures(monitor, missing("test.absent.feature.group"), project);
            throw new AssertionError("a feature the update site lacks was installed");
        } catch (Exception e) {
            assertEquals("The update site has no feature test.absent.feature.group.", e.getMessage());
        }
    }

    /** Behind the licence check: the upgrade application's choice of a site, with no one left to answer. */
    @Test(timeout = 20000)
    public void upgradeApplicationStopsAskingForASiteWhenItsInputEnds() throws Exception {
        // setAccessible lets the test call the method whatever its declared access.
        Method choose = UpgradeCommandlineApplication.class.getDeclaredMethod("setupOriginalUrl");
        choose.setAccessible(true);
        InputStream in = System.in;
        PrintStream out = System.out;
        // Empty input makes the first read meet end of stream at once, and output is discarded.
        // The 20-second timeout fails the test if the prompt keeps looping.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            // as if the user chose to exit
            assertEquals(false, choose.invoke(new UpgradeCommandlineApplication()));
        } finally {
            // Both streams are restored in finally, so later tests get the real console even when
            // the assertion fails.
            System.setIn(in);
            System.setOut(out);
        }
    }

    // A hook flagged as missing features, holding one unit with only its id set.
    private static IStudioLiteP2Service.ValidateRequiredFeaturesHook missing(String id) {
        InstallableUnitInfo info = new InstallableUnitInfo();
        info.setId(id);
        return new ValidateRequiredFeaturesHookImpl(true, List.of(info));
    }

    @Test
    public void projectGetsAProfileOfItsOwnWithoutTheFeaturesItDoesNotNeedUntilItIsDeleted() throws Exception {
        installBase();
        install(acmeSite(), "acme.tools.feature.group");
        install(productSite(), "test.site.feature.group");
        IStudioLiteP2Core.get().setUpdateUris(List.of(productSite()));
        Project project = open("ADAPT");
        write(project, ".settings/requiredFeatures.json",
                "{\"requiredInstallableUnits\":[{\"id\":\"acme.tools.feature.group\"}]}");
        // The key names the profile that adaptFeaturesForProject creates for this project.
        IStudioLiteP2Service.get().setProfileKey("ADAPT");
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        // 1: a restart into the project's profile, which lacks the update site's feature the licence does not permit
        assertEquals(1, fm.adaptFeaturesForProject(monitor, project));
        IProfile adapted = P2.service(IProfileRegistry.class).getProfile("ADAPT");
        // The project's profile keeps the base and the required acme feature, and drops test.site.
        assertEquals(Set.of("test.base.feature.group", "acme.tools.feature.group"), groups(adapted));
        // The default profile still holds test.site.
        assertTrue(groups(P2.profile()).contains("test.site.feature.group"));
        File bundlesInfo = fm.getCachedBundlesInfoFile("ADAPT");
        Properties config = configIni();
        // config.ini now selects the project's profile and its own cached bundles.info.
        assertEquals("ADAPT", config.getProperty("eclipse.p2.profile"));
        assertEquals(bundlesInfo.toURI().toString(),
                config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        String adaptedBundles = Files.readString(bundlesInfo.toPath());
        assertTrue(adaptedBundles,
                adaptedBundles.contains("acme.tools,1.0.0") && !adaptedBundles.contains("test.site,"));
        assertTrue(P2.bundlesInfo().contains("test.site,1.0.0"));

        // deleting the project deletes its profile, its bundles.info and its workbench model files
        File models = new File(Platform.getInstanceLocation().getURL().getFile(),
                LiteStudioResourceHandler.STORAGE_FOLDER);
        // Two model files are written, so the deletion can be shown to remove only the one named
        // after the project.
        write(models, "ADAPT.xmi", "");
        write(models, "OTHER.xmi", "");
        IStudioLiteP2Service.get().onProjectDeletion(monitor, ResourceUtils.getProject("ADAPT"));
        assertNull(P2.service(IProfileRegistry.class).getProfile("ADAPT"));
        assertFalse(bundlesInfo.exists());
        // Only one file is left, so the order returned by list() does not matter.
        assertEquals(List.of("OTHER.xmi"), List.of(models.list()));
    }

    @Test
    public void clonedProfileBecomesTheConfigurationUntilProfilesAreCleared() throws Exception {
        installBase();
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        // The clone of the default profile "profile" must hold exactly the same units.
        IProfile clone = fm.cloneProfile(monitor, "profile", "DEMO");
        assertEquals(P2.profile().query(QueryUtil.createIUAnyQuery(), null).toSet(),
                clone.query(QueryUtil.createIUAnyQuery(), null).toSet());
        File cached = fm.getProfileCachedBundlesFolder("DEMO");
        // Configuration folder and launcher ini point into DEMO's cache folder, while the install
        // folder stays the shared one.
        assertEquals(cached.getCanonicalPath(), clone.getProperty("org.eclipse.equinox.p2.configurationFolder"));
        assertEquals(new File(cached, "DEMO.ini").getCanonicalPath(),
                clone.getProperty("org.eclipse.equinox.p2.launcherConfiguration"));
        assertEquals(P2.installFolder(), new File(clone.getProperty(IProfile.PROP_INSTALL_FOLDER)));
        try {
            // A second clone under an existing id must throw with this exact message.
            fm.cloneProfile(monitor, "profile", "DEMO");
            throw new AssertionError("a profile was cloned over an existing one");
        } catch (Exception e) {
            assertEquals("The profile DEMO already exists.", e.getMessage());
        }

        String bundlesInfo = fm.getCachedBundlesInfoFile("DEMO").toURI().toString();
        fm.switchConfig(monitor, "DEMO", bundlesInfo);
        Properties config = configIni();
        assertEquals("DEMO", config.getProperty("eclipse.p2.profile"));
        assertEquals(bundlesInfo, config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        // switchConfig rewrites profile and bundles URL but keeps the product entry.
        assertEquals("host.stubs.product", config.getProperty("eclipse.product"));

        // Clearing restores the default profile and its relative bundles.info URL, then removes
        // DEMO and its cache folder.
        fm.clearProfiles(monitor);
        config = configIni();
        assertEquals("profile", config.getProperty("eclipse.p2.profile"));
        assertEquals("file:org.eclipse.equinox.simpleconfigurator/bundles.info",
                config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        assertNull(P2.service(IProfileRegistry.class).getProfile("DEMO"));
        assertFalse(cached.exists());
    }
}
