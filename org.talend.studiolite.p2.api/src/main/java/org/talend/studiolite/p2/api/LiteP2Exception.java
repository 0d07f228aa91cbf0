package org.talend.studiolite.p2.api;

import org.talend.core.service.IStudioLiteP2Service;

/**
 * A failure with a code the callers act on, such as ApiConstants.ErrCode.RESOLVE_FAILED or "UPDATE_REQUIRED".
 */
public class LiteP2Exception extends IStudioLiteP2Service.AbsStudioLiteP2Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private boolean breakProcess;

    public LiteP2Exception(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    /** Marks that the process that met this failure stops. */
    public void setBreakProcess(boolean breakProcess) {
        this.breakProcess = breakProcess;
    }
}
