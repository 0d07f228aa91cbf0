package org.talend.commons.model;

import org.talend.json.JSONObject;

/**
 * Host stand-in: the host's parsed licence. The licence stand-in makes none (see Utils.getTalendObject).
 */
public class TalendObject {

    private final JSONObject properties = new JSONObject();

    public JSONObject getProperties() {
        return properties;
    }
}
