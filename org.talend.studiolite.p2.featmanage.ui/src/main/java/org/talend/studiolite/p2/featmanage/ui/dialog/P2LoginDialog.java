/*
 * A dialog that asks for a user name and password for a p2 repository URI and checks them against
 * the server before storing them. On OK, buttonPressed requires both fields to be non-empty, then
 * requireCredentials sends a HEAD request for p2.index with Basic authentication. A 401 or 403
 * answer clears the fields and shows an error. Any other answer saves the pair into Equinox secure
 * storage and closes with OK. An exception during the check or the save closes the dialog as
 * Cancel.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;

public class P2LoginDialog extends TitleAreaDialog {

    /**
     * Connect and read timeouts for the check request, in milliseconds: 4 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 4000;

    public static final String PROTOCOL_HTTP = "http"; //$NON-NLS-1$

    public static final String PROTOCOL_HTTPS = "https"; //$NON-NLS-1$

    private Text userNameText;

    private Text pwdText;

    /**
     * The repository location: it appears in the header message and is used both for the check and
     * for the storage key.
     */
    private URI uri;

    public P2LoginDialog(Shell parentShell, URI uri) {
        super(parentShell);
        this.uri = uri;
    }

    @Override
    public void create() {
        // The title and message are set after super.create because the title area exists only from
        // then on.
        super.create();
        setTitle(Messages.getString("P2LoginDialog.msg.title"));
        setMessage(Messages.getString("P2LoginDialog.msg.info", uri.toString()), IMessageProvider.INFORMATION);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("P2LoginDialog.title"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        // Two columns, so each row pairs a label with its text field.
        GridLayout layout = new GridLayout(2, false);
        layout.marginTop = 20;
        area.setLayout(layout);
        GridData areaData = new GridData(SWT.FILL, SWT.FILL, true, true);
        area.setLayoutData(areaData);

        // user name
        Label userNameLabel = new Label(area, SWT.NONE);
        userNameLabel.setText(Messages.getString("P2LoginDialog.label.user"));
        GridData dataUserNameText = new GridData();
        dataUserNameText.grabExcessHorizontalSpace = true;
        dataUserNameText.horizontalAlignment = GridData.FILL;
        userNameText = new Text(area, SWT.BORDER | SWT.SINGLE);
        userNameText.setLayoutData(dataUserNameText);

        // pwd
        Label pwdLabel = new Label(area, SWT.LEFT);
        pwdLabel.setText(Messages.getString("P2LoginDialog.label.pwd"));
        GridData dataPwdText = new GridData();
        dataPwdText.grabExcessHorizontalSpace = true;
        dataPwdText.horizontalAlignment = GridData.FILL;
        // SWT.PASSWORD masks the typed characters.
        pwdText = new Text(area, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
        pwdText.setLayoutData(dataPwdText);

        return area;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any button other than OK falls through to the final line and closes as Cancel.
        if (buttonId == IDialogConstants.OK_ID) {
            String name = userNameText.getText().trim();
            // Both values are trimmed, so surrounding spaces are never sent or stored, and input
            // made only of spaces counts as empty.
            String pwd = pwdText.getText().trim();
            // The case where both fields are empty is tested first, so it gets one combined
            // message instead of the name-only one.
            if (StringUtils.isEmpty(name) && StringUtils.isEmpty(pwd)) {
                userNameText.setFocus();
                setMessage(Messages.getString("P2LoginDialog.msg.error0"), IMessageProvider.WARNING);
                return;
            }
            if (StringUtils.isEmpty(name)) {
                userNameText.setFocus();
                setMessage(Messages.getString("P2LoginDialog.msg.error1"), IMessageProvider.WARNING);
                return;
            }
            if (StringUtils.isEmpty(pwd)) {
                pwdText.setFocus();
                setMessage(Messages.getString("P2LoginDialog.msg.error2"), IMessageProvider.WARNING);
                return;
            }

            try {
                String nameAndPwd = name + ":" + pwd;
                // True means the server rejected these credentials.
                boolean require = requireCredentials(uri, nameAndPwd);
                if (require) {
                    userNameText.setFocus();
                    userNameText.setText("");
                    pwdText.setText("");
                    setMessage(Messages.getString("P2LoginDialog.msg.wrongcredential"), IMessageProvider.ERROR);
                    return;
                } else {
                    saveCredentialsIntoSecureStore(uri, name, pwd);
                    // This is the only path that closes with OK, and the credentials are already
                    // stored when it runs.
                    super.buttonPressed(buttonId);
                    return;
                }
            } catch (Exception e) {
                // After logging, control falls through to Cancel; for example, a host that does
                // not answer within 4 seconds closes the dialog with nothing saved.
                ExceptionHandler.process(e);
            }
        }
        super.buttonPressed(IDialogConstants.CANCEL_ID);
    }

    /**
     * Returns true only for 401 or 403; any other status, including 404 or 500, counts as
     * accepted. Schemes other than http and https return false without any request, and network
     * errors propagate to the caller.
     */
    public static boolean requireCredentials(URI uri, String nameAndPwd) throws Exception {
        String scheme = uri.getScheme();
        if (StringUtils.isEmpty(scheme) || (!StringUtils.equals(scheme, PROTOCOL_HTTP) && !StringUtils.equals(scheme, PROTOCOL_HTTPS))) {
            // only remote p2 sites reached through http or https are checked
            return false;
        }

        // "/p2.index" is appended straight to the URI text, so a URI that already ends with a
        // slash produces a double slash.
        URL url = new URL(uri.toString() + "/p2.index");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(DEFAULT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_TIMEOUT);
        // HEAD fetches only headers; the status code is all the check needs.
        conn.setRequestMethod("HEAD");
        if (!StringUtils.isEmpty(nameAndPwd)) {
            // The string name:password is Base64-encoded from its default-charset bytes, for
            // example "a:b" becomes "YTpi"; an empty argument sends no header, so the check runs
            // unauthenticated.
            nameAndPwd = Base64.encodeBase64String(nameAndPwd.getBytes());
            conn.addRequestProperty("Authorization", "Basic " + nameAndPwd);
        }
        // getResponseCode is what actually sends the request.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return true;
        } else {
            return false;
        }
    }

    public static void saveCredentialsIntoSecureStore(URI uri, String uname, String pwd) throws Exception {
        ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
        // The key is only the URL-encoded host, so port and path are ignored and all repositories
        // on one host share a single entry.
        String nodeKey = URLEncoder.encode(uri.getHost(), StandardCharsets.UTF_8.name());
        String nodeName = "org.eclipse.equinox.p2.repository/" + nodeKey;
        ISecurePreferences prefNode = null;
        prefNode = securePreferences.node(nodeName);
        // The third argument asks secure storage to encrypt the value.
        prefNode.put("username", uname, true);
        prefNode.put("password", pwd, true);
        // flush writes the secure preferences to persistent storage.
        securePreferences.flush();
    }
}
