/*
 * Looks up the texts of the p2 API bundle in the messages resource bundle, tagged with
 * ApiConstants.BUNDLE_ID. The variant with arguments passes them on for the text's placeholders.
 */
package org.talend.studiolite.p2.api.i18n;

import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;
import org.talend.studiolite.p2.api.ApiConstants;

public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages";

    /**
     * Loaded once, when the class initializes.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return MessagesCore.getString(key, ApiConstants.BUNDLE_ID, resourceBundle);
    }

    public static String getString(String key, Object... args) {
        return MessagesCore.getString(key, ApiConstants.BUNDLE_ID, resourceBundle, args);
    }
}
