package org.talend.commons.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in: the host's file helpers (org.talend.commons).
 */
public final class FilesUtils {

    private FilesUtils() {
    }

    /**
     * Writes the stream into the file and closes the stream.
     */
    public static void copyFile(InputStream source, File target) throws IOException {
        try (InputStream in = source) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
