package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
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
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.commons.utils.VersionUtils;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.ProjectManager;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.featmanage.util.ComponentResult;
import org.talend.studiolite.p2.featmanage.util.GuessFeatureProvider;
import org.talend.studiolite.p2.featmanage.util.ProjectComponentsScaner;

/**
 * The feature management service of 003, as the running framework registers it, behind the licence check.
 */
@RunWith(InFramework.class)
public class FeatManageTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    private static Properties configIni() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(new File(P2.installFolder(), "configuration/config.ini").toPath())) {
            p.load(in);
        }
        return p;
    }

    /** A feature group (a unit of the Eclipse touchpoint marked as group). */
    private static MetadataFactory.InstallableUnitDescription group(String id) {
        MetadataFactory.InstallableUnitDescription d = P2.unit(id, "1.0.0", Collections.emptyMap());
        d.setProperty(QueryUtil.PROP_TYPE_GROUP, Boolean.TRUE.toString());
        return d;
    }

    /** The default profile holds a feature, as a product's does. */
    private static void installBase() throws Exception {
        if (!P2.profile().query(QueryUtil.createIUQuery("test.base.feature.group"), null).isEmpty()) {
            return;
        }
        assertTrue(P2.install(P2.repository(P2.work("base"), Collections.emptyMap(), group("test.base.feature.group")),
                "test.base.feature.group").isOK());
    }

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void featuresAreGuessedFromTheItemsOfAProjectThenFilteredByTheLicence() throws Exception {
        installBase();
        Project project = ProjectManager.getInstance().openProject("Guess", "GUESS", "DI", VersionUtils.getInternalVersion());
        File folder = new File(Platform.getInstanceLocation().getURL().getFile(), project.getTechnicalLabel());
        write(folder, "process/job_0.1.item", "<process><parameters>"
                + "<elementParameter field=\"CLOSED_LIST\" name=\"SPARK_VERSION\" value=\"SPARK_3_x\"/></parameters>"
                + "<node componentName=\"tSnowflakeInput\" componentVersion=\"0.102\"/>"
                + "<node componentName=\"tHadoopClusterInput\" componentVersion=\"0.101\"/>"
                + "<node componentName=\"tSalesforceJoblet\" componentVersion=\"0.1\">"
                + "<elementParameter name=\"FAMILY\" value=\"Joblets\"/></node>"
                + "<node componentName=\"tJava\" componentVersion=\"0.101\"/></process>");
        write(folder, "routes/route_0.1.item", "<process><node componentName=\"cTimer\" componentVersion=\"0.1\"/></process>");
        write(folder, "routes/route_0.1.properties", "");
        write(folder, "metadata/connections/hbase_0.1.item", "<connection DatabaseType=\"HBase\"/>");
        write(folder, "metadata/hadoop/hadoopcluster/cdh_0.1.item", "<connection distributionVersion=\"Cloudera_CDH6_1\"/>");
        write(folder, "metadata/connections/broken_0.1.item", "<connection");
        String path = folder.getPath();

        Map<String, ComponentResult> components = ProjectComponentsScaner.getAllComponent(path);
        assertTrue(components.keySet().toString(), components.keySet().containsAll(List.of("tSnowflakeInput:0.102",
                "tJava:0.101", "cTimer:0.1", "HBase:null", "distribution:SPARK_3_x", "distribution:Cloudera_CDH6_1")));
        assertTrue(components.get("tSalesforceJoblet:0.1").isJoblet());

        GuessFeatureProvider guess = GuessFeatureProvider.getIntanse();
        assertEquals(Set.of("org.talend.studio.components.tcompv0.snowflakeee.feature.feature.group",
                "org.talend.studio.components.tck.hadoopcluster.feature.feature.group",
                "org.talend.lite.bd.universal3x.feature.feature.group", "org.talend.lite.bd.hbase.feature.feature.group",
                "org.talend.lite.bd.cdh.x.feature.feature.group"), ids(guess.guessFeatureListByComponents(path, null)));
        assertEquals(Set.of("org.talend.lite.esb.feature.feature.group", "org.talend.lite.esb.ai.feature.feature.group",
                "org.talend.lite.esb.apidesigner.feature.feature.group"),
                ids(guess.guessFeatureListByWSFolder(path, new File(folder, "routes"), null)));

        // the licence stand-in permits no feature, and none of these is a third-party one
        assertEquals(Set.of(), IStudioLiteP2FeatManage.get().calAllRequiredFeature(monitor, path, true));
    }

    private static Set<String> ids(Collection<? extends IStudioLiteP2Service.IInstallableUnitInfo> infos) {
        return infos.stream().map(IStudioLiteP2Service.IInstallableUnitInfo::getId).collect(Collectors.toSet());
    }

    @Test
    public void requiredFeaturesOfAProjectAreMissingOnlyWhenNotInstalledButPermitted() throws Exception {
        installBase();
        assertTrue(P2.install(P2.repository(P2.work("acme"), Collections.emptyMap(), group("acme.tools.feature.group")),
                "acme.tools.feature.group").isOK());
        URI site = P2.repository(P2.work("site"), Collections.emptyMap(), group("test.site.feature.group"));
        IStudioLiteP2Core.get().setUpdateUris(List.of(site));
        Project project = ProjectManager.getInstance().openProject("Req", "REQ", "DI", VersionUtils.getInternalVersion());
        write(new File(Platform.getInstanceLocation().getURL().getFile(), "REQ"), ".settings/requiredFeatures.json",
                "{\"requiredInstallableUnits\":[{\"id\":\"acme.tools.feature.group\"},{\"id\":\"test.site.feature.group\"}]}");
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        // the licence stand-in permits no feature of the update site; features installed from elsewhere are third-party
        Collection<String> permitted = fm.getFeaturesPermited(monitor);
        assertTrue(permitted.toString(), permitted.contains("acme.tools.feature.group"));
        assertFalse(permitted.toString(), permitted.contains("test.site.feature.group"));
        IStudioLiteP2Service.ValidateRequiredFeaturesHook hook = fm.validateRequiredFeatures(monitor, project);
        assertFalse(hook.isMissingRequiredFeatures());
        assertEquals(Set.of(), ids(hook.getMissingRequiredFeatures()));
    }

    @Test
    public void clonedProfileBecomesTheConfigurationUntilProfilesAreCleared() throws Exception {
        installBase();
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        IProfile clone = fm.cloneProfile(monitor, "profile", "DEMO");
        assertEquals(P2.profile().query(QueryUtil.createIUAnyQuery(), null).toSet(),
                clone.query(QueryUtil.createIUAnyQuery(), null).toSet());
        File cached = fm.getProfileCachedBundlesFolder("DEMO");
        assertEquals(cached.getCanonicalPath(), clone.getProperty("org.eclipse.equinox.p2.configurationFolder"));
        assertEquals(new File(cached, "DEMO.ini").getCanonicalPath(),
                clone.getProperty("org.eclipse.equinox.p2.launcherConfiguration"));
        assertEquals(P2.installFolder(), new File(clone.getProperty(IProfile.PROP_INSTALL_FOLDER)));
        try {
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
        assertEquals("host.stubs.product", config.getProperty("eclipse.product"));

        fm.clearProfiles(monitor);
        config = configIni();
        assertEquals("profile", config.getProperty("eclipse.p2.profile"));
        assertEquals("file:org.eclipse.equinox.simpleconfigurator/bundles.info",
                config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        assertNull(P2.service(IProfileRegistry.class).getProfile("DEMO"));
        assertFalse(cached.exists());
    }
}
