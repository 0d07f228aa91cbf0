/*
 * Checks that an update uninstalls a default-profile feature that the current update site no
 * longer carries, but keeps one that the recorded metadata of the last update never knew.
 * test.keep and test.other are installed at 1.0.0 from their own sites, and test.gone from a
 * "last" site whose metadata the feature manager records. The custom update URIs are then pointed
 * at a site with only test.keep. The check must report test.gone alone as uninstalled, and the
 * update must drop its feature group and its bundle while the other two stay.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.service.IStudioLiteP2Service.CheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;

/**
 * A feature of the default profile that the update sites no longer carry is removed by the update (the step that
 * UpdateCheckTest skips), unless it is a third-party feature: one the feature manager's metadata, kept from the site
 * of the last update, does not know either.
 */
@RunWith(InFramework.class)
@InFramework.VmArgs({ "-Dtalend.studio.p2.skipPatchSystemCheck=true", "-Dtalend.studio.p2.metadataCache.sync.disable=true" })
public class RemovedFeaturesTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    @Test
    public void featureMissingFromTheSiteIsRemoved() throws Exception {
        UpdateCheckTest.installV1("test.keep");
        UpdateCheckTest.installV1("test.other");
        URI last = UpdateCheckTest.site("last", "test.gone", new String[] { "1.0.0" });
        assertTrue(P2.install(last, "test.gone.feature.group").isOK());
        // Records the "last" site as the feature manager's metadata; test.other came from its own
        // v1 site, so it is absent from that metadata, and that is what must keep it from removal.
        IStudioLiteP2FeatManageUI.get().updateMetadataCacheForUpdateP2(monitor, last);
        // This site offers test.keep only at its installed 1.0.0, so no newer unit is on offer;
        // test.gone and test.other are both missing from it.
        URI site = UpdateCheckTest.site("keep-only", "test.keep", new String[] { "1.0.0" }, "product.version=8.0.1");
        IStudioLiteP2Core.get().setCustomUpdateUris(List.of(site));

        CheckUpdateHook hook = IStudioLiteP2Service.get().checkForUpdate(monitor);
        assertTrue(hook.hasUpdate());
        // The expected list holds exactly one id, so this also proves that test.other and
        // test.keep are not listed for removal.
        assertEquals(List.of("test.gone.feature.group"), ((java.util.Collection<?>) hook.getUninstalledIUs()).stream()
                .map(iu -> ((IInstallableUnit) iu).getId()).collect(Collectors.toList()));

        IStudioLiteP2Service.get().performUpdate(monitor, hook);
        assertEquals(List.of(), UpdateCheckTest.installed("test.gone.feature.group"));
        // The feature's bundle, not only its feature group, must leave the profile.
        assertEquals(List.of(), UpdateCheckTest.installed("test.gone"));
        assertEquals(List.of("1.0.0"), UpdateCheckTest.installed("test.keep.feature.group"));
        assertEquals(List.of("1.0.0"), UpdateCheckTest.installed("test.other.feature.group"));
        // bundles.info must list the kept bundles only, so test.gone's line was removed as well.
        assertEquals(List.of("test.keep,1.0.0", "test.other,1.0.0"), P2.bundlesInfo());
    }
}
