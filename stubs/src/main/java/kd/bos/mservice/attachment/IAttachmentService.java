// Stand-in for the host platform's IAttachmentService: whether attachment downloads check permissions.
package kd.bos.mservice.attachment;

public interface IAttachmentService {
    boolean checkFilePermission();
}
