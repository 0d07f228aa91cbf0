package org.talend.configurator.common.utils;

import org.talend.commons.model.KeyConstants;
import org.talend.commons.model.TalendObject;

/**
 * Host stand-in: what the host derives from a licence. The licence stand-in always refuses: no licence is verified
 * here, so nothing is derived from one.
 */
public final class ConfiguratorHelper {

    private ConfiguratorHelper() {
    }

    public static void updateConfigIni(TalendObject license) throws Exception {
        throw new Exception("The licence can't be verified");
    }

    public static KeyConstants.ProjectType getProductTypeFromLicense(TalendObject license) throws Exception {
        throw new Exception("The licence can't be verified");
    }
}
