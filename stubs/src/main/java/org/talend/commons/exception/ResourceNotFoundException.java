package org.talend.commons.exception;

/**
 * Host stand-in: the host's exception for a resource that is not found.
 */
public class ResourceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
