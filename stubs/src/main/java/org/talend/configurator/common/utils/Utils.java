package org.talend.configurator.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.talend.commons.model.TalendObject;

/**
 * Host stand-in: the host's licence store and the install's locations. The licence stand-in always refuses: there is
 * no licence object, and no licence text is accepted. The locations are the running install's own: the product root
 * is the install folder, the configuration folder holds config.ini.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return null: no licence is found
     */
    public static TalendObject getTalendObject() {
        return null;
    }

    public static void storeLicenseAndUpdateConfig(String licenseText) throws Exception {
        throw new Exception("The licence can't be verified");
    }

    /**
     * @return where the licence file lies: {@code license} in the product root, whether or not it exists
     */
    public static File getObjectFile() {
        return new File(getProductRootFolder(), "license");
    }

    public static File getProductRootFolder() {
        return new File(Platform.getInstallLocation().getURL().getFile());
    }

    public static File getConfigurationFolder() {
        return new File(Platform.getConfigurationLocation().getURL().getFile());
    }

    public static File getConfigFile() {
        return new File(getConfigurationFolder(), "config.ini");
    }

    /**
     * @return the settings of config.ini, read as Equinox reads them
     */
    public static Properties getConfigSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(getConfigFile().toPath())) {
            settings.load(in);
        }
        return settings;
    }
}
