package host.launcher;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Host stand-in: the host studio's launcher, which is not available here. It lays out an install folder the way an
 * Eclipse product is laid out (plugins/, configuration/config.ini, the simpleconfigurator's bundles.info,
 * .eclipseproduct, the launcher .ini and a p2 data area holding the default profile "profile"), then starts Equinox in
 * it through EclipseStarter with the Eclipse arguments it is given, and exits with the application's exit code.
 * <p>
 * Usage: {@code java -jar host-launcher.jar [--install <dir>] [--bundle <jar>]... [eclipse arguments]}. The install
 * folder defaults to {@code install} beside the launcher jar; the runtime jars and the project's bundles come from
 * {@code plugins} beside it. An existing install folder is kept, so what the plug-ins rewrote in it stays; only the
 * jars are refreshed.
 */
public final class HostLauncher {

    /** The launcher's name; its configuration is {@code studio.ini} in the install folder. */
    public static final String LAUNCHER_NAME = "studio";

    public static final String PRODUCT_VERSION = "8.0.1";

    private static final String SIMPLECONFIGURATOR = "org.eclipse.equinox.simpleconfigurator";

    /** Bundles started as an Eclipse product starts them: bundle id and start level. */
    private static final Map<String, Integer> STARTED = Map.of(SIMPLECONFIGURATOR, 1, "org.apache.felix.scr", 2,
            "org.eclipse.equinox.common", 2, "org.eclipse.equinox.event", 2, "org.eclipse.core.runtime", 4);

