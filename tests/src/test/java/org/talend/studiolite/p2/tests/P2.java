/*
 * Gives tests running inside the framework the install's p2 agent and builds the p2 inputs they
 * need. Descriptions from unit, bundle and feature become installable units in repository, which
 * writes them with their jars into a simple repository folder under the install's test-work area
 * and then drops it from the managers. install loads that folder again by URI, plans the change
 * for the default profile and has the engine perform it, and bundlesInfo reads back what the
 * touchpoint wrote.
 */
package org.talend.studiolite.p2.tests;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * p2 in the running framework: the agent of the install, local {@code file:} repositories made of units built here,
 * and installs into the default profile through the planner and the engine.
 */
public final class P2 {

    /**
     * Touchpoint type that unit gives every unit, at version 1.0.0, so their install and uninstall
     * instructions run through it.
     */
    public static final String OSGI_TOUCHPOINT = "org.eclipse.equinox.p2.osgi";

    private P2() {
    }

    /**
     * Looks the agent up as a service registered in the running framework, through the bundle
     * holding this class; service repeats this lookup on each call.
     */
    public static IProvisioningAgent agent() {
        BundleContext ctx = FrameworkUtil.getBundle(P2.class).getBundleContext();
        ServiceReference<IProvisioningAgent> ref = ctx.getServiceReference(IProvisioningAgent.class);
        return ctx.getService(ref);
    }

    public static <T> T service(Class<T> type) {
        return agent().getService(type);
    }

    public static File installFolder() throws Exception {
        return new File(Platform.getInstallLocation().getURL().toURI());
    }

    /** A folder for a test's repository or files, inside the install folder, which each test class gets new. */
    public static File work(String name) throws Exception {
        // The folder is only named here, not created; repository and jar create folders when they
        // write. InFramework gives each test class a freshly emptied install, so names need only
        // be unique within one class.
        return new File(installFolder(), "test-work/" + name);
    }

    public static IProfile profile() {
        return service(IProfileRegistry.class).getProfile("profile");
    }

    /** A unit of the Eclipse touchpoint; instructions map a phase such as "install" to its actions. */
    public static InstallableUnitDescription unit(String id, String version, Map<String, String> instructions) {
        InstallableUnitDescription d = new InstallableUnitDescription();
        d.setId(id);
        d.setVersion(Version.create(version));
        // This IU capability with the unit's own id and version is what a requirement on that id,
        // as featureSite builds them, matches.
        d.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] {
                MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
        d.setTouchpointType(MetadataFactory.createTouchpointType(OSGI_TOUCHPOINT, Version.create("1.0.0")));
        // An empty map adds no touchpoint data, so such a unit, like every feature group here,
        // carries no instructions.
        if (!instructions.isEmpty()) {
            d.addTouchpointData(MetadataFactory.createTouchpointData(instructions));
        }
        return d;
    }

    /** A repository folder holding the units, and artifacts given as artifact key to file. */
    public static URI repository(File dir, Map<IArtifactKey, File> artifacts, InstallableUnitDescription... units)
            throws Exception {
        // Both repositories are created at the folder's URI, so one location serves install for
        // metadata and artifacts alike.
        dir.mkdirs();
        URI uri = dir.toURI();
        IMetadataRepository meta = service(IMetadataRepositoryManager.class).createRepository(uri, dir.getName(),
                IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Collections.emptyMap());
        java.util.List<IInstallableUnit> ius = new java.util.ArrayList<>();
        for (InstallableUnitDescription d : units) {
            ius.add(MetadataFactory.createInstallableUnit(d));
        }
        meta.addInstallableUnits(ius);
        IArtifactRepository art = service(IArtifactRepositoryManager.class).createRepository(uri, dir.getName(),
                IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, Collections.emptyMap());
        for (Map.Entry<IArtifactKey, File> e : artifacts.entrySet()) {
            // The try block closes each stream, which ends the write of that artifact into the
            // repository.
            try (OutputStream os = art.getOutputStream(new ArtifactDescriptor(e.getKey()))) {
                Files.copy(e.getValue().toPath(), os);
            }
        }
        // The managers forget both repositories once written; install later loads the location by
        // its URI.
        service(IMetadataRepositoryManager.class).removeRepository(uri);
        service(IArtifactRepositoryManager.class).removeRepository(uri);
        return uri;
    }

    /** Installs the units of the repository with these ids into the default profile. */
    public static IStatus install(URI repo, String... ids) throws Exception {
        IMetadataRepository meta = service(IMetadataRepositoryManager.class).loadRepository(repo, null);
        IPlanner planner = service(IPlanner.class);
        IProfileChangeRequest request = planner.createChangeRequest(profile());
        // For each id only the highest version is requested: a repository with test.a 1.0.0 and
        // 2.0.0 asked for "test.a" adds only 2.0.0. An id with no unit adds nothing and raises no
        // error here.
        for (String id : ids) {
            request.addAll(meta.query(org.eclipse.equinox.p2.query.QueryUtil.createLatestQuery(
                    org.eclipse.equinox.p2.query.QueryUtil.createIUQuery(id)), null).toUnmodifiableSet());
        }
        // Planning may only use units and artifacts from this one repository.
        ProvisioningContext context = new ProvisioningContext(agent());
        context.setMetadataRepositories(repo);
        context.setArtifactRepositories(repo);
        IProvisioningPlan plan = planner.getProvisioningPlan(request, context, new NullProgressMonitor());
        // A failed plan is returned without touching the profile; callers check isOK on either
        // result.
        if (!plan.getStatus().isOK()) {
            return plan.getStatus();
        }
        return service(IEngine.class).perform(plan, new NullProgressMonitor());
    }

