package org.talend.commons.utils.network;

/**
 * Host stand-in: the host's network settings.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * The JVM's default proxy selector reads the proxy system properties (http.proxyHost, https.proxyHost,
     * http.nonProxyHosts, ...) by itself, and no other proxy service runs here, so nothing more is applied.
     */
    public static void applyProxyFromSystemProperties() {
        // see above
    }
}
