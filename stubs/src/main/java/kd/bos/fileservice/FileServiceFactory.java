/**
 * Stand-in of the platform class kd.bos.fileservice.FileServiceFactory: file services over a local storage folder
 * (java.io.tmpdir/kd-fileservice unless the system property "kd.fileservice.root" names one).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FileServiceFactory {

    private static final List<String> UPLOADED = new ArrayList<>();

    public static FileService getImageFileService() {
        return new FileService("image");
    }

    /** The local folder the files are stored in. */
    public static synchronized Path getRootFolder() {
        String root = System.getProperty("kd.fileservice.root");
        if (root == null || root.trim().isEmpty()) {
            root = Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString();
        }
        return Paths.get(root).toAbsolutePath();
    }

    /** Stub-only: the stored paths uploaded since the last reset, in order. */
    public static synchronized List<String> getUploadedPaths() {
        return new ArrayList<>(UPLOADED);
    }

    /** Stub-only: the bytes stored at a path returned by upload. */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stub-only: deletes the files uploaded since the last reset and forgets them. */
    public static synchronized void reset() {
        for (String path : UPLOADED) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                // a file that cannot be deleted stays behind in the temporary folder
            }
        }
        UPLOADED.clear();
    }

    static Path resolve(String path) {
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return getRootFolder().resolve(relative).normalize();
    }

    static synchronized void recordUpload(String path) {
        UPLOADED.add(path);
    }
}