    /** A jar holding the given entries, name to text. */
    public static File jar(File file, Map<String, String> entries) throws IOException {
        file.getParentFile().mkdirs();
        try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
            // Entries are written in the map's order, a HashMap's when built by map, as UTF-8
            // text; the manifest is an ordinary entry with no special place, and an existing file
            // is overwritten.
            for (Map.Entry<String, String> e : entries.entrySet()) {
                jos.putNextEntry(new JarEntry(e.getKey()));
                jos.write(e.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                jos.closeEntry();
            }
        }
        return file;
    }

    /**
     * A bundle unit as a build publishes it: osgi.bundle capability, jar artifact, update descriptor for older
     * versions, installed into and removed from bundles.info by the Eclipse touchpoint.
     */
    public static InstallableUnitDescription bundle(String id, String version) {
        InstallableUnitDescription d = unit(id, version,
                map("install", "installBundle(bundle:${artifact});", "uninstall", "uninstallBundle(bundle:${artifact});"));
        // The bundle also provides itself in the osgi.bundle namespace under the same id and
        // version.
        d.addProvidedCapabilities(java.util.List.of(MetadataFactory.createProvidedCapability("osgi.bundle", id,
                Version.create(version))));
        d.setArtifacts(new IArtifactKey[] { bundleKey(id, version) });
        // The range runs from the empty version up to but excluding this version, severity 0:
        // bundle("test.a", "2.0.0") updates test.a 1.0.0 but not 2.0.0 or 3.0.0.
        d.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id,
                new org.eclipse.equinox.p2.metadata.VersionRange(Version.emptyVersion, true, Version.create(version), false),
                0, null));
        return d;
    }

    public static IArtifactKey bundleKey(String id, String version) {
        return org.eclipse.equinox.p2.publisher.eclipse.BundlesAction.createBundleArtifactKey(id, version);
    }

    /** The jar of a bundle unit, in the folder. */
    public static File bundleJar(File dir, String id, String version) throws IOException {
        // For ("test.a", "1.0.0") this writes test.a_1.0.0.jar, whose manifest names the same
        // symbolic name and version as the unit bundle builds.
        return jar(new File(dir, id + "_" + version + ".jar"), map("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + id + "\nBundle-Version: " + version + "\n"));
    }

    /** The bundles of the tests (ids starting with test.) in bundles.info, as id,version, sorted. */
    public static java.util.List<String> bundlesInfo() throws Exception {
        // Lines of bundles.info are comma separated and start with id and version; only ids
        // starting with "test." are kept, cut to those two fields. Sorting is by string, so
        // "test.a,1.10.0" comes before "test.a,1.9.0".
        return Files.readAllLines(new File(installFolder(),
                "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath()).stream()
                .filter(l -> l.startsWith("test.")).map(l -> l.split(",")[0] + "," + l.split(",")[1]).sorted()
                .collect(java.util.stream.Collectors.toList());
    }

    /** A feature group unit with no requirement, which updates the older versions of its id. */
    public static InstallableUnitDescription feature(String id, String version) {
        // feature("test.a", "1.0.0") builds test.a.feature.group, which updates its own earlier
        // versions just as bundle does.
        InstallableUnitDescription d = unit(id + ".feature.group", version, Collections.emptyMap());
        d.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, Boolean.TRUE.toString());
        d.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id + ".feature.group",
                new org.eclipse.equinox.p2.metadata.VersionRange(Version.emptyVersion, true, Version.create(version), false),
                0, null));
        return d;
    }

    /** A local site holding, for each id and version, a feature group requiring its bundle and that bundle with its jar,
     * plus a patch.properties of these lines when any are given. */
    public static URI featureSite(String name, String[] ids, String[] versions, String... patchProperties)
            throws Exception {
        // Jars go to a sibling folder name-jars, outside the repository folder; repository copies
        // them in as artifacts.
        File dir = work(name);
        Map<IArtifactKey, File> artifacts = new HashMap<>();
        java.util.List<InstallableUnitDescription> units = new java.util.ArrayList<>();
        // Every id is paired with every version: two ids and two versions give four feature
        // groups, four bundles and four jars.
        for (String id : ids) {
            for (String version : versions) {
                InstallableUnitDescription f = feature(id, version);
                Version v = Version.create(version);
                // Each group requires its bundle's id at exactly this version, inclusive at both
                // ends and not optional, so it pulls in that one bundle.
                f.setRequirements(new org.eclipse.equinox.p2.metadata.IRequirement[] { MetadataFactory.createRequirement(
                        IInstallableUnit.NAMESPACE_IU_ID, id, new org.eclipse.equinox.p2.metadata.VersionRange(v, true, v, true),
                        null, false, false) });
                units.add(f);
                units.add(bundle(id, version));
                artifacts.put(bundleKey(id, version), bundleJar(new File(dir.getParentFile(), name + "-jars"), id, version));
            }
        }
        URI uri = repository(dir, artifacts, units.toArray(new InstallableUnitDescription[0]));
        // Written after the repository, one given line per line; with no lines given no file is
        // written.
        if (patchProperties.length > 0) {
            Files.writeString(new File(dir, "patch.properties").toPath(), String.join("\n", patchProperties) + "\n");
        }
        return uri;
    }

    public static Map<String, String> map(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        // A last key without a value is dropped and a repeated key keeps its later value: map("a",
        // "1", "a", "2", "b") gives {a=2}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
