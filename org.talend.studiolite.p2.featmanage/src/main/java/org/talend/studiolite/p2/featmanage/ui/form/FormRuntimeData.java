package org.talend.studiolite.p2.featmanage.ui.form;

/**
 * What a feature list form shows around its list: the description above it.
 */
public class FormRuntimeData {

    private final String desc;

    public FormRuntimeData(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