    private HostLauncher() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(launch(args));
    }

    public static int launch(String[] args) throws Exception {
        File home = new File(HostLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile();
        File install = new File(home, "install");
        List<File> jars = new ArrayList<>();
        List<String> eclipseArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--install".equals(args[i]) && i + 1 < args.length) {
                install = new File(args[++i]);
            } else if ("--bundle".equals(args[i]) && i + 1 < args.length) {
                jars.add(new File(args[++i]));
            } else {
                eclipseArgs.add(args[i]);
            }
        }
        File[] runtime = new File(home, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (runtime == null) {
            throw new IOException("No plugins folder beside " + home);
        }
        jars.addAll(0, List.of(runtime));
        install = install.getAbsoluteFile();
        File framework = layout(install, jars);

        Map<String, String> props = new HashMap<>();
        props.put("osgi.install.area", install.toURI().toString());
        props.put("osgi.configuration.area", new File(install, "configuration").toURI().toString());
        props.put("osgi.instance.area", new File(install, "workspace").toURI().toString());
        props.put("osgi.framework", framework.toURI().toString());
        props.put("osgi.syspath", framework.getParent());
        // A fresh framework state and registry each start, so changed bundles are read again.
        props.put("osgi.clean", "true");
        props.put("eclipse.noRegistryCache", "true");
        // What the native launcher hands to the platform: the launcher and the vm.
        File java = new File(System.getProperty("java.home"), "bin/java");
        String commands = "-launcher\n" + new File(install, LAUNCHER_NAME) + "\n-name\nStudio\n-vm\n" + java + "\n"
                + String.join("\n", eclipseArgs) + "\n";
        System.setProperty("eclipse.commands", commands);
        System.setProperty("eclipse.vm", java.getPath());
        EclipseStarter.setInitialProperties(props);
        Object result = EclipseStarter.run(eclipseArgs.toArray(new String[0]), null);
        return result instanceof Integer ? (Integer) result : 0;
    }

    /**
     * Creates the install folder when it does not exist yet, and copies the jars into its plugins folder.
     *
     * @return the framework jar in the install's plugins folder
     */
    static File layout(File install, List<File> jars) throws IOException, URISyntaxException {
        File plugins = new File(install, "plugins");
        File configuration = new File(install, "configuration");
        File bundlesInfo = new File(configuration, SIMPLECONFIGURATOR + "/bundles.info");
        boolean create = !bundlesInfo.exists();
        plugins.mkdirs();
        bundlesInfo.getParentFile().mkdirs();
        StringBuilder info = new StringBuilder("#encoding=UTF-8\n#version=1\n");
        File framework = null;
        String configurator = null;
        for (File jar : jars) {
            String[] id = bundleId(jar);
            if (id == null) {
                continue;
            }
            String name = id[0] + "_" + id[1] + ".jar";
            File target = new File(plugins, name);
            if (!target.exists() || target.length() != jar.length() || target.lastModified() != jar.lastModified()) {
                Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
            if ("org.eclipse.osgi".equals(id[0])) {
                framework = target;
                info.append(id[0]).append(',').append(id[1]).append(",plugins/").append(name).append(",-1,true\n");
                continue;
            }
            if (SIMPLECONFIGURATOR.equals(id[0])) {
                configurator = name;
            }
            Integer level = STARTED.get(id[0]);
            info.append(id[0]).append(',').append(id[1]).append(",plugins/").append(name).append(',')
                    .append(level == null ? 4 : level).append(',').append(level != null).append('\n');
        }
        if (framework == null || configurator == null) {
            throw new IOException("The framework or the simpleconfigurator is missing from the plugins");
        }
        if (!create) {
            return framework;
        }
        write(bundlesInfo, info.toString());
        write(new File(configuration, "config.ini"), "osgi.bundles=reference\\:file\\:" + configurator + "@1\\:start\n"
                + "osgi.bundles.defaultStartLevel=4\n"
                + "org.eclipse.equinox.simpleconfigurator.configUrl=file\\:" + SIMPLECONFIGURATOR + "/bundles.info\n"
                + "eclipse.p2.data.area=@config.dir/../p2\n"
                + "eclipse.p2.profile=profile\n"
                + "eclipse.product=host.stubs.product\n"
                + "eclipse.application=host.stubs.studio\n");
        write(new File(install, ".eclipseproduct"), "name=Studio\nid=host.stubs.product\nversion=" + PRODUCT_VERSION + "\n");
        write(new File(install, LAUNCHER_NAME + ".ini"), "-startup\nplugins/" + configurator + "\n-vmargs\n-Xms256m\n-Xmx2g\n");
        // The bundle pool of the profile: an empty simple artifact repository in the install folder.
        write(new File(install, "artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
                + "<repository name='Bundle pool' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
                + "  <mappings size='2'>\n"
                + "    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/>\n"
                + "    <rule filter='(&amp; (classifier=org.eclipse.update.feature))' output='${repoUrl}/features/${id}_${version}.jar'/>\n"
                + "  </mappings>\n  <artifacts size='0'/>\n</repository>\n");
        writeProfile(new File(install, "p2"), install);
        return framework;
    }

    /** The default profile "profile", empty, in p2's profile registry format, as a product's build leaves it. */
    private static void writeProfile(File p2, File install) throws IOException {
        long now = System.currentTimeMillis();
        File dir = new File(p2, "org.eclipse.equinox.p2.engine/profileRegistry/profile.profile");
        if (dir.exists()) {
            return;
        }
        dir.mkdirs();
        String os = System.getProperty("os.arch").contains("aarch64") ? "aarch64" : "x86_64";
        String[][] props = { { "org.eclipse.equinox.p2.installFolder", install.getPath() },
                { "org.eclipse.equinox.p2.cache", install.getPath() },
                { "org.eclipse.equinox.p2.configurationFolder", new File(install, "configuration").getPath() },
                { "org.eclipse.equinox.p2.launcherConfiguration", new File(install, LAUNCHER_NAME + ".ini").getPath() },
                { "eclipse.touchpoint.launcherName", LAUNCHER_NAME },
                { "org.eclipse.equinox.p2.roaming", "false" },
                { "org.eclipse.equinox.p2.environments", "osgi.os=linux,osgi.ws=gtk,osgi.arch=" + os } };
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<?profile version='1.0.0'?>\n");
        xml.append("<profile id='profile' timestamp='").append(now).append("'>\n  <properties size='")
                .append(props.length).append("'>\n");
        for (String[] p : props) {
            xml.append("    <property name='").append(p[0]).append("' value='")
                    .append(p[1].replace("&", "&amp;").replace("'", "&apos;")).append("'/>\n");
        }
        xml.append("  </properties>\n</profile>\n");
        write(new File(dir, now + ".profile"), xml.toString());
    }

    private static String[] bundleId(File jar) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            Attributes main = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes();
            String bsn = main == null ? null : main.getValue("Bundle-SymbolicName");
            if (bsn == null) {
                return null;
            }
            String version = main.getValue("Bundle-Version");
            return new String[] { bsn.split(";")[0].trim(), version == null ? "0.0.0" : version.trim() };
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }
}
