package org.talend.studiolite.p2.featmanage.ui.model;

import java.util.Objects;

/**
 * One feature of category.xml, by its feature id (the unit id without ".feature.group"). Two models of the same id
 * are equal.
 */
public class FeatureIndexModel extends AbsFeatManageIndexModel {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FeatureIndexModel && Objects.equals(id, ((FeatureIndexModel) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
