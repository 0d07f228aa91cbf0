/*
 * Checks that the feature manager UI service, as registered in the running framework, keeps a
 * metadata cache of the custom update sites. Each site is a plain metadata repository of bare
 * 1.0.0 units, and the cache is read back after every site change. The test covers a refill when
 * the sites change, the old contents kept when a site cannot be reached, an explicit refill after
 * an update, and the system property that stops syncing.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.studiolite.p2.api.ApiConstants;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.StudioLiteP2FeatManageUI;

/**
 * The feature manager UI service as the running framework registers it, in its headless jobs.
 */
@RunWith(InFramework.class)
public class FeatManageUIServiceTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    private static URI site(String name, String... ids) throws Exception {
        // Units have no properties and version 1.0.0; the repository lives in a work folder named
        // after the site.
        InstallableUnitDescription[] units = Arrays.stream(ids).map(id -> P2.unit(id, "1.0.0", Collections.emptyMap()))
                .toArray(InstallableUnitDescription[]::new);
        return P2.repository(P2.work(name), Collections.emptyMap(), units);
    }

    private Set<String> cached(IStudioLiteP2FeatManageUI ui) throws Exception {
        // Ids of every unit in the cache, whatever its type or version.
        return ui.getCachedP2Metadatas(monitor).query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet().stream()
                .map(IInstallableUnit::getId).collect(Collectors.toSet());
    }

    @Test
    public void cachedMetadataHoldsTheUnitsOfTheUpdateSites() throws Exception {
        IStudioLiteP2FeatManageUI ui = IStudioLiteP2FeatManageUI.get();
        // The registered service must be the concrete StudioLiteP2FeatManageUI, whose cache the
        // rest of the test inspects.
        assertTrue(String.valueOf(ui), ui instanceof StudioLiteP2FeatManageUI);
        IStudioLiteP2Core core = IStudioLiteP2Core.get();
        URI first = site("first", "feature.a.feature.group", "bundle.a");
        URI second = site("second", "feature.b.feature.group");

        core.setCustomUpdateUris(List.of(first));
        assertEquals(Set.of("feature.a.feature.group", "bundle.a"), cached(ui));
        // the cache is no repository the p2 UI or the planner would use
        IMetadataRepositoryManager repos = core.getP2Agent().getService(IMetadataRepositoryManager.class);
        // REPOSITORIES_ALL includes disabled and system repositories too, so the cache cannot be
        // hiding among them.
        assertFalse(Arrays.stream(repos.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL))
                .anyMatch(uri -> uri.getPath().contains("metadata/updates")));

        // other update sites: filled again from them; an unreachable one leaves the cache as it was
        core.setCustomUpdateUris(List.of(second));
        assertEquals(Set.of("feature.b.feature.group"), cached(ui));
        // The folder is never created, so this site cannot be loaded.
        core.setCustomUpdateUris(List.of(P2.work("missing").toURI()));
        assertEquals(Set.of("feature.b.feature.group"), cached(ui));

        // after an update: the units of the update's site, which are kept on disk and read back without a sync
        ui.updateMetadataCacheForUpdateP2(monitor, first);
        assertEquals(Set.of("feature.a.feature.group", "bundle.a"), cached(ui));
        // With syncing off, changing the site does not refill the cache; it still holds the first
        // site's units read back from disk.
        System.setProperty(ApiConstants.PARAM_DISABLE_P2_METADATA_CACHE_SYNC, "true");
        core.setCustomUpdateUris(List.of(second));
        assertEquals(Set.of("feature.a.feature.group", "bundle.a"), cached(ui));
        System.clearProperty(ApiConstants.PARAM_DISABLE_P2_METADATA_CACHE_SYNC);
    }
}
