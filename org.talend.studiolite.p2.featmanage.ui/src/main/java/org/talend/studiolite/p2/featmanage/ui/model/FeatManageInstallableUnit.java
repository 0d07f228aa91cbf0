package org.talend.studiolite.p2.featmanage.ui.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;

/**
 * A category unit made in the feature manager for a category of category.xml. Its properties are a plain map that
 * callers fill directly; every property read goes to that map.
 */
@SuppressWarnings("restriction")
public class FeatManageInstallableUnit extends InstallableUnit {

    private final Map<String, String> properties = new LinkedHashMap<>();

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public String setProperty(String key, String value) {
        return value == null ? properties.remove(key) : properties.put(key, value);
    }
}
