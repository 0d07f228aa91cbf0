package org.talend.commons.exception;

/**
 * Host stand-in: the host's checked LoginException.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param code what the host's logon does next: 1 restart, 2 cancel
     */
    public LoginException(int code, String message) {
        super(message);
    }
}
