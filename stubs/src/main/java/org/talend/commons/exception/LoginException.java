package org.talend.commons.exception;

/**
 * Host stand-in: the host's checked LoginException, with the code the host's logon reads.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    /** What the host's logon does next: 1 restart, 2 cancel. */
    private final int code;

    public LoginException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public LoginException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
