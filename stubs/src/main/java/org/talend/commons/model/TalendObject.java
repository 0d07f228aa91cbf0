package org.talend.commons.model;

import java.io.File;

import org.talend.json.JSONObject;

/**
 * Host stand-in: the host's parsed licence. The licence stand-in makes none (see Utils.getTalendObject) and
 * reads no licence file.
 */
public class TalendObject {

    private final JSONObject properties = new JSONObject();

    /** A licence file is never read: no licence is verified here. */
    public TalendObject(File licenseFile) {
        // nothing is read from an unverified licence
    }

    public JSONObject getProperties() {
        return properties;
    }

    /**
     * @return false: an unverified licence makes no module available
     */
    public boolean isAvailable(String key, String module) {
        return false;
    }
}
