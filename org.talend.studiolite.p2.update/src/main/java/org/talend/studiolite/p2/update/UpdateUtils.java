package org.talend.studiolite.p2.update;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Reads the environments property of a profile ({@link IProfile#PROP_ENVIRONMENTS}).
 */
public class UpdateUtils {

    /**
     * @return whether the profile's environment names this os, arch and ws; a profile without one does not
     */
    public static boolean isProfileOsMatched(IProfile profile, String os, String arch, String ws) {
        Map<String, String> env = getProperties(profile.getProperty(IProfile.PROP_ENVIRONMENTS));
        return Objects.equals(os, env.get("osgi.os")) && Objects.equals(arch, env.get("osgi.arch")) //$NON-NLS-1$ //$NON-NLS-2$
                && Objects.equals(ws, env.get("osgi.ws")); //$NON-NLS-1$
    }

    /**
     * @param envPropStr comma-separated key=value pairs, e.g. osgi.os=linux,osgi.arch=x86_64,osgi.ws=gtk; may be null
     * @return the pairs in their order, in a map the caller may change
     */
    public static Map<String, String> getProperties(String envPropStr) {
        Map<String, String> props = new LinkedHashMap<>();
        if (StringUtils.isBlank(envPropStr)) {
            return props;
        }
        for (String pair : envPropStr.split(",")) { //$NON-NLS-1$
            int eq = pair.indexOf('=');
            if (eq > 0) {
                props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return props;
    }
}
