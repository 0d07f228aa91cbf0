/*
 * Works out the language of the running JVM and caches it in a static field. It falls back first
 * to the osgi.nl property and then to "en", so isEnNL reflects the language found on the first
 * call only.
 */
package org.talend.studiolite.p2.api;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class I18nUtil {

    private static final Log LOG = LogFactory.getLog(I18nUtil.class);

    public static final String DEFAULT_NL = "en"; //$NON-NLS-1$

    public static final String EN_PREFIX = DEFAULT_NL + "_"; //$NON-NLS-1$

    public static final String MESSAGES = "messages"; //$NON-NLS-1$

    public static final String PROPERTIES = ".properties"; //$NON-NLS-1$

    private static String curNL = null;

    public static final String OSGI_NL = "osgi.nl"; //$NON-NLS-1$

    /**
     * Return the current NL value, cached after the first call and defaulting to "en".
     */
    public static final String getCurrentNL() throws IOException {
        if (curNL == null) {
            curNL = getCurrentLanguage();
            if (curNL == null || curNL.isEmpty()) {
                curNL = DEFAULT_NL;
            }
        }
        return curNL;
    }

    public static final boolean isEnNL() throws IOException {
        String nl = getCurrentNL();
        if (nl != null) {
            nl = nl.toLowerCase();
            // The match ignores case: "en_US" lowercases to "en_us" and matches the "en_" prefix,
            // while "eng" or "fr_FR" give false.
            if (nl.equals(DEFAULT_NL) || nl.startsWith(EN_PREFIX)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static String getCurrentLanguage() throws IOException {
        // Locale.toString returns a blank string when the default locale has neither a language
        // nor a country. Only in that case is osgi.nl read, and it may be null.
        String language = Locale.getDefault().toString();
        if (StringUtils.isBlank(language)) {
            language = System.getProperty(OSGI_NL);
        }
        return language;
    }

}
