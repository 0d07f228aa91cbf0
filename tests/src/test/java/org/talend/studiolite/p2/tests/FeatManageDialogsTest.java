package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;

import com.sun.net.httpserver.HttpServer;

/**
 * The feature manager's dialogs in a running workbench.
 */
@RunWith(InFramework.class)
@InFramework.Workbench
@InFramework.VmArgs({ "-Dp2.httpRule=allow" })
public class FeatManageDialogsTest {

    @Test
    public void siteAnswering401AsksForCredentialsAndKeepsThemInSecureStorage() throws Exception {
        String accepted = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = accepted.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        try {
            IStudioLiteP2Core core = IStudioLiteP2Core.get();
            core.setCustomUpdateUris(List.of(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/site")));
            CompletableFuture<Void> check = CompletableFuture.runAsync(() -> {
                try {
                    IStudioLiteP2FeatManageUI.get().checkCredentials(core.getUpdateUris(false));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Shell login = Ui.waitForShell("Update site credentials"::equals, 10000);
            Ui.sync(() -> {
                List<Text> texts = Ui.find(login, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0);
                texts.get(0).setText("user");
                texts.get(1).setText("secret");
                return null;
            });
            Ui.press(login, "OK");
            check.get();
            ISecurePreferences node = SecurePreferencesFactory.getDefault().node("org.eclipse.equinox.p2.repository/127.0.0.1");
            assertEquals("user", node.get("username", null));
            assertEquals("secret", node.get("password", null));
            assertEquals(true, node.isEncrypted("password"));
        } finally {
            server.stop(0);
        }
    }
}
