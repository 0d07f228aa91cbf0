/*
 * Builds one-unit update sites whose artifact is a jar of the given entries, marked zipped so it
 * is unpacked on install, and whose install phase calls an action under NS. The tests then check
 * the result: adjustBundles updates and deletes bundles as a JSON file lists them, file copies a
 * folder into the install root, and m2 unzips an archive into the .m2 folder of the configuration
 * location. site() also publishes extra bundle units with their own jars for an action to install.
 * assertFails expects an error naming a reason, and profileUnits lists profile units by id prefix
 * as "id,version".
 */
package org.talend.studiolite.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The touchpoint actions of org.talend.studiolite.p2.update, called by units of an update site installed through the p2 engine. Each unit's
 * artifact is unpacked into a folder (zipped), from which the action reads its files.
 */
@RunWith(InFramework.class)
public class UpdateActionsTest {

    private static final String NS = "org.talend.studiolite.p2.update.";

    /** A unit calling the action at install, with an artifact (unpacked on install) holding the entries. */
    private static URI site(String name, String id, String action, Map<String, byte[]> entries,
            InstallableUnitDescription... more) throws Exception {
        File dir = P2.work(name);
        // The jar goes beside the site folder, named after the unit id at version 1.0.0, which is
        // the version the unit and its artifact key use.
        File jar = new File(dir.getParentFile(), id + "_1.0.0.jar");
        // Creates the parent folder so the jar stream can be opened even when the folder is new.
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        IArtifactKey key = P2.bundleKey(id, "1.0.0");
        // The trailing ";" ends the install instruction; "zipped" makes p2 unpack the artifact
        // into a folder the action reads from.
        InstallableUnitDescription unit = P2.unit(id, "1.0.0", P2.map("install", NS + action + ";", "zipped", "true"));
        unit.setArtifacts(new IArtifactKey[] { key });
        // The action unit comes first, followed by the extra units in the order given.
        InstallableUnitDescription[] units = new InstallableUnitDescription[more.length + 1];
        units[0] = unit;
        System.arraycopy(more, 0, units, 1, more.length);
        // Copied into a HashMap because Map.of is immutable and each extra unit adds its own
        // artifact.
        Map<IArtifactKey, File> artifacts = new HashMap<>(Map.of(key, jar));
        for (InstallableUnitDescription b : more) {
            String v = b.getVersion().toString();
            // Each extra unit gets a bundle jar matching its id and version, so the action can
            // install it from this site.
            artifacts.put(P2.bundleKey(b.getId(), v), P2.bundleJar(dir.getParentFile(), b.getId(), v));
        }
        return P2.repository(dir, artifacts, units);
    }

