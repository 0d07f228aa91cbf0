package org.talend.commons.exception;

/**
 * Host stand-in: the host's checked LoginException.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;
}
