package org.talend.configurator.common.utils;

import org.talend.commons.model.TalendObject;

/**
 * Host stand-in: the host's licence store. The licence stand-in always refuses: there is no licence object, and no
 * licence text is accepted.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return null: no licence is found
     */
    public static TalendObject getTalendObject() {
        return null;
    }

    public static void storeLicenseAndUpdateConfig(String licenseText) throws Exception {
        throw new Exception("The licence can't be verified");
    }
}
