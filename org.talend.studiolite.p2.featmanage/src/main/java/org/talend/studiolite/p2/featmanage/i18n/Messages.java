/*
 * Resolves localized strings for this plug-in. The "messages" resource bundle is loaded once, when
 * the class initializes. Both lookups pass the key, the plug-in id and that bundle to
 * MessagesCore, and the second one also passes format arguments.
 */
package org.talend.studiolite.p2.featmanage.i18n;

import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;

public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return getString(key, "org.talend.studiolite.p2.featmanage", resourceBundle); //$NON-NLS-1$
    }
    
    public static String getString(String key, Object... args) {
        return MessagesCore.getString(key, "org.talend.studiolite.p2.featmanage", resourceBundle, args); //$NON-NLS-1$
    }
}
