// Stand-in for the platform's kd.bos.fileservice.FileServiceFactory: files in the stand-in's folder.
package kd.bos.fileservice;

import java.io.InputStream;

import standin.FileStore;

public final class FileServiceFactory {

    private static final FileService SERVICE = new FileService() {
        @Override
        public String upload(FileItem item) {
            return FileStore.write(item.getPath(), item.getInStream());
        }

        @Override
        public InputStream getInputStream(String path) {
            return FileStore.read(path);
        }
    };

    private FileServiceFactory() {
    }

    public static FileService getImageFileService() {
        return SERVICE;
    }

    /**
     * This returns the same object as the image service, so attachments and images share one store
     * here, unlike the platform, where they are separate services.
     */
    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
