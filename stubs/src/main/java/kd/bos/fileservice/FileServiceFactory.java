// Stand-in for the host platform's FileServiceFactory: the attachment file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
