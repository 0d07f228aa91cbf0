/*
 * Holder that hands a potential-features check to the host through its hook interface, built once
 * by the caller.
 */
package org.talend.studiolite.p2.api;

import java.util.Collection;
import java.util.List;

import org.talend.core.service.IStudioLiteP2Service;

/**
 * The features a project may need beyond those it names.
 */
public class ValidatePotentialFeaturesHookImpl implements IStudioLiteP2Service.ValidatePotentialFeaturesHook {

    private final boolean hasPotential;

    private final List<IStudioLiteP2Service.IInstallableUnitInfo> potentialFeatures;

    public ValidatePotentialFeaturesHookImpl(boolean hasPotential,
            List<IStudioLiteP2Service.IInstallableUnitInfo> potentialFeatures) {
        // The flag is taken as given rather than computed from the list, so the caller keeps the
        // two in agreement. The list is stored without copying.
        this.hasPotential = hasPotential;
        this.potentialFeatures = potentialFeatures;
    }

    @Override
    public boolean hasPotentialFeatures() {
        return hasPotential;
    }

    @Override
    public Collection<? extends IStudioLiteP2Service.IInstallableUnitInfo> getPotentialFeatures() {
        return potentialFeatures;
    }
}
