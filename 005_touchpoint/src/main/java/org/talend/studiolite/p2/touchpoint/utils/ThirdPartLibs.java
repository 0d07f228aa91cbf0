package org.talend.studiolite.p2.touchpoint.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The third-party string helpers this bundle uses, kept in one place.
 */
public class ThirdPartLibs {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * Removes every occurrence of toRemove from text.
     */
    public static String remove(String text, String toRemove) {
        return StringUtils.remove(text, toRemove);
    }
}
