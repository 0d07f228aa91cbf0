package org.talend.studiolite.p2.api.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * A p2 failure with the status p2 reported, which callers search for a status code.
 */
public class P2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final IStatus status;

    public P2Exception(String message, IStatus status) {
        super(message);
        this.status = status;
    }

    public IStatus getStatus() {
        return status;
    }
}
