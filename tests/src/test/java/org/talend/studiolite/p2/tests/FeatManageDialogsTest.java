/*
 * Drives the feature manager's UI in a running workbench the way the host does, finding windows by
 * title and pressing buttons by label through the Ui helper. The three test features are installed
 * into the default p2 profile once and then shared by the tests. Calls that block until their
 * dialog is answered run on another thread through opening(), while the test thread waits for the
 * shell, answers it, and then reads the call's result. Each test checks what the answer leaves
 * behind: the project's saved required features, the return codes of the merge and
 * required-features dialogs, or credentials kept in Equinox secure storage.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.utils.VersionUtils;
import org.talend.core.model.general.Project;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.ProjectManager;
import org.talend.repository.ui.dialog.ProjectSettingsPreferenceDialog;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.ui.FeatManageUIConstants;

import com.sun.net.httpserver.HttpServer;

/**
 * The feature manager's dialogs and the project settings page in a running workbench, as the host opens them.
 */
@RunWith(InFramework.class)
@InFramework.Workbench
@InFramework.VmArgs({ "-Dp2.httpRule=allow" })
public class FeatManageDialogsTest {

    // Ids of the feature groups the tests install; the tree paths used below put DATA under the
    // Data root, FILES under Data/Files and REQUESTS under Services.
    private static final String DATA = "org.talend.lite.data.feature.feature.group";

    private static final String FILES = "org.talend.lite.files.feature.feature.group";

    private static final String REQUESTS = "org.talend.lite.requests.feature.feature.group";

    /** The startup task's update check would meet the update sites these tests set. */
    @BeforeClass
    public static void noStartupNotification() throws Exception {
        Ui.cancelJob("Notification", 10000);
    }

    // Handed to the model loader; nothing cancels it.
    private final IProgressMonitor monitor = new NullProgressMonitor();

    /** The features of category.xml, installed in the default profile. */
    private static void installFeatures() throws Exception {
        // Only the data group is checked, so a profile that already holds it is taken to hold all
        // three, and later tests reuse the first install.
        if (P2.profile().query(QueryUtil.createIUQuery(DATA), null).isEmpty()) {
            // A local repository in the work folder named installed, with an empty map and the
            // three features at version 1.0.0.
            URI site = P2.repository(P2.work("installed"), Map.of(), P2.feature("org.talend.lite.data.feature", "1.0.0"),
                    P2.feature("org.talend.lite.files.feature", "1.0.0"), P2.feature("org.talend.lite.requests.feature", "1.0.0"));
            assertTrue(P2.install(site, DATA, FILES, REQUESTS).isOK());
        }
    }

    /** Opens the host's project settings on the features page, as the host does, once its tree is loaded. */
    private static Shell openProjectSettings() throws Exception {
        // Opened through Ui.async, which leaves the test thread free to wait for the shell and
        // press its buttons.
        Ui.async(() -> {
            ProjectSettingsPreferenceDialog dialog = new ProjectSettingsPreferenceDialog(DisplayUtils.getDefaultShell());
            // Selects the features page before the dialog opens, so its tree is the one the waits
            // below look for.
            dialog.setSelectedNode(FeatManageUIConstants.ACTIVE_DEACTIVE_FEATURES_PAGE_ID);
            dialog.open();
        });
        Shell shell = Ui.waitForShell("Preferences"::equals, 10000);
        Ui.waitFor("the features", () -> {
            List<String> roots = Arrays.stream(featureTree(shell).getItems()).map(TreeItem::getText).collect(Collectors.toList());
            // While loading, the tree shows a Pending... placeholder; the page counts as loaded
            // once a Services root is shown and no placeholder is left, and null keeps waitFor
            // polling.
            return roots.contains("Services") && !roots.contains("Pending...") ? roots : null;
        }, 10000);
        return shell;
    }

    private static Tree featureTree(Shell shell) {
        // The feature tree is the first tree in the shell with check boxes (SWT.CHECK).
        return Ui.find(shell, Tree.class, t -> (t.getStyle() & SWT.CHECK) != 0).get(0);
    }

