// Stand-in for the host platform's AttachmentPanel: a file panel; `upload <control> <file>` fires its upload
// listeners. Its files are the stored attachments of the form's object (AttachmentServiceHelper) and those
// uploaded since, which a save of the object stores (saveAttachments).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import standin.LocalFiles;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private List<Map<String, Object>> data;

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (data == null) {
            Object pk = pk();
            data = pk == null ? new ArrayList<>() : AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key);
        }
        return data;
    }

    public void upload(List<Map<String, Object>> attachments) {
        getAttachmentData().addAll(attachments);
    }

    /** Removes a file; a stored one is removed from the object's attachments. */
    public void remove(Map<String, Object> attachment) {
        getAttachmentData().remove(attachment);
        if (pk() != null && LocalFiles.temp((String) attachment.get("url")) == null) {
            AttachmentServiceHelper.remove(view.getEntityId(), pk(), attachment.get("uid"));
        }
    }

    /** After the form's object is saved: stores the files uploaded since (temp files). */
    public void saveAttachments() {
        Object pk = pk();
        if (data == null || pk == null) {
            return;
        }
        for (Map<String, Object> att : data) {
            if (LocalFiles.temp((String) att.get("url")) != null) {
                AttachmentServiceHelper.upload(view.getEntityId(), pk, key, Collections.singletonList(att));
            }
        }
        data = null;
    }

    private Object pk() {
        Object pk = view == null || view.getModel() == null ? null : view.getModel().getDataEntity().getPkValue();
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) ? null : pk;
    }
}
