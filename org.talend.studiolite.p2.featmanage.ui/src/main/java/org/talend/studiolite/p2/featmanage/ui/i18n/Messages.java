/*
 * Looks up localized strings in the "messages" resource bundle, which is loaded once when the
 * class initialises, and tags each lookup with this plug-in's id; the varargs overload also fills
 * the given arguments into the text.
 */
package org.talend.studiolite.p2.featmanage.ui.i18n;

import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;

public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return getString(key, "org.talend.studiolite.p2.featmanage.ui", resourceBundle); //$NON-NLS-1$
    }

    public static String getString(String key, Object... arguments) {
        return MessagesCore.getString(key, "org.talend.studiolite.p2.featmanage.ui", resourceBundle, arguments); //$NON-NLS-1$
    }
}
