// Stand-in for the platform's kd.bos.fileservice.FileService: stores files by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's content under its path and gives the path. */
    String upload(FileItem item);

    InputStream getInputStream(String path);
}
