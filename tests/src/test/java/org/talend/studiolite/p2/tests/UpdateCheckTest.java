package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.core.model.update.StudioUpdateConfig;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.service.IStudioLiteP2Service.CheckUpdateHook;
import org.talend.core.ui.IInstalledPatchService;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;

/**
 * Checking for updates on local update sites and updating the default profile, as the host asks for them. The sites
 * carry a patch of the host's own version (8.0.1) or say so otherwise; the patch system check is skipped (no patch
 * system feature is installed) and so is the removal of features the sites lack (each test has its own site).
 */
@RunWith(InFramework.class)
@InFramework.VmArgs({ "-DpatchSystem.skip.remove=true" })
public class UpdateCheckTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    @Before
    public void skipPatchSystem() {
        // the host's performUpdate clears it after its follow-up check
        System.setProperty("talend.studio.p2.skipPatchSystemCheck", "true");
    }

    /** A site with the feature and its bundle at these versions, and a patch.properties of these lines. */
    static URI site(String name, String id, String[] versions, String... patchProperties) throws Exception {
        return P2.featureSite(name, new String[] { id }, versions, patchProperties);
    }

    static void installV1(String id) throws Exception {
        URI v1 = site(id + "-v1", id, new String[] { "1.0.0" });
        assertTrue(P2.install(v1, id + ".feature.group").isOK());
    }

    static List<String> installed(String id) {
        return P2.profile().query(QueryUtil.createIUQuery(id), null).toSet().stream()
                .map(iu -> iu.getVersion().toString()).sorted().collect(Collectors.toList());
    }

    private CheckUpdateHook check(URI site) throws Exception {
        IStudioLiteP2Core.get().setCustomUpdateUris(List.of(site));
        return IStudioLiteP2Update.get().checkForUpdate(monitor, false);
    }

    @Test
    public void newerVersionOnTheSiteIsInstalled() throws Exception {
        installV1("test.app");
        File v1Jar = new File(P2.installFolder(), Files.readAllLines(new File(P2.installFolder(),
                "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath()).stream()
                .filter(l -> l.startsWith("test.app,1.0.0,")).findFirst().get().split(",")[2]);
        assertTrue(v1Jar.isFile());
        URI site = site("app v2", "test.app", new String[] { "1.0.0", "2.0.0" }, "product.version=8.0.1",
                "patch.name=Patch_20241201_R2024-12_v1-8.0.1", "java=17");
        // the stored update site, in a folder whose name has a space, read back as it was stored
        IStudioLiteP2Core.get().setCustomUpdateUris(null);
        IStudioLiteP2Core.get().setUpdateUris(List.of(site));
        IStudioLiteP2Core.get().clearCache(monitor);
        assertEquals(List.of(site), List.copyOf(IStudioLiteP2Core.get().getUpdateUris()));

        IMultipleCheckUpdateHook all = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, false);
        assertEquals(List.of("main"), List.copyOf(all.getHooks().keySet()));
        CheckUpdateHook hook = IStudioLiteP2Service.get().checkForUpdate(monitor);
        assertTrue(hook.hasUpdate() && ((InternalCheckUpdateHook) hook).canUpdate(monitor));
        assertFalse(hook.needForceShutdown() || hook.needRestartToContinue() || hook.isPatchSystemUpdate());

        IStudioLiteP2Service.get().performUpdate(monitor, hook);
        assertEquals(List.of("2.0.0"), installed("test.app.feature.group"));
        assertEquals(List.of("2.0.0"), installed("test.app"));
        assertTrue(P2.bundlesInfo().toString(), P2.bundlesInfo().contains("test.app,2.0.0") && !P2.bundlesInfo().contains("test.app,1.0.0"));
        assertEquals("Patch_20241201_R2024-12_v1-8.0.1", IInstalledPatchService.get().getLatestInstalledVersion(true));
        assertTrue(System.getProperty("eclipse.exitdata").contains("-talendCleanUninstalledBundles\ntrue"));
        // which the next start hands to the garbage collection of p2
        assertTrue(v1Jar.isFile());
        IStudioLiteP2Update.get().cleanUninstalledBundles(monitor);
        assertFalse(v1Jar.exists());

        // the same site again: nothing newer
        skipPatchSystem();
        assertFalse(check(site).hasUpdate());
    }

    @Test
    public void patchPropertiesDecideWithoutNewerUnits() throws Exception {
        installV1("test.lib");
        // a newer unit, but the site's patch is older than the studio
        assertFalse(check(site("lib-old", "test.lib", new String[] { "2.0.0" }, "product.version=8.0.0")).hasUpdate());
        // no newer unit, but a newer patch
        assertTrue(check(site("lib-patch", "test.lib", new String[] { "1.0.0" }, "product.version=8.0.2")).hasUpdate());
        // a newer unit that needs a newer Java
        InternalCheckUpdateHook hook = (InternalCheckUpdateHook) check(site("lib-java", "test.lib", new String[] { "2.0.0" },
                "product.version=8.0.1", "patch.name=Patch_R2025-01", "java=99"));
        assertTrue(hook.hasUpdate());
        assertFalse(hook.canUpdate(monitor));
        assertEquals("The update R2025-01 needs Java 99 or newer. Start the studio with Java 99 or newer to install it.",
                hook.getCompatibilityMessages(monitor).get(IStudioLiteP2Service.ICompatibilityPriority.error).get(0));
        assertEquals(List.of("1.0.0"), installed("test.lib"));
    }

    @Test
    public void continueUpdateIsTakenUpAtTheNextStart() throws Exception {
        URI site = site("continue", "test.cont", new String[] { "1.0.0" }, "product.version=8.0.1");
        IStudioLiteP2Update update = IStudioLiteP2Update.get();
        update.addContinueUpdateToPref((InternalCheckUpdateHook) check(site));
        IStudioLiteP2Core.get().setCustomUpdateUris(null);

        // the host asks at start whether an update goes on, which takes the stored sites up again
        assertTrue(IStudioLiteP2Service.get().isContinueUpdate());
        assertEquals(List.of(site), List.copyOf(IStudioLiteP2Core.get().getUpdateUris()));
        update.cleanContinueUpdateFromPref();
        assertFalse(update.isContinueUpdateByPref());
        assertFalse(IStudioLiteP2Core.get().getUpdateUris().contains(site));
    }

    @Test
    public void managementServerSiteWithItsCheckListener() throws Exception {
        installV1("test.tmc");
        URI site = site("tmc-v2", "test.tmc", new String[] { "2.0.0" }, "product.version=8.0.1");
        IStudioLiteP2Core.get().setCustomUpdateUris(null);
        IStudioLiteP2Service.get().setupTmcUpdate(monitor,
                new StudioUpdateConfig(true, new StudioUpdateConfig.StudioUpdate(null, site.toString())));

        int[] checks = { 0 };
        IStudioLiteP2Service.get().registCheckUpdateListener(new IStudioLiteP2Service.AbsCheckUpdateListener() {

            @Override
            public void beforeCheckUpdate(IProgressMonitor m) throws Exception {
                checks[0]++;
            }
        });

        // the listeners run once before the check, which reads the site's patch.properties within
        CheckUpdateHook hook = IStudioLiteP2Service.get().checkForUpdate(monitor);
        assertEquals(1, checks[0]);
        assertNotNull(hook);
        assertTrue(hook.hasUpdate());
        assertEquals(List.of(site), List.copyOf(((InternalCheckUpdateHook) hook).getUpdateUris()));
        Properties tmc = IStudioLiteP2Update.get().getTmcUpdateProps(monitor, false);
        assertEquals("8.0.1", tmc.getProperty("product.version"));
        assertEquals(site.toString(), tmc.get("talend.studio.p2.update"));
        assertEquals("8.0.1", IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true).getProperty("product.version"));
    }

    @Test
    public void maintenanceBranchFromTheJava8Properties() throws Exception {
        installV1("test.j8");
        File root = P2.work("updates");
        URI latest = site("updates/latest", "test.j8", new String[] { "1.0.0" }, "product.version=8.0.1");
        site("updates/R2024-11", "test.j8", new String[] { "2.0.0" }, "product.version=8.0.1");
        Files.createDirectories(new File(root, "R2024-12").toPath());
        Files.writeString(new File(root, "R2024-12/latest-java8.properties").toPath(),
                "latest_java8_compliation_version=R2024-11\n");
        System.setProperty("lite.updateRoot", root.toURI().toString().replaceAll("/$", ""));
        try {
            // no management server settings, which would leave the maintenance branch out
            IStudioLiteP2Service.get().setupTmcUpdate(monitor, new StudioUpdateConfig(false, null));
            IStudioLiteP2Core.get().setCustomUpdateUris(List.of(latest));
            Map<String, InternalCheckUpdateHook> hooks = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, false)
                    .getHooks();
            assertFalse(hooks.get("main").hasUpdate());
            assertTrue(hooks.get("maintenance").hasUpdate());
            assertEquals("maintenance", hooks.get("maintenance").getProperty("branch"));
        } finally {
            System.clearProperty("lite.updateRoot");
        }
        assertNull(IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, false).getHooks().get("maintenance"));
    }
}
