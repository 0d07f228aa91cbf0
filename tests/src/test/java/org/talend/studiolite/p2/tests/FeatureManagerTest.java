package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.core.model.update.StudioUpdateConfig;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.dialog.NotificationStartupTask;
import org.talend.studiolite.p2.featmanage.ui.toolbar.FeatureManagerToolbar;

/**
 * The feature manager as the user meets it in a running workbench: the host's Feature Manager command, the update
 * notification at startup, the management server's watch and the toolbar indicator, on local update sites of the host's
 * version (8.0.1). The patch system check is skipped (no patch system feature is installed) and so is the removal of
 * the features a site lacks (each test has its own site).
 */
@RunWith(InFramework.class)
@InFramework.Workbench
@InFramework.VmArgs({ "-DpatchSystem.skip.remove=true", "-Dtalend.studio.update.observe_interval=500" })
public class FeatureManagerTest {

    private static final String FEATURE_MANAGER = "host.stubs.commands.featureManager";

    /** The startup task's update check would meet the update sites these tests set. */
    @BeforeClass
    public static void noStartupNotification() throws Exception {
        Ui.cancelJob("Notification", 10000);
    }

    @Before
    public void skipPatchSystem() {
        // the host's performUpdate clears it after its follow-up check
        System.setProperty("talend.studio.p2.skipPatchSystemCheck", "true");
    }

    /** The update test leaves a restart pending, which would keep the command from opening the wizards. */
    @After
    public void noRestartPending() throws Exception {
        IStudioLiteP2FeatManageUI.get().setRestartRequired(false);
    }

    /** A site of the host's version holding the units, set as the update site. */
    private static URI updateSite(String name, InstallableUnitDescription... units) throws Exception {
        URI site = P2.repository(P2.work(name), Map.of(), units);
        Files.writeString(new File(P2.work(name), "patch.properties").toPath(), "product.version=8.0.1\n");
        IStudioLiteP2Core.get().setCustomUpdateUris(List.of(site));
        return site;
    }

