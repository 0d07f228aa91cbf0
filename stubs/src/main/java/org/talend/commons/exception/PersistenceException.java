package org.talend.commons.exception;

/**
 * Host stand-in: the host's checked PersistenceException.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;
}
