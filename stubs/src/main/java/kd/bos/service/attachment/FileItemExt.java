/** Stand-in of the platform class kd.bos.service.attachment.FileItemExt: a FileItem that also carries its FileSource. */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {

    private FileSource source;

    public FileItemExt(String fileName, String path, InputStream in) {
        super(fileName, path, in);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }
}
