/*
 * needFix and fix both query the default profile for feature groups whose inclusion-rule property
 * equals the strict constant. fix turns that set into one change request, plans it, and lets the
 * engine perform it only if planning succeeded. Every failure, from the service lookup to the
 * engine, is logged and reported as false, so a caller never gets an exception from this class.
 */
package org.talend.studiolite.p2.api.fix;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.studiolite.p2.api.ApiConstants;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.P2Util;

/**
 * Features installed with a strict inclusion rule hold the planner to their exact version, so an update that replaces
 * one of them cannot be resolved. The fix makes their inclusion optional in the default profile; fix() returning true
 * asks for a restart.
 */
public class FeatureRestrictIssueFix {

    private static final Logger log = Logger.getLogger(FeatureRestrictIssueFix.class);

    /**
     * The profile property under which p2 records how each installable unit was included.
     */
    private static final String INCLUSION_RULES = "org.eclipse.equinox.p2.internal.inclusion.rules"; //$NON-NLS-1$

    public boolean needFix(IProgressMonitor monitor) {
        // A failed profile query yields an empty set, so needFix then answers false.
        return !getStrictFeatures(monitor).isEmpty();
    }

    public boolean fix(IProgressMonitor monitor) {
        Set<IInstallableUnit> features = getStrictFeatures(monitor);
        if (features.isEmpty()) {
            return false;
        }
        try {
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            IPlanner planner = p2.getPlanner();
            // The request starts from the current default profile and only changes inclusion
            // rules; no unit is added or removed.
            IProfileChangeRequest request = planner.createChangeRequest(p2.getDefaultProfile(monitor));
            features.forEach(iu -> request.setInstallableUnitInclusionRules(iu,
                    ProfileInclusionRules.createOptionalInclusionRule(iu)));
            IProvisioningPlan plan = planner.getProvisioningPlan(request,
                    P2Util.createProvisioningContext(p2.getP2Agent(), Collections.emptyList()), monitor);
            // When planning fails, its status is used as is, so the engine never runs an
            // unresolved plan.
            IStatus status = plan.getStatus().isOK() ? p2.getEngine().perform(plan, monitor) : plan.getStatus();
            if (!status.isOK()) {
                log.error("Failed to relax the inclusion rules of " + features + ": " + status); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }
            log.info("Inclusion rules made optional for " + features); //$NON-NLS-1$
            return true;
        } catch (Exception e) {
            log.error(e, e);
            return false;
        }
    }

    private Set<IInstallableUnit> getStrictFeatures(IProgressMonitor monitor) {
        try {
            IProfile profile = IStudioLiteP2Core.get().getDefaultProfile(monitor);
            // Feature groups are the units with the group property. A unit without an
            // inclusion-rule property gives null, which never equals the constant, so it is left
            // out.
            return profile.query(QueryUtil.createIUGroupQuery(), monitor).stream()
                    .filter(iu -> ApiConstants.INCLUSION_RULES_STRICT
                            .equals(profile.getInstallableUnitProperty(iu, INCLUSION_RULES)))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            log.error(e, e);
            return Collections.emptySet();
        }
    }
}
