package org.talend.studiolite.p2.api;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.talend.studiolite.p2.api.i18n.Messages;

/**
 * Whether an update, given by its patch properties, suits this studio, and the message telling why not.
 */
public class UpdateCheckResult {

    private final boolean incompatible;

    private final String message;

    private UpdateCheckResult(boolean incompatible, String message) {
        this.incompatible = incompatible;
        this.message = message;
    }

    /**
     * @param patchProps the patch properties of the update, null when there is none
     */
    public static UpdateCheckResult evaluate(Properties patchProps) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        if (p2.isCompatibleUpdate(patchProps)) {
            return new UpdateCheckResult(false, null);
        }
        String message = p2.getCompatibleMessage(patchProps);
        if (StringUtils.isBlank(message)) {
            // the update site gives no text: an incompatible update still needs a message, which blocks it
            message = Messages.getString("UpdateCheckResult.incompatible", patchProps.getProperty("compatible.version"));
        }
        return new UpdateCheckResult(true, message);
    }

    public boolean incompatible() {
        return incompatible;
    }

    /**
     * @return blank when the update suits this studio
     */
    public String getMessage() {
        return message;
    }
}
