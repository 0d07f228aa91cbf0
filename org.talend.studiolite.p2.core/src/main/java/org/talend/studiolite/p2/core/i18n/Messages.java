/*
 * Looks up localized strings from the "messages" resource bundle, handing each lookup to
 * MessagesCore with this plug-in's bundle id.
 */
package org.talend.studiolite.p2.core.i18n;

import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;
import org.talend.studiolite.p2.core.CoreConstants;

public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages";

    /**
     * Loaded once at class initialization; if no "messages" bundle is found,
     * ResourceBundle.getBundle throws MissingResourceException and the class fails to load.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return MessagesCore.getString(key, CoreConstants.BUNDLE_ID, resourceBundle);
    }

    /**
     * Same lookup as the one-argument form, with args also passed to MessagesCore.
     */
    public static String getString(String key, Object... args) {
        return MessagesCore.getString(key, CoreConstants.BUNDLE_ID, resourceBundle, args);
    }

}
