/*
 * Holds the three lists of FeatureUnit entries that Jackson maps from JSON: required features,
 * features guessed from workspace folders, and features guessed from components. Each list starts
 * empty, so a key absent from the JSON leaves an empty list rather than null.
 */
package org.talend.studiolite.p2.featmanage.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

class FeatureConfig {

    @JsonProperty("requiredFeatures")
    private List<FeatureUnit> requiredFeatures = new ArrayList<>();

    @JsonProperty("guessByFolderFeatures")
    private List<FeatureUnit> guessByFolderFeatures = new ArrayList<>();

    @JsonProperty("guessByComponentFeatures")
    private List<FeatureUnit> guessByComponentFeatures = new ArrayList<>();

    public List<FeatureUnit> getRequiredFeatures() {
        return requiredFeatures;
    }

    public List<FeatureUnit> getGuessByFolderFeatures() {
        return guessByFolderFeatures;
    }

    public List<FeatureUnit> getGuessByComponentFeatures() {
        return guessByComponentFeatures;
    }

}
