/*
 * Holds a page's outcome: the selected and deselected installable unit infos, copied at
 * construction; the installable units added afterwards; and a result that starts as SKIP until
 * setResult changes it.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.talend.core.service.IStudioLiteP2Service.IInstallableUnitInfo;

public class PageData {

    public enum RESULT {
        CANCEL,
        SKIP,
        DONE
    }

    private List<IInstallableUnitInfo> selectedIUIs = new ArrayList<IInstallableUnitInfo>();

    private List<IInstallableUnitInfo> deSelectedIUIs = new ArrayList<IInstallableUnitInfo>();

    private List<IInstallableUnit> selectedIUs = new ArrayList<IInstallableUnit>();

    private RESULT result = RESULT.SKIP;

    /**
     * Copies both inputs, so later changes to the caller's collections are not seen; a null or
     * empty input leaves its list empty.
     */
    public PageData(Collection<IInstallableUnitInfo> selectedIUIs, Collection<IInstallableUnitInfo> deSelectedIUIs) {
        if (selectedIUIs != null && !selectedIUIs.isEmpty()) {
            this.selectedIUIs.addAll(selectedIUIs);
        }
        if (deSelectedIUIs != null && !deSelectedIUIs.isEmpty()) {
            this.deSelectedIUIs.addAll(deSelectedIUIs);
        }
    }

    /**
     * Returns the live internal list, so changes made by a caller alter this object.
     */
    public List<IInstallableUnitInfo> getSelectedIUIs() {
        return selectedIUIs;
    }

    public List<IInstallableUnitInfo> getDeSelectedIUIs() {
        return deSelectedIUIs;
    }

    public List<IInstallableUnit> getSelectedIUs() {
        return selectedIUs;
    }

    /**
     * Appends without removing duplicates; null or empty input is ignored.
     */
    public void addSelectedIUs(Collection<IInstallableUnit> ius) {
        if (ius != null && !ius.isEmpty()) {
            selectedIUs.addAll(ius);
        }
    }

    public void setResult(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

}
