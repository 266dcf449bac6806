/*
 * Validates the tree entry of a migration scheme. For each bill it sorts the treeentryentity rows
 * by sortnumexec and renumbers seq. It then reports an error when a row has no execution number,
 * and otherwise a warning listing dependencies ordered after the objects that need them.
 * getErrorSequenceMap does the dependency check from three lookups built over the same rows:
 * getObjIdSequenceMap maps object id to execution number, getObjIdNameMap maps id to name, and
 * getRelyObjIdMap maps id to the ids in the object's easobjectrelys. Each lookup reads
 * migrateobject on every row without a null check, so every row is expected to have one.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Description
 * 基础资料迁移方案子单据体的校验器
 */
public class DmwSchemeSubValidator extends AbstractImbdValidator {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String F_BASE_DATA_ID = "fbasedataid";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("treeentryentity");
        // The treeentryentity prefix makes the entry fields load rather than header fields.
        fields.add("treeentryentity.migrateobject");
        fields.add("treeentryentity.sortnumdefault");
        fields.add("treeentryentity.sortnumexec");
        fields.add("treeentryentity.seq");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 按执行序列号 排序序号 排序，重新根据排序的顺序填充序号号
            sortByExecNum(rowDataEntity);
            // 校验是否存在依赖的执行顺序
            vertifyErrorSequence(rowDataEntity);
        }
    }

    /**
     * 根据顺序序号 排序，重新根据排序的顺序填充序号号
     */
    private void sortByExecNum(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        // The sort is stable, so equal execution numbers keep their earlier relative order. For
        // example, 5,2,5 becomes 2,5,5.
        List<DynamicObject> entryList = entryEntity.stream()
                .sorted(Comparator.comparing(n -> n.getInt("sortnumexec")))
                .collect(Collectors.toList());
        // Clearing and re-adding puts the same row objects back in sorted order, which the seq
        // loop below then numbers.
        entryEntity.clear();
        entryEntity.addAll(entryList);

        for (int i = 0; i < entryEntity.size(); i++) {
            // seq is written from 0 in the new order.
            entryEntity.get(i).set("seq", i);
        }
    }

    /**
     * 校验是否存在依赖的执行顺序
     */
    private void vertifyErrorSequence(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject item : entryEntity) {
            // 校验数据完整性：执行序列号不能为空
            int sortNumExec = item.getInt("sortnumexec");
            // 0 counts as no value. Returning at the first such row means one error per bill and
            // no dependency check.
            if (sortNumExec == 0) {
                String msg = ResManager.loadKDString("执行顺序号为空，请赋值", "DmwSchemeSubValidator_0", "imsc-dmw-platform");
                this.addErrorMessage(dataEntity, msg);
                return;
            }
        }
        // 迁移方案迁移对象执行顺序错误，存在依赖执行在后的情况【执行先后存在依赖的迁移对象】,还没有保存到数据库,就先使用当前dataEntity对象
        Map<String, List<String>> errorSequenceMap = getErrorSequenceMap(entryEntity);
        if (!errorSequenceMap.isEmpty()) {
            String title = ResManager.loadKDString("请注意！依赖迁移对象执行顺序在后，可能导致迁移失败", "DmwSchemeSubValidator_1", "imsc-dmw-platform");
            StringBuilder detail = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                String migObjName = entry.getKey();
                List<String> relyObjNameList = entry.getValue();
                for (String relyObjName : relyObjNameList) {
                    String tempMsg = String.format(ResManager
                            .loadKDString("迁移对象【%1$s】的依赖迁移对象【%2$s】执行迁移排序在后", "DmwSchemeSubValidator_2", "imsc-dmw-platform"),
                            migObjName, relyObjName);
                    detail.append(tempMsg).append('\n');
                }
            }
            // Dependency problems produce a warning rather than an error, with one detail line for
            // each object and late dependency.
            this.addMessage(dataEntity, title, detail.toString(), ErrorLevel.Warning);
        }

    }

    /**
     * @Description: 获取执行顺序有所错误的迁移对象Map<迁移对象名称, 依赖的迁移对象名称List>
     */
    public Map<String, List<String>> getErrorSequenceMap(DynamicObjectCollection entryentity) {
        // All three maps are keyed by object id. If two rows hold the same object, the later row's
        // execution number and name win.
        Map<String, Integer> idSortnumMap = getObjIdSequenceMap(entryentity);
        Map<String, String> objIdNameMap = getObjIdNameMap(entryentity);
        Map<String, List<String>> relyObjIdMap = getRelyObjIdMap(entryentity);

        Map<String, List<String>> errorSequenceMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // item.migrateobject
            DynamicObject migObj =  item.getDynamicObject("migrateobject");
            String migObjId = migObj.getString(ID);
            // 依赖的迁移对象id列表
            List<String> relyObjIdList = relyObjIdMap.get(migObjId);
            // Only objects with a non-empty easobjectrelys collection have an entry here; all
            // other objects are skipped.
            if (relyObjIdList != null) {
                Integer migObjNum = idSortnumMap.get(migObjId);
                String migObjName = objIdNameMap.get(migObjId);
                // 存在错误执行顺序的依赖迁移对象
                List<String> relyObjNameList = new ArrayList<>(8);

                for (String relyId : relyObjIdList) {
                    String relyName = objIdNameMap.get(relyId);
                    // relyNum is null when the dependency is not in this scheme. It is unboxed
                    // only inside the containsKey check, so such dependencies are ignored rather
                    // than causing a failure.
                    Integer relyNum = idSortnumMap.get(relyId);
                    // 迁移方案中依赖了本迁移对象中没有的迁移对象，则执行顺序是正确的
                    if (idSortnumMap.containsKey(relyId)) {
                        // 执行序号 依赖的执行顺序越小 越靠前
                        if (relyNum > migObjNum) {
                            // A larger sortnumexec runs later, so this dependency is flagged. For
                            // example, object A at 2 depending on B at 5 adds B's name under A,
                            // while B at 1 adds nothing, and equal numbers are not flagged.
                            relyObjNameList.add(relyName);
                        }
                    }
                }
                if (!relyObjNameList.isEmpty()) {
                    // The map is keyed by name, so rows whose objects share a name, or repeat one
                    // object, have their lists merged instead of the later list replacing the
                    // earlier.
                    List<String> tempList = errorSequenceMap.get(migObjName);
                    if (tempList != null) {
                        relyObjNameList.addAll(tempList);
                    }
                    errorSequenceMap.put(migObjName, relyObjNameList);
                }
            }
        }
        return errorSequenceMap;
    }

    /**
     * @Description 获取迁移方案执行表中 迁移对象对应的执行排序号 Map<id, 执行序号sortnumexec>
     */
    public Map<String, Integer> getObjIdSequenceMap(DynamicObjectCollection entryentity) {
        Map<String, Integer> idSortnumMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // 迁移对象
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            // A later row with the same object id overwrites the earlier execution number.
            String id = migObj.getString(ID);

            // 迁移对象的执行顺序
            Integer sortnumExec = item.getInt("sortnumexec");
            idSortnumMap.put(id, sortnumExec);
        }
        return idSortnumMap;
    }

    /**
     * @Description 依赖的迁移对象的id集合 Map<对象id, List<依赖的迁移对象id>>
     */
    public Map<String, List<String>> getRelyObjIdMap(DynamicObjectCollection entryentity) {
        Map<String, List<String>> relyObjIdMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // item.migrateobject
            DynamicObject migObj = (DynamicObject) item.get("migrateobject");
            // 依赖 自定义隐藏字段
            DynamicObjectCollection relyObjList = (DynamicObjectCollection) migObj.get("easobjectrelys");
            // Objects with an empty dependency collection get no entry. A collection whose entries
            // all lack fbasedataid still yields an entry with an empty list, which produces no
            // finding.
            if (!relyObjList.isEmpty()) {
                List<String> relyObjIdList = new ArrayList<>(8);
                for (int j = 0; j < relyObjList.size(); j++) {
                    // 多选基础资料字段 fbasedataid
                    DynamicObject relyObj = relyObjList.get(j).getDynamicObject(F_BASE_DATA_ID);
                    if (relyObj != null) {
                        String relyObjId = relyObj.getString(ID);
                        relyObjIdList.add(relyObjId);
                    }
                }
                String id = migObj.getString(ID);
                relyObjIdMap.put(id, relyObjIdList);
            }
        }
        return relyObjIdMap;
    }

    /**
     * Maps each row's migration object id to its name, which getErrorSequenceMap uses to show
     * names instead of ids in the warning.
     */
    public Map<String, String> getObjIdNameMap(DynamicObjectCollection entryentity) {
        Map<String, String> idNameMap = new HashMap<>(8);
        for (DynamicObject item : entryentity) {
            // 迁移对象
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            String id = migObj.getString(ID);
            String name = migObj.getString(NAME);
            idNameMap.put(id, name);
        }
        return idNameMap;
    }
}
