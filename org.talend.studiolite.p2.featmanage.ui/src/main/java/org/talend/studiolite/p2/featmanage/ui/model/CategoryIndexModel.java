package org.talend.studiolite.p2.featmanage.ui.model;

/**
 * One category-def of category.xml: its name, its label, and as children its nested categories and its features.
 */
public class CategoryIndexModel extends AbsFeatManageIndexModel {

    private String name;

    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
