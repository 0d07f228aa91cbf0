/*
 * Resolves localized text from the "messages" resource bundle, which is loaded once when the class
 * initializes, by delegating to MessagesCore with the update bundle's id. The varargs form also
 * passes arguments, as the update-failure message does with status details.
 */
package org.talend.studiolite.p2.update.i18n;

import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;
import org.talend.studiolite.p2.update.UpdateConstants;

public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return getString(key, UpdateConstants.BUNDLE_ID, resourceBundle);
    }

    public static String getString(String key, Object... args) {
        return MessagesCore.getString(key, UpdateConstants.BUNDLE_ID, resourceBundle, args);
    }
}
