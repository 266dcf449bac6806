/*
 * Validates migrate objects before saving, against the modes that they and their related records
 * support. validate builds a map from object id to the schemes that reference it with one query,
 * then checks each row in turn. The first check compares the row's own init and all flags with
 * those of each object it depends on. The second checks that every scheme holding the object uses
 * only modes the object still supports. Scheme mode codes are A for init and B for all, going by
 * the messages chosen in checkMigrateScheme.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migrateobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateSchemeHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 迁移对象校验
 */
public class MigrateObjectSaveValidator extends AbstractImbdValidator {

    /**
     * Loads the flags and the dependency collection read below, including the name of each
     * dependent object, which the messages quote.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("issupportinit");
        strings.add("issupportall");
        strings.add("easobjectrelys");
        strings.add("initintegrattype");
        strings.add("allintegrattype");
        strings.add("initschemename");
        strings.add("allschemename");
        strings.add(String.join(".", "easobjectrelys", "name"));
        return strings;
    }

    @Override
    public void validate() {
        // Built once for all rows, so schemes are queried with a single call rather than once per
        // row.
        Map<Object, List<DynamicObject>> map = buildSchemeNameMap();
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // 依赖迁移对象
            checkRelyMigrateObj(rowDataEntity);
            // 迁移方案
            checkMigrateScheme(map, rowDataEntity);
        }

    }

    /**
     * 检查依赖迁移对象是否支持当前迁移对象，自身是否支持迁移对象
     **/
    private void checkRelyMigrateObj(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        boolean curInit = bill.getBoolean("issupportinit");
        boolean curAll = bill.getBoolean("issupportall");
        DynamicObjectCollection relyObjs = bill.getDynamicObjectCollection("easobjectrelys");
        // 自身是否支持迁移，依赖迁移对象是否支持迁移
        for (DynamicObject relyObj : relyObjs) {
            // Dependency lines with no object chosen are skipped.
            DynamicObject rely = relyObj.getDynamicObject("fbasedataid");
            if (rely == null) {
                continue;
            }
            String name = rely.getString("name");
            boolean init = rely.getBoolean("issupportinit");
            boolean all = rely.getBoolean("issupportall");
            // 如果依赖的对象都不支持初始化和全量，则不允许选择依赖
            if (!init && !all) {
                String msg = String.format(ResManager.loadKDString("依赖迁移对象“%s”不支持迁移，请重新选择。",
                        "MigrateObjectSaveValidator_0", "imsc-dmw-platform"), name);
                // The loop does not stop after adding a message, so one dependency can add several
                // messages and every dependency is checked.
                this.addMessage(rowDataEntity, msg);
            }
            // 当前迁移对象既不支持初始化也不支持全量，无需继续校验
            if (!curInit && !curAll) {
                continue;
            }
            // 当前对象支持的迁移方式，依赖对象也必须支持
            if (curInit && !init) {
                String msg = String.format(ResManager.loadKDString("依赖迁移对象“%s”支持初始化迁移，但当前对象不支持，请重新选择。",
                        "MigrateObjectSaveValidator_1", "imsc-dmw-platform"), name);
                this.addMessage(rowDataEntity, msg);
            }
            if (curAll && !all) {
                String msg = String.format(ResManager.loadKDString("依赖迁移对象“%s”支持全量迁移，但当前对象不支持，请重新选择。",
                        "MigrateObjectSaveValidator_2", "imsc-dmw-platform"), name);
                this.addMessage(rowDataEntity, msg);
            }
        }
    }


    /**
     * Schemes come from the map built by buildSchemeNameMap. An object with no scheme, including
     * an unsaved one whose id was left out of the query, is not checked.
     */
    private void checkMigrateScheme(Map<Object, List<DynamicObject>> map, ExtendedDataEntity rowDataEntity) {
        List<DynamicObject> schemes = map.get(rowDataEntity.getBillPkId());
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        // 引用该迁移对象的方案中的迁移模式，当前迁移对象必须支持
        boolean init = rowDataEntity.getDataEntity().getBoolean("issupportinit");
        boolean all = rowDataEntity.getDataEntity().getBoolean("issupportall");
        // 判断方案中的迁移模式：只有全量迁移、只有初始化迁移、同时包含两者
        for (DynamicObject scheme : schemes) {
            String schemeName = scheme.getString("name");
            String migrateModel = scheme.getString("migrationmodel");
            Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(migrateModel);
            // 方案包含初始化迁移(A)而对象不支持初始化，或方案包含全量迁移(B)而对象不支持全量
            boolean result = (!init && mulcomboSet.contains("A")) || (!all && mulcomboSet.contains("B"));
            // With both modes present, the combined message is used even when only one flag is
            // missing. The loop then goes on to the next scheme.
            if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
                // 方案同时包含两种模式时，迁移对象必须两者都支持
                if (init && all) {
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("迁移对象已包含在初始化迁移和全量迁移方案[%1$s]中，请勾选初始化迁移信息和全量迁移信息。",
                        "MigrateObjectSaveValidator_3", "imsc-dmw-platform"), schemeName);
                this.addMessage(rowDataEntity, msg);
            } else if (result) {
                String initName = ResManager.loadKDString("初始化迁移",
                        "MigrateObjectSaveValidator_4", "imsc-dmw-platform");
                String allName = ResManager.loadKDString("全量迁移",
                        "MigrateObjectSaveValidator_5", "imsc-dmw-platform");
                // A single-mode scheme reaches here, so its one code picks the name. {A} gives the
                // init label and {B} gives the all label.
                String modelName = mulcomboSet.contains("A") ? initName : allName;

                String msg = String.format(ResManager.loadKDString("迁移对象已包含在“%1$s”方案[%2$s]中，不允许取消支持%3$s。",
                        "MigrateObjectSaveValidator_6", "imsc-dmw-platform"), modelName, schemeName, modelName);
                this.addMessage(rowDataEntity, msg);
                // Only the first single-mode scheme that fails is reported. Later schemes for this
                // row are not examined.
                return;
            }
        }
    }

    /**
     * Groups the scheme query results by referenced object id. Keys are Long values from getLong,
     * matching the Long pk ids cast below.
     */
    private Map<Object, List<DynamicObject>> buildSchemeNameMap() {
        List<Object> list = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // A zero id is left out of the query.
            if ((Long) rowDataEntity.getBillPkId() != 0) {
                list.add(rowDataEntity.getBillPkId());
            }
        }
        // The scheme form is derived from the first row's entity type, so every row is assumed to
        // share that type.
        String formId = getDataEntities()[0].getDataEntity().getDynamicObjectType().getName();
        String schemeFormId = MigrateSchemeHelper.getSchemeFormIdByMigrateObject(formId);
        // 保存后才去校验迁移方案
        QFilter qFilter = new QFilter("treeentryentity.migrateobject", "in", list);
        // The query returns one result per matching tree entry line, so a scheme that references
        // several of these objects is listed under each of them.
        DynamicObjectCollection dmwSchemeEas = QueryServiceHelper.query(schemeFormId,
                "id,name,treeentryentity.migrateobject migrateobject,migrationmodel", qFilter.toArray());
        Map<Object, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dmwSchemeEas) {
            Object migObject = dynamicObject.getLong("migrateobject");
            map.putIfAbsent(migObject, new ArrayList<>(4));
            List<DynamicObject> scheme = map.get(migObject);
            scheme.add(dynamicObject);
        }
        return map;
    }
}
