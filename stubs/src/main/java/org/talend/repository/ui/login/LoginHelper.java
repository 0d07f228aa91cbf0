package org.talend.repository.ui.login;

/**
 * Host stand-in: the host's logon. Projects are opened locally here: no connection to a remote repository is chosen.
 */
public final class LoginHelper {

    private static final LoginHelper INSTANCE = new LoginHelper();

    private LoginHelper() {
    }

    public static LoginHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @return null: no connection is chosen
     */
    public Object getCurrentSelectedConnBean() {
        return null;
    }

    public static boolean isRemotesConnection(Object connection) {
        return false;
    }

    public static boolean isRemotesConnection() {
        return false;
    }
}
