/*
 * Holder that returns a required-features check to the host through its hook interface, with both
 * values set once in the constructor.
 */
package org.talend.studiolite.p2.api;

import java.util.Collection;
import java.util.List;

import org.talend.core.service.IStudioLiteP2Service;

/**
 * The required features of a project that are missing from the studio.
 */
public class ValidateRequiredFeaturesHookImpl implements IStudioLiteP2Service.ValidateRequiredFeaturesHook {

    private final boolean missing;

    private final List<IStudioLiteP2Service.IInstallableUnitInfo> missingFeatures;

    public ValidateRequiredFeaturesHookImpl(boolean missing, List<IStudioLiteP2Service.IInstallableUnitInfo> missingFeatures) {
        // As in the other validate hooks, the flag is not derived from the list, and the list is
        // stored by reference.
        this.missing = missing;
        this.missingFeatures = missingFeatures;
    }

    @Override
    public boolean isMissingRequiredFeatures() {
        return missing;
    }

    @Override
    public Collection<IStudioLiteP2Service.IInstallableUnitInfo> getMissingRequiredFeatures() {
        return missingFeatures;
    }
}
