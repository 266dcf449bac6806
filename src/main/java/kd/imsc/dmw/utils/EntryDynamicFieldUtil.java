/*
 * Builds an entry grid at runtime from field descriptors, each a map read for fieldKey,
 * fieldCaption and optionally groupFieldKey and groupFieldName. createDynamicEntryAp lays out the
 * columns, registDynamicProps adds matching text properties to the entry type, and buildFieldEdit
 * supplies a TextEdit when the form asks for one of those controls. The same fieldKey serves as
 * layout id, layout key, field key and property name, so the three methods must be given the same
 * descriptors for these to line up.
 */
package kd.imsc.dmw.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

/**
 * 分录字段动态配置类，基于迁移指南的元数据。
 */
public class EntryDynamicFieldUtil {

    private static Log logger = LogFactory.getLog(EntryDynamicFieldUtil.class);

    /**
     * 基于迁移指南创建动态EntryAp
     *
     * @param fields
     * @return
     */
    public static EntryAp createDynamicEntryAp(List<Map<String, Object>> fields) {
        // The layout comes from the runtime form metadata of dmw_migrateuserguide_eas, with its
        // entity metadata bound to it.
        String entityId = MetadataDao.getIdByNumber("dmw_migrateuserguide_eas", MetaCategory.Entity);
        EntryAp entryAp = new EntryAp();
        FormMetadata formmeta = (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);
        // If no control has the key "entryentity", the fresh EntryAp created above is used
        // instead.
        for (ControlAp ap : formmeta.getItems()) {
            if (org.apache.commons.lang3.StringUtils.equals(ap.getKey(), "entryentity")) {
                entryAp = (EntryAp)ap;
                break;
            }
        }

        // LinkedHashMap keeps groups in the order their keys first appear, which becomes their
        // column order.
        Map<String, EntryFieldGroupAp> groupApMap = new LinkedHashMap<>(16);
        for (Map<String, Object> field : fields) {
            String groupFieldKey = (String)field.get("groupFieldKey");
            String groupFieldName = (String)field.get("groupFieldName");
            EntryFieldGroupAp entryFieldGroupAp = groupApMap.get(groupFieldKey);
            // A null or empty groupFieldKey puts the field directly under the entry; a group is
            // created once per key, named from the first descriptor that carries that key.
            if (entryFieldGroupAp == null && org.apache.commons.lang3.StringUtils.isNotEmpty(groupFieldKey)) {
                entryFieldGroupAp = createGroupField(groupFieldKey, groupFieldName);
                groupApMap.put(groupFieldKey, entryFieldGroupAp);
            }
            EntryFieldAp fieldAp = new EntryFieldAp();
            // Locks the column in the new, edit, submit and audit states.
            fieldAp.setLock("new,edit,submit,audit");
            fieldAp.setId((String)field.get("fieldKey"));
            fieldAp.setKey((String)field.get("fieldKey"));
            fieldAp.setName(new LocaleString((String)field.get("fieldCaption")));
            fieldAp.setFireUpdEvt(true);
            fieldAp.setParentId(entryAp.getId());
            TextField textField = new TextField();
            textField.setId((String)field.get("fieldKey"));
            textField.setKey((String)field.get("fieldKey"));
            fieldAp.setField(textField);
            fieldAp.createControl();
            if (entryFieldGroupAp == null) {
                entryAp.getItems().add(fieldAp);
            } else {
                entryFieldGroupAp.getItems().add(fieldAp);
            }
        }
        // Groups are appended after all ungrouped fields, so grouped columns always come after
        // ungrouped ones.
        for (Map.Entry<String, EntryFieldGroupAp> map : groupApMap.entrySet()) {
            if (map.getValue() != null) {
                entryAp.getItems().add(map.getValue());
            }
        }
        return entryAp;
    }

    /**
     * 注册动态的文本属性
     *
     * @param entryType
     * @param fields
     */
    public static void registDynamicProps(EntryType entryType, List<Map<String, Object>> fields) {
        for (Map<String, Object> field : fields) {
            TextProp textProp = new TextProp();
            textProp.setName((String)field.get("fieldKey"));
            textProp.setDisplayName(new LocaleString((String)field.get("fieldCaption")));
            // Marked to be ignored by the database, so these values are not stored; the alias is
            // set to empty.
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            entryType.registerSimpleProperty(textProp);
        }
    }

    private static EntryFieldGroupAp createGroupField(String key, String value) {
        EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
        supplierFieldGroupAp.setId(key);
        supplierFieldGroupAp.setKey(key);
        supplierFieldGroupAp.setName(new LocaleString(value));
        return supplierFieldGroupAp;
    }

    /**
     * 构建分录字段控件
     *
     * @param entryKey
     * @param field    一个字段的基本描述信息
     * @param e
     * @param formView 表单视图
     */
    public static void buildFieldEdit(String entryKey, Map<String, Object> field, OnGetControlArgs e,
                                      IFormView formView) {
        String fieldName = (String)field.get("fieldKey");
        // Reacts only to the event for this descriptor's own field; any other key returns at once.
        if (!e.getKey().equals(fieldName)) {
            return;
        }
        Map<String, IDataEntityProperty> allFields =
            formView.getModel().getDataEntityType().getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);
        // A control is set only when the field exists on the model and has a non-empty alias;
        // otherwise the event is left unchanged.
        if (property != null && !org.apache.commons.lang3.StringUtils.isEmpty(property.getAlias())) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setEntryKey(entryKey);
            textEdit.setView(formView);
            e.setControl(textEdit);
            return;
        }
    }
}
