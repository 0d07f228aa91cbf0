package org.talend.studiolite.p2.update.touchpoint.action.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class BundleAdjustModel {

    private final static String LATEST_VERSION = "1.0.0"; //$NON-NLS-1$

    /**
     * A file that omits "version" keeps LATEST_VERSION, because the initializer runs at
     * construction and the mapper only overwrites properties present in the JSON.
     */
    @JsonProperty(value = "version", defaultValue = LATEST_VERSION, required = false)
    private String version = LATEST_VERSION;

    @JsonProperty(value = "bundles", required = true)
    private List<BundleAdjustInfo> bundles;

    @JsonProperty(value = "desc")
    private String desc;

    /**
     * Getter for version.
     * 
     * @return the version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the version.
     * 
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Getter for bundles.
     * 
     * @return the bundles
     */
    public List<BundleAdjustInfo> getBundles() {
        return this.bundles;
    }

    /**
     * Sets the bundles.
     * 
     * @param bundles the bundles to set
     */
    public void setBundles(List<BundleAdjustInfo> bundles) {
        this.bundles = bundles;
    }

    /**
     * Getter for desc.
     * 
     * @return the desc
     */
    public String getDesc() {
        return this.desc;
    }

    /**
     * Sets the desc.
     * 
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Builds a fresh mapper per call and binds the whole file through the setters. A missing or
     * malformed file, or a key with no matching property, fails with an exception rather than
     * returning a partial model.
     */
    public static BundleAdjustModel readModel(final File content) throws Exception, JsonMappingException, IOException {
        final ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(content, BundleAdjustModel.class);
    }
}
