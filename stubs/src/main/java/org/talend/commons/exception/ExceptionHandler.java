package org.talend.commons.exception;

import org.apache.log4j.Logger;

/**
 * Host stand-in: the host's handler of caught exceptions, which logs them.
 */
public final class ExceptionHandler {

    private static final Logger LOG = Logger.getLogger(ExceptionHandler.class);

    private ExceptionHandler() {
    }

    public static void process(Throwable ex) {
        LOG.error(ex.getMessage(), ex);
    }

    public static void logDebug(String message) {
        LOG.debug(message);
    }
}
