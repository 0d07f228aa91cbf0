/*
 * Base node of a tree model: each node holds a mutable list of child nodes that starts empty and
 * can be replaced whole.
 */
package org.talend.studiolite.p2.featmanage.ui.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsFeatManageIndexModel {

    protected List<AbsFeatManageIndexModel> children = new ArrayList<>();

    public List<AbsFeatManageIndexModel> getChildren() {
        return children;
    }

    public void setChildren(List<AbsFeatManageIndexModel> children) {
        this.children = children;
    }

}
