package org.talend.studiolite.p2.api;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * URIs of update sites, given as URLs or as local paths.
 */
public final class URIUtil {

    private URIUtil() {
    }

    /**
     * @param str a URL such as {@code https://host/site} or {@code file:/tmp/site}, or a local path such as
     *            {@code /tmp/site} or {@code C:\sites\patch.zip}; surrounding blanks are ignored
     * @return null for null or blank
     */
    public static URI toURI(String str) throws Exception {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        String s = str.trim();
        int colon = s.indexOf(':');
        // a scheme has more than one letter; "C:" starts a Windows path
        if (colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            try {
                // already a URI, escaped as stored
                return new URI(s);
            } catch (URISyntaxException e) {
                // as a user types it, e.g. with blanks
                return org.eclipse.core.runtime.URIUtil.fromString(s);
            }
        }
        return new File(s).toURI();
    }

    public static URI toURI(URL url) throws URISyntaxException {
        return org.eclipse.core.runtime.URIUtil.toURI(url);
    }

    public static File toFile(URI uri) {
        return org.eclipse.core.runtime.URIUtil.toFile(uri);
    }

    public static URI append(URI base, String extension) {
        return org.eclipse.core.runtime.URIUtil.append(base, extension);
    }
}
