/*
 * No entry is ever added, so has() gives false and each getter throws NoSuchElementException.
 */
package org.talend.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Host stand-in: the host's JSON object, as the licence holds it. A missing key throws.
 */
public class JSONObject {

    private final Map<String, Object> values = new HashMap<>();

    public JSONObject getJSONObject(String key) {
        return (JSONObject) value(key);
    }

    public String getString(String key) {
        return String.valueOf(value(key));
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    @SuppressWarnings("rawtypes")
    public Iterator keys() {
        return values.keySet().iterator();
    }

    private Object value(String key) {
        if (!values.containsKey(key)) {
            throw new NoSuchElementException("JSONObject[" + key + "] not found.");
        }
        return values.get(key);
    }
}
