package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The command-line upgrade application, started through the host stand-in as the README gives it: the licence check
 * stays in force.
 */
public class UpgradeCommandlineApplicationTest {

    private static final String APP = "org.talend.studiolite.p2.featmanage.upgradeCommandline";

    @Test
    public void licenceIsCopiedThenRefused() throws Exception {
        File install = Host.newInstall("UpgradeCommandline");
        Host.Run run = Host.run(install, Collections.emptyList(), "-application", APP);
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("Can't find the license. Specify the license path using the parameter -Dlicense.path=<file>"));

        // a licence given by -Dlicense.path is put in the product root, and the application asks for a relaunch
        File licence = new File(install.getParentFile(), "UpgradeCommandline.license");
        Files.writeString(licence.toPath(), "licence text");
        String[] args = { "-application", APP, "-Dlicense.path=" + licence };
        run = Host.run(install, Collections.emptyList(), args);
        assertEquals(run.output, 24, run.exitCode);
        assertArrayEquals(Files.readAllBytes(licence.toPath()), Files.readAllBytes(new File(install, "license").toPath()));

        // the relaunched run meets the refusal of the licence
        run = Host.run(install, Collections.emptyList(), args);
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("The license is expired or can't be verified."));
    }
}
