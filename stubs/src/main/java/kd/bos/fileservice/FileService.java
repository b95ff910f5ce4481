/** Stand-in of the platform class kd.bos.fileservice.FileService: stores uploaded files in a local folder (see FileServiceFactory). */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    FileService(String kind) {
    }

    /**
     * Stores the item's stream under the storage folder at the item's path (the file name when the path is blank)
     * and returns the stored path. When that file exists and the item asks for a new file, a free name
     * "name(1).ext", "name(2).ext", ... is taken; otherwise the file is overwritten.
     */
    public String upload(FileItem item) {
        String path = item.getPath();
        if (path == null || path.trim().isEmpty()) {
            path = "/" + item.getFileName();
        }
        path = path.replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.contains("..")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        Path target = FileServiceFactory.resolve(path);
        if (Files.exists(target) && item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.');
            int slash = path.lastIndexOf('/');
            String base = dot > slash ? path.substring(0, dot) : path;
            String ext = dot > slash ? path.substring(dot) : "";
            int n = 1;
            do {
                path = base + "(" + n++ + ")" + ext;
                target = FileServiceFactory.resolve(path);
            } while (Files.exists(target));
        }
        try {
            Files.createDirectories(target.getParent());
            InputStream in = item.getInputStream();
            if (in == null) {
                Files.write(target, new byte[0]);
            } else {
                try (InputStream stream = in) {
                    Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FileServiceFactory.recordUpload(path);
        return path;
    }
}
