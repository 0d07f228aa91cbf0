package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;

/**
 * The feature management service of 003, as the running framework registers it, behind the licence check.
 */
@RunWith(InFramework.class)
public class FeatManageTest {

    private final IProgressMonitor monitor = new NullProgressMonitor();

    private static Properties configIni() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(new File(P2.installFolder(), "configuration/config.ini").toPath())) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void clonedProfileBecomesTheConfigurationUntilProfilesAreCleared() throws Exception {
        assertTrue(P2.install(P2.repository(P2.work("base"), Collections.emptyMap(),
                P2.unit("test.base", "1.0.0", Collections.emptyMap())), "test.base").isOK());
        IStudioLiteP2FeatManage fm = IStudioLiteP2FeatManage.get();

        IProfile clone = fm.cloneProfile(monitor, "profile", "DEMO");
        assertEquals(P2.profile().query(QueryUtil.createIUAnyQuery(), null).toSet(),
                clone.query(QueryUtil.createIUAnyQuery(), null).toSet());
        File cached = fm.getProfileCachedBundlesFolder("DEMO");
        assertEquals(cached.getCanonicalPath(), clone.getProperty("org.eclipse.equinox.p2.configurationFolder"));
        assertEquals(new File(cached, "DEMO.ini").getCanonicalPath(),
                clone.getProperty("org.eclipse.equinox.p2.launcherConfiguration"));
        assertEquals(P2.installFolder(), new File(clone.getProperty(IProfile.PROP_INSTALL_FOLDER)));
        try {
            fm.cloneProfile(monitor, "profile", "DEMO");
            throw new AssertionError("a profile was cloned over an existing one");
        } catch (Exception e) {
            assertEquals("The profile DEMO already exists.", e.getMessage());
        }

        String bundlesInfo = fm.getCachedBundlesInfoFile("DEMO").toURI().toString();
        fm.switchConfig(monitor, "DEMO", bundlesInfo);
        Properties config = configIni();
        assertEquals("DEMO", config.getProperty("eclipse.p2.profile"));
        assertEquals(bundlesInfo, config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        assertEquals("host.stubs.product", config.getProperty("eclipse.product"));

        fm.clearProfiles(monitor);
        config = configIni();
        assertEquals("profile", config.getProperty("eclipse.p2.profile"));
        assertEquals("file:org.eclipse.equinox.simpleconfigurator/bundles.info",
                config.getProperty("org.eclipse.equinox.simpleconfigurator.configUrl"));
        assertNull(P2.service(IProfileRegistry.class).getProfile("DEMO"));
        assertFalse(cached.exists());
    }
}
