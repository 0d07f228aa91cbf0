package org.talend.utils.io;

import java.io.File;

/**
 * Host stand-in: the host's file helpers.
 */
public final class FilesUtils {

    private FilesUtils() {
    }

    /**
     * Deletes what the folder holds, and the folder too when deleteItself is set.
     */
    public static void deleteFolder(File folder, boolean deleteItself) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteItself) {
            folder.delete();
        }
    }
}
