/*
 * Carries the result of validating a project-settings merge back to the host. The two feature sets
 * are fixed at construction and read through the host's hook getters.
 */
package org.talend.studiolite.p2.api;

import java.util.Set;

import org.talend.core.service.IStudioLiteP2Service;

/**
 * The features that merging a project's settings activates and deactivates.
 */
public class ValidateMergingFeaturesHookImpl implements IStudioLiteP2Service.ValidateMergingFeaturesHook {

    private final Set<IStudioLiteP2Service.IInstallableUnitInfo> newlyActivated;

    private final Set<IStudioLiteP2Service.IInstallableUnitInfo> deactivated;

    public ValidateMergingFeaturesHookImpl(Set<IStudioLiteP2Service.IInstallableUnitInfo> newlyActivated,
            Set<IStudioLiteP2Service.IInstallableUnitInfo> deactivated) {
        // The caller's sets are kept as they are, not copied, so later changes to them show
        // through the getters; null is passed on unchanged.
        this.newlyActivated = newlyActivated;
        this.deactivated = deactivated;
    }

    @Override
    public Set<IStudioLiteP2Service.IInstallableUnitInfo> getNewlyActivatedFeatures() {
        return newlyActivated;
    }

    @Override
    public Set<IStudioLiteP2Service.IInstallableUnitInfo> getDeActivatedFeatures() {
        return deactivated;
    }
}
