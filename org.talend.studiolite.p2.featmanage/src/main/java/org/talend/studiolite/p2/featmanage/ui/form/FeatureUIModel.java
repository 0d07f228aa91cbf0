/*
 * Mutable tree node that wraps an installable-unit info object and adds a checked flag, an enabled
 * flag, a parent link and a child list. Its display label is the wrapped unit's name. Parent and
 * children are set separately, so whoever builds the tree must set both sides for upward and
 * downward navigation to agree. Equality and hash code depend only on the wrapped unit, so two
 * nodes around equal units count as the same element in hash collections and in viewers that match
 * elements by equals.
 */
package org.talend.studiolite.p2.featmanage.ui.form;

import java.util.List;
import java.util.Objects;

import org.talend.core.service.IStudioLiteP2Service;

public class FeatureUIModel implements IFeatureUIModel {

    /**
     * Starts unchecked; the selection form's check-state provider reads this flag when rows are
     * drawn.
     */
    private boolean isChecked = false;

    private IStudioLiteP2Service.IInstallableUnitInfo featureModel;

    private IFeatureUIModel parent;

    /**
     * May stay null; the content provider treats null the same as an empty list, as no children.
     */
    private List<IFeatureUIModel> children;

    /**
     * Starts enabled.
     */
    private boolean isEnabled = true;

    public FeatureUIModel() {

    }

    // ================ getter/setter ==================
    /*
     * (non-Javadoc)
     * 
     * @see org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#isChecked()
     */
    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean check) {
        this.isChecked = check;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#getFeatureModel()
     */
    @Override
    public IStudioLiteP2Service.IInstallableUnitInfo getFeatureModel() {
        return featureModel;
    }

    public void setFeatureModel(IStudioLiteP2Service.IInstallableUnitInfo featureModel) {
        this.featureModel = featureModel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#getDisplayLabel()
     */
    @Override
    public String getDisplayLabel() {
        // Null when no unit is set, in which case the label provider shows no text for the row.
        if (featureModel != null) {
            return featureModel.getName();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#getParent()
     */
    @Override
    public IFeatureUIModel getParent() {
        return parent;
    }

    public void setParent(IFeatureUIModel parent) {
        this.parent = parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#getChildren()
     */
    @Override
    public List<IFeatureUIModel> getChildren() {
        return children;
    }

    public void setChildren(List<IFeatureUIModel> children) {
        this.children = children;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.studiolite.p2.featmanage.ui.form.IFeatureUIModel#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enable) {

        this.isEnabled = enable;
    }

    // ===================== hashcode/equals ===================
    @Override
    public int hashCode() {
        // Hashes featureModel alone, so changing it after the node is placed in a hash-based
        // collection leaves the node under a stale hash; two nodes that both have a null unit are
        // equal.
        return Objects.hash(featureModel);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes means an instance of a subclass never equals a plain FeatureUIModel,
        // even when both wrap the same unit.
        if (getClass() != obj.getClass())
            return false;
        FeatureUIModel other = (FeatureUIModel) obj;
        return Objects.equals(featureModel, other.featureModel);
    }

}
