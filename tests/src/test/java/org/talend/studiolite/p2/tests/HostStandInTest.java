/*
 * Starts the host in its own process with no extra JVM options, then checks how it ended and what
 * it left in its new install folder: exit code 1 at the licence refusal, with neither the started
 * message nor an error log entry, a bundles.info listing the three p2 bundles, a config.ini
 * pointing the simple configurator at that file, the profile registry entry and the product files.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The host stand-in's start, as the README gives it, from outside the framework: the install is laid out, the p2
 * service is preloaded, and its licence check refuses.
 */
public class HostStandInTest {

    @Test
    public void startLaysOutTheInstallAndEndsAtTheLicenceCheck() throws Exception {
        File install = Host.newInstall("HostStart");
        Host.Run run = Host.run(install, Collections.emptyList());

        // Each assertion carries the host's output as its message, so a failure shows what the
        // process printed.
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("License is not found, or expired"));
        assertFalse(run.output, run.output.contains("Studio started") || run.output.contains("!ENTRY"));
        String bundles = Files.readString(
                new File(install, "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath());
        assertTrue(bundles, bundles.contains("org.talend.studiolite.p2.api,1.0.0,plugins/")
                && bundles.contains("org.talend.studiolite.p2.core,1.0.0,plugins/")
                && bundles.contains("org.talend.studiolite.p2.touchpoint,1.0.0,plugins/"));
        assertTrue(Files.readString(new File(install, "configuration/config.ini").toPath())
                .contains("org.eclipse.equinox.simpleconfigurator.configUrl=file\\:org.eclipse.equinox.simpleconfigurator/bundles.info"));
        // The registry entry for the profile named "profile" is a folder, not a file.
        assertTrue(new File(install, "p2/org.eclipse.equinox.p2.engine/profileRegistry/profile.profile").isDirectory());
        assertTrue(new File(install, ".eclipseproduct").isFile() && new File(install, "studio.ini").isFile());
    }
}
