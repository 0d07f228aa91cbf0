package org.talend.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;
import org.talend.configurator.common.utils.Utils;

/**
 * Host stand-in: the host's versions: its product version (the install's .eclipseproduct) and how other versions
 * compare with it, the Eclipse release it runs on, and the short display form of a patch name.
 */
public final class VersionUtils {

    /** The Eclipse release of the runtime (2024-06). */
    private static final String TARGET_PLATFORM_VERSION = "4.32.0";

    private static final Pattern PATCH_VERSION = Pattern.compile("R\\d{4}-\\d{2}(?:-?v\\d+)?");

    private static final Pattern PRODUCT_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    private VersionUtils() {
    }

    public static String getTargetPlatformVersion() {
        return TARGET_PLATFORM_VERSION;
    }

    /**
     * @return the version of the install's product, such as 8.0.1
     */
    public static String getInternalVersion() {
        Properties product = new Properties();
        File file = new File(Utils.getProductRootFolder(), ".eclipseproduct");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            product.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
        return product.getProperty("version");
    }

    /**
     * @return the major.minor.micro part of a product version that may carry a branding and a build, such as 8.0.1 of
     *         Studio-8.0.1.20240520_1200, else the version as given
     */
    public static String getProductVersionWithoutBranding(String productVersion) {
        Matcher m = PRODUCT_VERSION.matcher(productVersion);
        return m.find() ? m.group() : productVersion;
    }

    /**
     * @return true when the product is newer than the given version
     */
    public static boolean productVersionIsNewer(String version) {
        return new Version(getInternalVersion()).compareTo(new Version(getProductVersionWithoutBranding(version))) > 0;
    }

    /**
     * @return the release part of a patch name, such as R2024-05 of Patch_20240520_R2024-05_v1-8.0.1, else the name
     */
    public static String getDisplayPatchVersion(String patchName) {
        if (patchName == null) {
            return null;
        }
        Matcher m = PATCH_VERSION.matcher(patchName);
        return m.find() ? m.group() : patchName;
    }
}
