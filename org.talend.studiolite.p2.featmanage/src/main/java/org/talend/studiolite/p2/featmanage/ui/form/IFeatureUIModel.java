/*
 * Tree node contract used by the feature forms: a labelled node that wraps an installable unit,
 * with checked and enabled flags and parent and child links.
 */
package org.talend.studiolite.p2.featmanage.ui.form;

import java.util.List;

import org.talend.core.service.IStudioLiteP2Service;

public interface IFeatureUIModel {

    String getDisplayLabel();

    IFeatureUIModel getParent();

    List<IFeatureUIModel> getChildren();

    IStudioLiteP2Service.IInstallableUnitInfo getFeatureModel();

    boolean isChecked();

    void setChecked(boolean check);

    boolean isEnabled();

    void setEnabled(boolean enable);

}