    /** A category of an update site (its id ends with the name of a category of category.xml) listing the features. */
    private static InstallableUnitDescription category(String id, String label, String... features) {
        InstallableUnitDescription d = P2.unit(id, "1.0.0", Map.of());
        d.setProperty(QueryUtil.PROP_TYPE_CATEGORY, Boolean.TRUE.toString());
        d.setProperty(IInstallableUnit.PROP_NAME, label);
        d.setRequirements(Arrays.stream(features).map(f -> MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
                f + ".feature.group", VersionRange.emptyRange, null, false, false)).toArray(IRequirement[]::new));
        return d;
    }

    private static void runFeatureManager() {
        Ui.async(() -> {
            try {
                PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(FEATURE_MANAGER, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Set<String> installed(String id) {
        return P2.profile().query(QueryUtil.createIUQuery(id), null).toSet().stream()
                .map(iu -> iu.getVersion().toString()).collect(Collectors.toSet());
    }

    @Test
    public void withoutUpdateTheCommandListsTheSiteFeaturesByCategory() throws Exception {
        updateSite("features", P2.feature("org.talend.lite.data.feature", "1.0.0"),
                P2.feature("org.talend.lite.files.feature", "1.0.0"), P2.feature("org.talend.lite.requests.feature", "1.0.0"),
                category("site.data", "Data", "org.talend.lite.data.feature"),
                category("site.files", "Files", "org.talend.lite.files.feature"),
                category("site.services", "Services", "org.talend.lite.requests.feature"));
        runFeatureManager();
        Shell wizard = Ui.waitForShell("Install"::equals, 20000);
        Map<String, TreeItem> items = Ui.waitFor("the features", () -> {
            Map<String, TreeItem> shown = Ui.expandAll(Ui.find(wizard, Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).get(0));
            return shown.keySet().stream().noneMatch(path -> path.endsWith("Pending...")) && !shown.isEmpty() ? shown : null;
        }, 20000);
        assertEquals(Set.of("Data", "Data/Files", "Data/Files/org.talend.lite.files.feature.feature.group",
                "Data/org.talend.lite.data.feature.feature.group", "Services",
                "Services/org.talend.lite.requests.feature.feature.group"), items.keySet());
        Ui.press(wizard, "Cancel");
    }

    @Test
    public void withAnUpdateTheCommandOpensTheUpdateWizardWhoseFinishUpdates() throws Exception {
        assertTrue(P2.install(P2.repository(P2.work("upd-v1"), Map.of(), P2.feature("test.upd", "1.0.0")),
                "test.upd.feature.group").isOK());
        updateSite("upd-v2", P2.feature("test.upd", "2.0.0"));
        runFeatureManager();
        Shell wizard = Ui.waitForShell("Feature Manager"::equals, 20000);
        Ui.press(wizard, "Main release");
        Ui.press(wizard, "Next >");
        Ui.waitFor("the update loaded", () -> Ui.find(wizard, Button.class,
                b -> "Update".equals(b.getText()) && b.isEnabled()).isEmpty() ? null : true, 20000);
        Ui.press(wizard, "Update");
        // the update runs in the background, then asks for a restart, which the user leaves for later
        Ui.press(Ui.waitForShell("Software Updates"::equals, 60000), "No");
        assertEquals(Set.of("2.0.0"), installed("test.upd.feature.group"));

        // until the restart, the command only says that one is needed
        assertTrue(IStudioLiteP2FeatManageUI.get().restartRequired());
        runFeatureManager();
        Ui.press(Ui.waitForShell("Restart required"::equals, 20000), "OK");
    }

    /** The indicator in the main toolbar, turned off (as the command leaves it when it finds no update). */
    private static Label indicatorOff() throws Exception {
        Label indicator = Ui.sync(() -> (Label) Ui.find(Ui.waitForShell("Studio"::equals, 1000), FeatureManagerToolbar.class,
                t -> true).get(0).getChildren()[0]);
        IStudioLiteP2FeatManageUI.get().getFeatManageToolbarHook().highlightUpdate(false);
        assertFalse(Ui.sync(indicator::getVisible));
        return indicator;
    }

    @Test
    public void startupTaskNotifiesAnUpdateAndHighlightsTheToolbar() throws Exception {
        assertTrue(P2.install(P2.repository(P2.work("note-v1"), Map.of(), P2.feature("test.note", "1.0.0")),
                "test.note.feature.group").isOK());
        updateSite("note-v2", P2.feature("test.note", "2.0.0"));
        Label indicator = indicatorOff();

        new NotificationStartupTask().earlyStartup();
        Ui.waitForShell("Studio update"::equals, 20000);
        assertTrue(Ui.sync(indicator::getVisible));
    }

    @Test
    public void managementServerWatchHighlightsTheToolbar() throws Exception {
        assertTrue(P2.install(P2.repository(P2.work("tmc-v1"), Map.of(), P2.feature("test.tmc", "1.0.0")),
                "test.tmc.feature.group").isOK());
        URI site = updateSite("tmc-v2", P2.feature("test.tmc", "2.0.0"));
        // the site comes from the management server's settings instead
        IStudioLiteP2Core.get().setCustomUpdateUris(null);
        IStudioLiteP2Service host = IStudioLiteP2Service.get();
        host.setupTmcUpdate(new NullProgressMonitor(), new StudioUpdateConfig(true, new StudioUpdateConfig.StudioUpdate(null,
                site.toString())));
        Label indicator = indicatorOff();
        host.handleTmcUpdateObserve(true);
        try {
            Ui.waitFor("the highlight", () -> Ui.sync(indicator::getVisible) ? true : null, 30000);
        } finally {
            host.handleTmcUpdateObserve(false);
            host.setupTmcUpdate(new NullProgressMonitor(), new StudioUpdateConfig(false, null));
        }
        Ui.waitFor("the watch stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "talend-update-observe".equals(t.getName())) ? true : null, 10000);
        // a popup the watch opened is closed, so that the startup task's test meets its own
        Ui.sync(() -> {
            Arrays.stream(Ui.display().getShells()).filter(s -> "Studio update".equals(s.getText())).forEach(Shell::close);
            return null;
        });
    }
}
