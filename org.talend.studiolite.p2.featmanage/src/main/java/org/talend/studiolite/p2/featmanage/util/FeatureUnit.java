/*
 * Describes one rule entry that Jackson reads from or writes to JSON: the features it grants, plus
 * the paths, conditions and names that decide when it applies. GuessFeatureProvider adds the
 * feature list of a matched entry. It skips folder children that fall under the entry's system
 * items, and it activates a required entry only when every condition has already been detected.
 */
package org.talend.studiolite.p2.featmanage.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.talend.studiolite.p2.api.model.InstallableUnitInfo;

class FeatureUnit {

    /**
     * Every field is marked NON_DEFAULT, so serialization leaves out a value that is null, false
     * or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("folderPath")
    private String folderPath;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("hasSystemFolder")
    private boolean hasSystemFolder;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("features")
    private List<InstallableUnitInfo> featureList = new ArrayList<>();

    /**
     * Paths relative to the project root. Children of a matched folder that lie under one of these
     * paths, or contain one, don't count toward that folder's features.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("systemItems")
    private List<String> systemItemList = new ArrayList<>();

    /**
     * Features that must all be detected before this entry's features are added; with an empty
     * list the entry always applies.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("conditions")
    private List<InstallableUnitInfo> conditionList = new ArrayList<>();

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("componentSet")
    private Set<String> componentSet = new HashSet<>();

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public boolean isHasSystemFolder() {
        return hasSystemFolder;
    }

    public void setHasSystemFolder(boolean hasSystemFolder) {
        this.hasSystemFolder = hasSystemFolder;
    }

    public List<InstallableUnitInfo> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<InstallableUnitInfo> featureList) {
        this.featureList = featureList;
    }

    public List<String> getSystemItemList() {
        return systemItemList;
    }

    public void setSystemItemList(List<String> systemItemList) {
        this.systemItemList = systemItemList;
    }

    public List<InstallableUnitInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<InstallableUnitInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public Set<String> getComponentSet() {
        return componentSet;
    }

    public void setComponentSet(Set<String> componentSet) {
        this.componentSet = componentSet;
    }

}
