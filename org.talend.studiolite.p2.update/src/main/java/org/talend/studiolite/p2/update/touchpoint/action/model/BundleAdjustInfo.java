/*
 * Holds one bundle adjustment as plain strings. isAdd, isDelete and isUpdate match the action
 * without regard to case, so any other action, or null, answers false to all three. Equality, hash
 * and text cover all four fields, so two entries that differ only in updateVersion are distinct.
 * clone() gives a shallow copy.
 */
package org.talend.studiolite.p2.update.touchpoint.action.model;

import java.util.Objects;

/**
 * One entry of a bundle-adjust file: {@code {"action": "add"|"delete"|"update", "id": .., "version": ..}}. An update
 * entry names the new version; updateVersion is set on the removal made from it.
 */
public class BundleAdjustInfo implements Cloneable {

    private String action;

    private String id;

    private String version;

    private String updateVersion;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public boolean isAdd() {
        return "add".equalsIgnoreCase(action); //$NON-NLS-1$
    }

    public boolean isDelete() {
        return "delete".equalsIgnoreCase(action); //$NON-NLS-1$
    }

    public boolean isUpdate() {
        return "update".equalsIgnoreCase(action); //$NON-NLS-1$
    }

    @Override
    public BundleAdjustInfo clone() {
        // The class implements Cloneable, so Object.clone does not throw here; the catch only
        // satisfies the checked exception.
        try {
            return (BundleAdjustInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof BundleAdjustInfo)) {
            return false;
        }
        BundleAdjustInfo o = (BundleAdjustInfo) obj;
        // The action is compared with case, unlike isAdd and the other two: entries with actions
        // "ADD" and "add" both answer isAdd, yet are not equal.
        return Objects.equals(action, o.action) && Objects.equals(id, o.id) && Objects.equals(version, o.version)
                && Objects.equals(updateVersion, o.updateVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, id, version, updateVersion);
    }

    @Override
    public String toString() {
        // For action "delete", id "a.b", version "1.0" and updateVersion "2.0" this gives "delete
        // a.b 1.0 (update to 2.0)". A null action, id or version prints as "null".
        return action + " " + id + " " + version + (updateVersion == null ? "" : " (update to " + updateVersion + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
