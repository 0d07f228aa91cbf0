/*
 * Installs small units whose install phase calls a touchpoint action by its full name, then checks
 * the effect. addJvmArgs and removeJvmArgs edit the lines after -vmargs in studio.ini, and removal
 * also edits the eclipse.exitdata system property. templateCheck stores a SHA-256 digest of a
 * template read from the unit's artifact in secure preferences, and fails the install when the
 * template is absent. ini() rereads studio.ini after each install, so assertions see what the
 * action just wrote.
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The touchpoint actions of org.talend.studiolite.p2.touchpoint, called by units installed through the p2 engine.
 */
@RunWith(InFramework.class)
public class TouchpointActionsTest {

    /**
     * Prefix that makes an action name fully qualified in an install instruction.
     */
    private static final String NS = "org.talend.studiolite.p2.touchpoint.";

    private static List<String> ini() throws Exception {
        return Files.readAllLines(new File(P2.installFolder(), "studio.ini").toPath());
    }

    @Test
    public void addThenRemoveJvmArgs() throws Exception {
        File dir = P2.work("jvmargs-site");
        // Arguments in jvmArgs are separated by "|", so test.add adds two lines; test.remove names
        // only one of them.
        URI repo = P2.repository(dir, Collections.emptyMap(),
                P2.unit("test.add", "1.0.0", P2.map("install", NS + "addJvmArgs(jvmArgs:-Dtest.a=1|-Dtest.b=2);")),
                P2.unit("test.remove", "1.0.0", P2.map("install", NS + "removeJvmArgs(jvmArgs:-Dtest.a=1);")));

        assertTrue(P2.install(repo, "test.add").isOK());
        List<String> lines = ini();
        // indexOf gives -1 for a missing line, so requiring each argument's index to exceed that
        // of -vmargs also proves the argument is present.
        int vmargs = lines.indexOf("-vmargs");
        assertTrue(lines.toString(), vmargs >= 0 && lines.indexOf("-Dtest.a=1") > vmargs && lines.indexOf("-Dtest.b=2") > vmargs);

        // an ini file without JVM arguments is passed over: the others and the exit data lose the argument too
        File other = new File(P2.installFolder(), "other.ini");
        Files.writeString(other.toPath(), "-showsplash\n");
        String exitData = System.getProperty("eclipse.exitdata");
        // Simulated exit data carrying both arguments, so the removal's effect on it can be
        // checked exactly.
        System.setProperty("eclipse.exitdata", "-vm\njava\n-vmargs\n-Dtest.a=1\n-Dtest.b=2\n");
        try {
            assertTrue(P2.install(repo, "test.remove").isOK());
            // Only the -Dtest.a=1 line goes; -vm, its value and the remaining argument keep their
            // order.
            assertEquals("-vm\njava\n-vmargs\n-Dtest.b=2\n", System.getProperty("eclipse.exitdata"));
        } finally {
            other.delete();
            if (exitData != null) {
                System.setProperty("eclipse.exitdata", exitData);
            } else {
                System.clearProperty("eclipse.exitdata");
            }
        }
        lines = ini();
        assertFalse(lines.toString(), lines.contains("-Dtest.a=1"));
        assertTrue(lines.toString(), lines.indexOf("-Dtest.b=2") > lines.indexOf("-vmargs"));
    }

    @Test
    public void multiLineArgIsOneBlock() throws Exception {
        // The "\\n" in the source reaches the action as backslash-n, which it must turn into a
        // line break: the two parts are added as consecutive ini lines and removed as one block.
        URI repo = P2.repository(P2.work("multiline-site"), Collections.emptyMap(),
                P2.unit("test.addml", "1.0.0", P2.map("install", NS + "addJvmArgs(jvmArgs:--add-opens\\njava.base/java.lang=ALL-UNNAMED);")),
                P2.unit("test.removeml", "1.0.0", P2.map("install", NS + "removeJvmArgs(jvmArgs:--add-opens\\njava.base/java.lang=ALL-UNNAMED);")));

        assertTrue(P2.install(repo, "test.addml").isOK());
        List<String> lines = ini();
        int opens = lines.indexOf("--add-opens");
        assertTrue(lines.toString(), opens > lines.indexOf("-vmargs") && "java.base/java.lang=ALL-UNNAMED".equals(lines.get(opens + 1)));

        assertTrue(P2.install(repo, "test.removeml").isOK());
        lines = ini();
        assertFalse(lines.toString(), lines.contains("--add-opens") || lines.contains("java.base/java.lang=ALL-UNNAMED"));
        // An argument that studio.ini already holds must survive, so removal takes only the named
        // block.
        assertTrue(lines.toString(), lines.contains("-Xmx2g"));
    }

    @Test
    public void templateCheckStoresDigest() throws Exception {
        File dir = P2.work("template-site");
        String template = "<template>v1</template>";
        // The jar lies beside the site folder and holds templates/a.xml, the only template either
        // unit can find.
        File jar = P2.jar(new File(dir.getParentFile(), "test.templates_1.0.0.jar"), P2.map("templates/a.xml", template));
        IArtifactKey key = BundlesAction.createBundleArtifactKey("test.templates", "1.0.0");
        InstallableUnitDescription unit = P2.unit("test.templates", "1.0.0",
                P2.map("install", NS + "templateCheck(templates:templates/a.xml);"));
        unit.setArtifacts(new IArtifactKey[] { key });
        InstallableUnitDescription missing = P2.unit("test.templates.missing", "1.0.0",
                P2.map("install", NS + "templateCheck(templates:templates/b.xml);"));
        // Both units share one artifact, but this one asks for templates/b.xml, which the jar
        // lacks.
        missing.setArtifacts(new IArtifactKey[] { key });
        URI repo = P2.repository(dir, Map.of(key, jar), unit, missing);

        IStatus status = P2.install(repo, "test.templates");
        assertTrue(status.toString(), status.isOK());
        // BigInteger drops leading zero bytes, so %064x pads back to the 64 hex digits of a
        // 32-byte digest; a digest starting 0x0a gives "0a…", not "a…".
        String expected = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(template.getBytes("UTF-8"))));
        // The digest is stored under the key unit id, a slash, and the template path.
        assertEquals(expected, SecurePreferencesFactory.getDefault()
                .node("org.eclipse.equinox.p2.repository/template.digest").get("test.templates/templates/a.xml", null));

        // a template the artifact lacks fails the install with the action's own error
        status = P2.install(repo, "test.templates.missing");
        assertTrue(status.toString(), status.toString().contains("can not read template data of templates/b.xml"));
    }

}
