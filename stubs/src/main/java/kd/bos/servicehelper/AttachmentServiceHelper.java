// Stand-in for the host platform's AttachmentServiceHelper: attachments of an object's attachment panel are
// stored bos_attachment objects (formid, interid, panel, name, path, size, type, uid, createtime); their
// files are in the stand-in's local file store (a temp-cache URL given on upload is moved there).
// An attachment map has uid, name, relativeUrl (the file's path), url (attachment/download.do?path=...),
// size, type and createdate.
package kd.bos.servicehelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.LocalFiles;
import standin.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private static QFilter of(String formId, Object pk, String panelKey) {
        return new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pk)).and("panel", "=", panelKey);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : BusinessDataServiceHelper.load(ENTITY, "id", of(formId, pk, panelKey).toArray(), "createtime")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", a.getString("uid"));
            map.put("name", a.getString("name"));
            map.put("relativeUrl", a.getString("path"));
            map.put("url", "attachment/download.do?path=" + a.getString("path"));
            map.put("size", a.get("size"));
            map.put("type", a.getString("type"));
            map.put("createdate", a.get("createtime"));
            list.add(map);
        }
        return list;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey, boolean tempAccess) {
        return getAttachments(formId, pk, panelKey);
    }

    /** The attachments of each object, by its id as text (objects without attachments are left out). */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pks, String panelKey,
            boolean tempAccess) {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            List<Map<String, Object>> list = getAttachments(formId, pk, panelKey);
            if (!list.isEmpty()) {
                map.put(String.valueOf(pk), list);
            }
        }
        return map;
    }

    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            String uid = att.get("uid") == null ? UUID.randomUUID().toString() : att.get("uid").toString();
            String name = String.valueOf(att.get("name"));
            String path = String.valueOf(att.get("url"));
            File temp = LocalFiles.temp(path);
            if (temp != null) {
                try (InputStream in = new FileInputStream(temp)) {
                    path = FileServiceFactory.getAttachmentFileService()
                            .upload(new FileItem(name, String.join("/", formId, String.valueOf(pk), uid, name), in));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            DynamicObject a = Store.newObject(ENTITY);
            a.set("formid", formId);
            a.set("interid", String.valueOf(pk));
            a.set("panel", panelKey);
            a.set("name", name);
            a.set("path", path);
            a.set("size", att.get("size"));
            a.set("type", att.get("type"));
            a.set("uid", uid);
            a.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {a});
        }
    }

    public static void remove(String formId, Object pk, Object uid) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pk)).and("uid", "=", uid);
        for (DynamicObject a : BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())) {
            Store.delete(ENTITY, a.getPkValue());
        }
    }
}
