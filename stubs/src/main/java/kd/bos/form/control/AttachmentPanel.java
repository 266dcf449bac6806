// Stand-in for the host platform's AttachmentPanel: a file panel; `upload <control> <file>` puts the file in
// the temp file cache and fires its upload listeners. Its data: the stored attachments of the form's object
// on this panel, then the files uploaded since the form opened.
package kd.bos.form.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> uploaded = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** The user uploads a local file; returns its temp file URL. */
    public String upload(File file) {
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 5000);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        Map<String, Object> att = new LinkedHashMap<>();
        att.put("uid", UUID.randomUUID().toString());
        att.put("name", file.getName());
        att.put("url", url);
        att.put("size", file.length());
        att.put("type", file.getName().substring(file.getName().lastIndexOf('.') + 1));
        uploaded.add(att);
        return url;
    }

    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = new ArrayList<>();
        Object pk = getModel() == null ? null : getModel().getDataEntity().getPkValue();
        if (pk != null) {
            data.addAll(AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key));
        }
        data.addAll(uploaded);
        return data;
    }
}
