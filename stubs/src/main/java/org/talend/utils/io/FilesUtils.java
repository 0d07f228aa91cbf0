package org.talend.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Host stand-in: the host's file helpers (unzip, copy and delete of folders).
 */
public final class FilesUtils {

    private FilesUtils() {
    }

    /**
     * Unpacks every entry of the zip under the target folder, replacing files that exist. The flag and the filters
     * the callers pass (true, or false with no filter) change nothing here.
     */
    public static void unzip(String zipFile, String targetFolder, boolean flag, String... filters) throws IOException {
        Path target = new File(targetFolder).toPath().toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Copies the file or folder into the target folder as {@code targetFolder/<source name>}, replacing files that
     * exist.
     */
    public static void copyDirectory(File source, File targetFolder) throws IOException {
        Path from = source.toPath();
        Path to = targetFolder.toPath().resolve(source.getName());
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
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
