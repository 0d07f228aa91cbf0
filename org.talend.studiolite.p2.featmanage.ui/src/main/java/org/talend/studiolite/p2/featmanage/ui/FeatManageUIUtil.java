/*
 * Makes sure update-site URIs have credentials before p2 uses them. checkCredentials walks the
 * URIs and gets each one's credentials through getCredentials, which tries the user info of an
 * http or https URI and then the Equinox secure store. When P2LoginDialog says credentials are
 * still required, it opens that dialog on the UI thread. A cancelled dialog turns into an
 * exception thrown back to the caller.
 */
package org.talend.studiolite.p2.featmanage.ui;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.studiolite.p2.featmanage.ui.dialog.P2LoginDialog;

public class FeatManageUIUtil {

    private FeatManageUIUtil() {
    }

    /**
     * A null collection and null entries are skipped. In headless mode a URI that needs
     * credentials is passed over silently; otherwise the first cancelled login stops the loop with
     * an exception.
     */
    public static void checkCredentials(Collection<URI> uris) throws Exception {
        if (uris == null) {
            return;
        }
        for (URI uri : uris) {
            if (uri == null) {
                continue;
            }
            String nameAndPwd = getCredentials(uri);
            boolean requireCred = P2LoginDialog.requireCredentials(uri, nameAndPwd);
            if (requireCred) {
                if (!CommonsPlugin.isHeadless()) {
                    // Holder created on the calling thread: the runnable records the failure as
                    // its cause so it can be rethrown here after syncExec returns.
                    final Exception ex = new Exception();
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            P2LoginDialog dialog = new P2LoginDialog(DisplayUtils.getDefaultShell(), uri);
                            int ret = dialog.open();
                            if (ret != Dialog.OK) {
                                RuntimeException e = new RuntimeException("missing credentials for update site: " + uri);
                                ExceptionHandler.process(e);
                                ex.initCause(e);
                                throw e;
                            }
                        }
                    });
                    if (ex.getCause() != null) {
                        throw ex;
                    }
                }
            }
        }
    }

    private static final String PROTOCOL_HTTP = "http";

    private static final String PROTOCOL_HTTPS = "https";

    public static String getCredentials(URI uri) throws Exception {
        String scheme = uri.getScheme();
        String nameAndPwd = null;
        if (StringUtils.isEmpty(scheme)) {
            return nameAndPwd;
        }
        if (StringUtils.equals(scheme, PROTOCOL_HTTP) || StringUtils.equals(scheme, PROTOCOL_HTTPS)) {
            nameAndPwd = uri.getRawUserInfo();
        }
        if (StringUtils.isEmpty(nameAndPwd)) {
            nameAndPwd = getCredentialsFromSecureStore(uri);
        }
        return nameAndPwd;
    }

    public static String getCredentialsFromSecureStore(URI uri) throws Exception {
        String scheme = uri.getScheme();
        if (StringUtils.isEmpty(scheme)) {
            return null;
        }
        if (StringUtils.equals(scheme, PROTOCOL_HTTP) || StringUtils.equals(scheme, PROTOCOL_HTTPS)) {
            ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
            // Entries are keyed by host only, so port and path don't matter: every site on one
            // host shares one username and password.
            String nodeKey = URLEncoder.encode(uri.getHost(), StandardCharsets.UTF_8.name());

            String nodeName = "org.eclipse.equinox.p2.repository/" + nodeKey;
            ISecurePreferences prefNode = null;
            if (securePreferences.nodeExists(nodeName)) {
                prefNode = securePreferences.node(nodeName);

                String username = prefNode.get("username", null);
                String password = prefNode.get("password", null);
                // Both values must be present; a stored username without a password yields null.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                    return username + ":" + password;
                }
            }
        }
        return null;
    }

}