    /** Installing a unit calling the action fails, for the given reason. */
    private static void assertFails(String id, String action, Map<String, byte[]> entries, String reason) throws Exception {
        IStatus status = P2.install(site(id + "-site", id, action, entries), id);
        // Both an ERROR severity and the reason in the status text are required, so a warning or
        // an unrelated failure does not pass.
        assertTrue(status.toString(), status.getSeverity() == IStatus.ERROR && status.toString().contains(reason));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> profileUnits(String prefix) {
        // All units of the profile, filtered by prefix and sorted so comparisons do not depend on
        // query order.
        return P2.profile().query(QueryUtil.createIUAnyQuery(), null).toSet().stream()
                .filter(iu -> iu.getId().startsWith(prefix)).map(iu -> iu.getId() + "," + iu.getVersion()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void adjustBundlesUpdatesAndDeletesBundles() throws Exception {
        File dir = P2.work("bundles-v1");
        URI v1 = P2.repository(dir, Map.of(P2.bundleKey("test.bundle", "1.0.0"), P2.bundleJar(dir, "test.bundle", "1.0.0"),
                P2.bundleKey("test.gone", "1.0.0"), P2.bundleJar(dir, "test.gone", "1.0.0")),
                P2.bundle("test.bundle", "1.0.0"), P2.bundle("test.gone", "1.0.0"));
        // Baseline for the action: both bundles are installed at 1.0.0 and listed in bundles.info.
        assertTrue(P2.install(v1, "test.bundle", "test.gone").isOK());
        assertEquals(List.of("test.bundle,1.0.0", "test.gone,1.0.0"), P2.bundlesInfo());

        // Three entries: update test.bundle to 2.0.0, which the site publishes as an extra unit;
        // delete test.gone; and update test.absent, which no site carries. The install must still
        // succeed despite that last entry.
        String json = "{\"desc\":\"t\",\"bundles\":[{\"action\":\"update\",\"id\":\"test.bundle\",\"version\":\"2.0.0\"},"
                + "{\"action\":\"delete\",\"id\":\"test.gone\",\"version\":\"1.0.0\"},"
                + "{\"action\":\"update\",\"id\":\"test.absent\",\"version\":\"1.0.0\"}]}";
        URI site = site("adjust-site", "test.adjust", "adjustBundles(filePath:adjust/bundles.json)",
                Map.of("adjust/bundles.json", bytes(json)), P2.bundle("test.bundle", "2.0.0"));
        IStatus status = P2.install(site, "test.adjust");
        assertTrue(status.toString(), status.isOK());
        assertEquals(List.of("test.bundle,2.0.0"), P2.bundlesInfo());
        // Drops ids that only begin with "test.bundle.", so only the bundle unit itself is
        // compared.
        assertEquals(List.of("test.bundle,2.0.0"), profileUnits("test.bundle").stream()
                .filter(s -> !s.startsWith("test.bundle.")).collect(Collectors.toList()));
        // The deleted bundle leaves the profile as well as bundles.info.
        assertEquals(List.of(), profileUnits("test.gone"));

        // a key the model does not hold fails the action, and so the install
        assertFails("test.adjustbad", "adjustBundles(filePath:bad.json)",
                Map.of("bad.json", bytes("{\"bundles\":[{\"action\":\"add\",\"name\":\"x\"}]}")), "Unrecognized field \"name\"");
    }

    @Test
    public void fileCopiesTheFolderIntoTheInstallRoot() throws Exception {
        // __ROOT__ targets the install folder, and the entries under files/ land there without the
        // files/ prefix.
        URI site = site("file-site", "test.files", "file(sourceFolder:files,targetFolder:__ROOT__)",
                Map.of("files/dir1/a.txt", bytes("a"), "files/b.txt", bytes("b")));
        IStatus status = P2.install(site, "test.files");
        assertTrue(status.toString(), status.isOK());
        assertEquals("a", Files.readString(new File(P2.installFolder(), "dir1/a.txt").toPath()));
        assertEquals("b", Files.readString(new File(P2.installFolder(), "b.txt").toPath()));
        // Only the folder's content is copied, not the source folder itself.
        assertFalse(new File(P2.installFolder(), "files").exists());

        // A target other than __ROOT__ fails the install with an error naming that target.
        assertFails("test.filesother", "file(sourceFolder:files,targetFolder:elsewhere)", Map.of("files/c.txt", bytes("c")),
                "elsewhere");
    }

    @Test
    public void m2UnzipsIntoTheLocalMavenFolder() throws Exception {
        File zip = P2.jar(P2.work("m2.zip"), P2.map("repository/org/demo/demo/1.0/demo-1.0.pom", "<project/>"));
        // The .m2 folder lies under the configuration location and is created before the install.
        File m2 = new File(Platform.getConfigurationLocation().getURL().getFile(), ".m2");
        m2.mkdirs();
        // The zip's bytes are embedded at lib/m2.zip in the unit's artifact, the path the action
        // is given.
        URI site = site("m2-site", "test.m2", "m2(sourceZip:lib/m2.zip)", Map.of("lib/m2.zip", Files.readAllBytes(zip.toPath())));
        IStatus status = P2.install(site, "test.m2");
        assertTrue(status.toString(), status.isOK());
        // The pom appears at its zip path under .m2, so the entries keep their folders when
        // unzipped.
        assertEquals("<project/>", Files.readString(new File(m2, "repository/org/demo/demo/1.0/demo-1.0.pom").toPath()));
    }
}