    private List<String> requiredFeatures(Project project) throws Exception {
        // Reads back what the page saved, as ids sorted so that the list compares regardless of
        // order.
        return RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, project, P2Util.getSettingsFilePath())
                .getRequiredInstallableUnits().stream().map(InstallableUnitInfo::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void projectSettingsPageChecksTheRequiredFeaturesAndSavesThem() throws Exception {
        installFeatures();
        // Opens DEMO as the current project; its folder in the workspace is where .settings and
        // the seeded file below live.
        Project project = ProjectManager.getInstance().openProject("Demo", "DEMO", "DI", VersionUtils.getInternalVersion());
        File settings = new File(Platform.getInstanceLocation().getURL().getFile(), "DEMO/.settings/requiredFeatures.json");
        settings.getParentFile().mkdirs();
        // Seeds the settings with FILES as the only required feature, so the page starts with that
        // one checked.
        Files.writeString(settings.toPath(), "{\"requiredInstallableUnits\":[{\"id\":\"" + FILES + "\"}]}");

        // saved unchanged: the required features stay, and no restart is asked for
        Shell shell = openProjectSettings();
        Ui.press(shell, "Apply and Close");
        // Polls the visible shells: a Restart required window gives "restart asked", a
        // still-visible Preferences shell gives null and keeps waiting, and neither gives
        // "closed". With nothing changed the expected answer is "closed".
        String after = Ui.waitFor("the dialog closing", () -> {
            List<String> titles = Arrays.stream(Ui.display().getShells()).filter(Shell::isVisible).map(Shell::getText)
                    .collect(Collectors.toList());
            return titles.contains("Restart required") ? "restart asked" : titles.contains("Preferences") ? null : "closed";
        }, 10000);
        assertEquals(List.of(FILES), requiredFeatures(project));
        assertEquals("closed", after);

        // a feature checked: saved with the others, and a restart is asked for, which the user leaves for later
        Shell changed = openProjectSettings();
        // Expands the whole tree into a map keyed by the item texts joined with slashes, such as
        // Data/Files/ followed by the FILES id, and waits until no child still reads Pending....
        Map<String, TreeItem> items = Ui.waitFor("the features", () -> {
            Map<String, TreeItem> shown = Ui.expandAll(featureTree(changed));
            return shown.keySet().stream().noneMatch(path -> path.endsWith("Pending...")) ? shown : null;
        }, 10000);
        // SWT items may only be read and changed on the UI thread, hence Ui.sync.
        Ui.sync(() -> {
            assertTrue(items.get("Data/Files/" + FILES).getChecked());
            assertFalse(items.get("Data/" + DATA).getChecked());
            assertFalse(items.get("Services/" + REQUESTS).getChecked());
            // REQUESTS is installed but not yet required, so checking it changes the saved list.
            Ui.check(items.get("Services/" + REQUESTS), true);
            return null;
        });
        Ui.press(changed, "Apply and Close");
        // The changed requirement asks for a restart; Later declines it, yet the new list must
        // already be saved.
        Ui.press(Ui.waitForShell("Restart required"::equals, 10000), "Later");
        assertEquals(List.of(FILES, REQUESTS), requiredFeatures(project));
    }

    // Unit infos carrying only an id, which is all the dialogs are given here.
    private static Set<IStudioLiteP2Service.IInstallableUnitInfo> infos(String... ids) {
        return Arrays.stream(ids).map(id -> {
            InstallableUnitInfo info = new InstallableUnitInfo();
            info.setId(id);
            return info;
        }).collect(Collectors.toSet());
    }

    /** Runs the service's call, which opens a dialog and waits for it, off the test thread. */
    private static <T> CompletableFuture<T> opening(Callable<T> call) {
        // supplyAsync runs the call on the common pool; a checked exception is wrapped, so get()
        // later throws it as the cause of an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void mergingAndRequiredFeaturesDialogsOpenAndAnswer() throws Exception {
        installFeatures();
        ProjectManager.getInstance().openProject("Merged", "MERGED", "DI", VersionUtils.getInternalVersion());
        IStudioLiteP2FeatManageUI ui = IStudioLiteP2FeatManageUI.get();

        // Continue must give 0 and Cancel 2, as the assertions below pin down.
        CompletableFuture<Integer> merge = opening(() -> ui.showMergingFeaturesWizard(infos(DATA), infos(REQUESTS)));
        Ui.press(Ui.waitForShell("Features after the merge"::equals, 10000), "Continue");
        assertEquals(0, merge.get().intValue());
        merge = opening(() -> ui.showMergingFeaturesWizard(infos(DATA), infos(REQUESTS)));
        Ui.press(Ui.waitForShell("Features after the merge"::equals, 10000), "Cancel");
        assertEquals(2, merge.get().intValue());

        // The required-features dialog answers false when it is cancelled.
        CompletableFuture<Boolean> required = opening(() -> ui.showRequiredFeatureDialog(infos(FILES), infos(REQUESTS)));
        Ui.press(Ui.waitForShell("Features required by the project"::equals, 10000), "Cancel");
        assertFalse(required.get());
    }

    @Test
    public void siteAnswering401AsksForCredentialsAndKeepsThemInSecureStorage() throws Exception {
        // The header value HTTP Basic authentication sends for user:secret: Basic followed by the
        // Base64 of those bytes.
        String accepted = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = accepted.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // Any request without exactly that header gets 401, and one with it gets 200; the
            // length -1 sends no body.
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        try {
            IStudioLiteP2Core core = IStudioLiteP2Core.get();
            // Points the update URIs at the local site, so checking credentials meets the 401.
            core.setCustomUpdateUris(List.of(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/site")));
            CompletableFuture<Object> check = opening(() -> {
                // checkCredentials blocks while the login dialog is open, so it runs off the test
                // thread.
                IStudioLiteP2FeatManageUI.get().checkCredentials(core.getUpdateUris(false));
                return null;
            });
            Shell login = Ui.waitForShell("Update site credentials"::equals, 10000);
            Ui.sync(() -> {
                // Read-only fields are left out; the first two editable ones take the user name
                // and then the password.
                List<Text> texts = Ui.find(login, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0);
                texts.get(0).setText("user");
                texts.get(1).setText("secret");
                return null;
            });
            Ui.press(login, "OK");
            check.get();
            // The credentials are expected under the p2 repository node named for the site's host.
            ISecurePreferences node = SecurePreferencesFactory.getDefault().node("org.eclipse.equinox.p2.repository/127.0.0.1");
            assertEquals("user", node.get("username", null));
            assertEquals("secret", node.get("password", null));
            assertEquals(true, node.isEncrypted("password"));
        } finally {
            // Done in finally, so the local site, which stops next, stays out of the update URIs
            // of later tests even when an assertion fails.
            IStudioLiteP2Core.get().setCustomUpdateUris(null);
            server.stop(0);
        }
    }
}
