// Stand-in for the host platform's AttachmentServiceHelper: a bill's attachment-panel files, kept as
// bos_attachment objects in the ORM store; uploaded temp files move into the file service.
package kd.bos.servicehelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Files;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "entitynum,interid,attachmentpanel,name,url,size,uid,type";

    private AttachmentServiceHelper() {
    }

    /** The panel's files in upload order: maps with url, name, size, uid, type. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panel, boolean withUrlToken) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter(formId, pk, panel).toArray())) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String f : new String[] {"url", "name", "size", "uid", "type"}) {
                map.put(f, a.get(f));
            }
            list.add(map);
        }
        return list;
    }

    /** Adds the files (maps with url, name, ...) to the panel; a temp-file url is stored in the file service. */
    public static void upload(String formId, Object pk, String panel, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> att : attachments) {
            String url = (String) att.get("url");
            File temp = Files.temp(url);
            String name = att.get("name") != null ? att.get("name").toString() : temp != null ? temp.getName() : url;
            if (temp != null) {
                String path = String.join("/", formId, String.valueOf(pk), UUID.randomUUID().toString(), name);
                try (InputStream in = new FileInputStream(temp)) {
                    url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            DynamicObject a = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            a.set("entitynum", formId);
            a.set("interid", String.valueOf(pk));
            a.set("attachmentpanel", panel);
            a.set("name", name);
            a.set("url", url);
            a.set("size", att.get("size"));
            a.set("uid", att.get("uid") != null ? att.get("uid") : UUID.randomUUID().toString());
            a.set("type", att.get("type"));
            saved.add(a);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    public static void remove(String formId, Object pk, Object uid) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("entitynum", "=", formId),
            new QFilter("interid", "=", String.valueOf(pk)), new QFilter("uid", "=", uid)});
    }

    private static QFilter filter(String formId, Object pk, String panel) {
        return new QFilter("entitynum", "=", formId).and(new QFilter("interid", "=", String.valueOf(pk)))
            .and(new QFilter("attachmentpanel", "=", panel));
    }
}
