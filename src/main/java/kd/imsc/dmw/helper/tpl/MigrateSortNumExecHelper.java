/*
 * Routes execution-order work on a migration entry collection by a type string:
 * "dmw_migrateproject" goes to MigrateUserGuideProjectHelper static methods, "dmw_migratescheme"
 * goes to a new MigrateSchemeHelper built on the same view, and any other type does nothing. The
 * instance methods share the form view and read state from its page cache. The static
 * getErrorSequenceMap builds three lookups keyed by migration object id (order number, name,
 * dependency ids), then reports each object that has a dependency with a higher sortnumexec.
 */
package kd.imsc.dmw.helper.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 业务规则-执行序号
 **/
public class MigrateSortNumExecHelper {

    /**
     * Form view used to read page cache keys and handed to every helper call, so all helpers act
     * on the same page.
     */
    private IFormView view;

    public MigrateSortNumExecHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Empty collections return at once. For projects, the exec number record is cleared before the
     * default sort is applied.
     */
    public void sortByDefault(DynamicObjectCollection entryEntity, String type) {
        if (entryEntity.isEmpty()) {
            return;
        }
        // 项目模板
        if ("dmw_migrateproject".equals(type)) {
            MigrateUserGuideProjectHelper.clearExecNumberRecord(view);
            MigrateUserGuideProjectHelper.sortScopeEntryByDefault(view, entryEntity);
        }//迁移方案场景
        else if ("dmw_migratescheme".equals(type)) {
            new MigrateSchemeHelper(view).sortSchemeEntryByDefault(entryEntity);
        }
    }

    /**
     * Rebuilds the entries in execution-number order. Empty collections return at once.
     */
    public void sortByExecNum(DynamicObjectCollection entryEntity, String type) {
        if (entryEntity.isEmpty()) {
            return;
        }
        if ("dmw_migrateproject".equals(type)) {
            List<Object> migObjIdList = MigrateUserGuideProjectHelper.getMigObjIdList(entryEntity);
            // Page cache keys "existProject" (linked project id) and "schemeIsChanged" ("yes" when
            // the scheme changed after linking) choose where the order comes from.
            String projectId = view.getPageCache().get("existProject");
            String schemeIsChanged = view.getPageCache().get("schemeIsChanged");
            //没有关联项目或者关联项目后方案发生变化【以当前迁移方案为准】
            if (StringUtils.isEmpty(projectId) || "yes".equals(schemeIsChanged)) {
                // With no linked project, or a changed scheme, the scope entry is rebuilt from the
                // migration schemes, keeping the ids taken from the current entries.
                DynamicObjectCollection schemeEntries = MigrateUserGuideProjectHelper.buildMigObjFromMulScheme(view, true);
                MigrateUserGuideProjectHelper.buildScopeEntry(view, schemeEntries, migObjIdList, "dmw_migratescheme");
            } else {
                String objectMapMapStr = view.getPageCache().get("changeDataMark");
                //如果已经打开过页面不再请求日志，直接以页面上的迁移实施范围为准
                String formId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, formId);
                // The last argument is true only when "changeDataMark" is present in the page
                // cache.
                DynamicObjectCollection migrateExecEntries = MigrateUserGuideProjectHelper.buildMigObjFromProject(view, project, !StringUtils.isEmpty(objectMapMapStr));
                // Rows whose sortnumexec is null or empty are dropped. The rest are compared as
                // BigDecimal, so "2", "10", "9" sort as 2, 9, 10 and not as text. A non-numeric
                // value makes the BigDecimal constructor throw.
                List<DynamicObject> sortEntryList = migrateExecEntries.stream().filter(n -> {
                    String value = n.getString("sortnumexec");
                    return value != null && !value.isEmpty();
                }).sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumexec")))).collect(Collectors.toList());
                MigrateUserGuideProjectHelper.buildScopeEntryBySortEntryList(this.view, sortEntryList, migObjIdList, "dmw_migrateproject");
            }
        }
        //迁移方案
        else if ("dmw_migratescheme".equals(type)) {
            // Scheme rows are all kept and compared by getInt. Stream sorting is stable, so rows
            // with equal numbers keep their current relative order.
            List<DynamicObject> sortEntryList = entryEntity.stream().sorted(Comparator.comparing(n -> n.getInt("sortnumexec"))).collect(Collectors.toList());
            new MigrateSchemeHelper(view).buildSchemeEntryBySortEntryList(sortEntryList);
        }
    }

    /**
     * Moves the row at selectRow to sortNumExec. Projects identify the row by its migration object
     * key, while schemes pass the row index straight through.
     */
    public void updateSequence(DynamicObjectCollection entryEntity, int selectRow, int sortNumExec, String type) {
        if ("dmw_migrateproject".equals(type)) {
            // Stays 0 when selectRow is outside the collection or that row has no migrateobject.
            Object selectedMigObjId = 0;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject migObj = entryEntity.get(i).getDynamicObject("migrateobject");
                if (migObj != null && i == selectRow) {
                    selectedMigObjId = migObj.getPkValue();
                    break;
                }
            }
            MigrateUserGuideProjectHelper.updateProjectSequence(this.view, entryEntity, selectedMigObjId, sortNumExec);
        } else if ("dmw_migratescheme".equals(type)) {
            new MigrateSchemeHelper(this.view).updateSchemeSequence(entryEntity, selectRow, sortNumExec);
        }
    }

    /**
     * Maps each object's name to the names of its dependencies that are ordered after it. An
     * unknown type leaves the keys empty, so an empty map is returned.
     */
    public static Map<String, List<String>> getErrorSequenceMap(DynamicObjectCollection entryentity, String type) {
        String migOjectKey = "";
        String sortnumberKey = "";
        if ("dmw_migrateproject".equals(type)) {
            migOjectKey = "migrateobject";
            sortnumberKey = "sortnumexec";
        } else if ("dmw_migratescheme".equals(type)) {
            migOjectKey = "migrateobject";
            sortnumberKey = "sortnumexec";
        }

        Map<String/* 单据名称 */, List<String>  /* 排在后面的关联单据 */> errorSequenceMap = new HashMap<>(8);
        if (StringUtils.isEmpty(migOjectKey)) {
            return errorSequenceMap;
        }
        Map<String, Integer> idSortnumMap = getObjIdSequenceMap(entryentity, migOjectKey, sortnumberKey);
        Map<String, String> objIdNameMap = getObjIdNameMap(entryentity, migOjectKey);
        Map<String, List<String>> relyObjIdMap = getRelyObjIdMap(entryentity, migOjectKey);
        // Objects with no entry in the dependency map, meaning no dependencies or none set, are
        // skipped.
        for (DynamicObject item : entryentity) {
            DynamicObject migObj = item.getDynamicObject(migOjectKey);
            if (migObj == null) {
                continue;
            }
            String migObjId = migObj.getString("id");
            List<String> relyObjIdList = relyObjIdMap.get(migObjId);
            if (relyObjIdList == null) {
                continue;
            }

            Integer migObjNum = idSortnumMap.get(migObjId);
            String migObjName = objIdNameMap.get(migObjId);
            List<String> relyObjNameList = new ArrayList<>(8);
            for (String relyId : relyObjIdList) {
                String relyName = objIdNameMap.get(relyId);
                Integer relyNum = idSortnumMap.get(relyId);
                // Dependencies not present in this collection are ignored, and only a strictly
                // larger number counts. For example, if A has 3 and relies on B with 5, then B is
                // listed under A. If B also has 3, it is not listed.
                if (idSortnumMap.containsKey(relyId) && relyNum > migObjNum) {
                    relyObjNameList.add(relyName);
                }
            }

            if (relyObjNameList.isEmpty()) {
                continue;
            }

            // The result is keyed by name, so two objects sharing a name merge into one list: the
            // new names first, then those already stored.
            List<String> tempList = errorSequenceMap.get(migObjName);
            if (tempList != null) {
                relyObjNameList.addAll(tempList);
            }
            errorSequenceMap.put(migObjName, relyObjNameList);
        }
        return errorSequenceMap;
    }

    /**
     * 获取当前顺序
     */
    private static Map<String, Integer> getObjIdSequenceMap(DynamicObjectCollection entryentity, String migOjectKey, String sortnumberKey) {
        // If the same object id appears on several rows, the last row's number wins.
        Map<String/* 单据对象ID */, Integer  /* 单据执行顺序 */> idSortnumMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(migOjectKey)) {
            for (DynamicObject item : entryentity) {
                DynamicObject migObj = item.getDynamicObject(migOjectKey);
                if (migObj == null) {
                    continue;
                }
                String id = migObj.getString("id");
                // getInt reads the row's execution number.
                Integer sortnumExec = item.getInt(sortnumberKey);
                idSortnumMap.put(id, sortnumExec);
            }
        }
        return idSortnumMap;
    }

    /**
     * 获取单据依赖关系
     */
    private static Map<String, List<String>> getRelyObjIdMap(DynamicObjectCollection entryentity, String migOjectKey) {
        Map<String/* 单据对象ID */, List<String>  /* 关联单据 */> relyObjIdMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(migOjectKey)) {
            for (DynamicObject item : entryentity) {
                DynamicObject migObj = (DynamicObject) item.get(migOjectKey);
                if (migObj == null) {
                    continue;
                }
                // Dependencies come from the "easobjectrelys" collection on the migration object.
                // An empty collection adds no map entry.
                DynamicObjectCollection relyObjList = (DynamicObjectCollection) migObj.get("easobjectrelys");
                if (relyObjList.isEmpty()) {
                    continue;
                }
                List<String> relyObjIdList = new ArrayList<>(8);
                for (int j = 0; j < relyObjList.size(); j++) {
                    // Dependency rows whose "fbasedataid" is unset are skipped.
                    DynamicObject relyObj = relyObjList.get(j).getDynamicObject("fbasedataid");
                    if (relyObj == null) {
                        continue;
                    }
                    String relyObjId = relyObj.getString("id");
                    relyObjIdList.add(relyObjId);
                }
                // If the same object id appears on several rows, the last row's dependency list
                // replaces the earlier ones.
                String id = migObj.getString("id");
                relyObjIdMap.put(id, relyObjIdList);
            }
        }
        return relyObjIdMap;
    }

    /**
     * 获取ID与名称的映射关系
     */
    private static Map<String, String> getObjIdNameMap(DynamicObjectCollection entryentity, String migOjectKey) {
        // Names come from the migration object's "name". For a repeated id, the last row's name is
        // kept.
        Map<String/* 单据对象ID */, String  /* 单据名称 */> idNameMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(migOjectKey)) {
            for (DynamicObject item : entryentity) {
                DynamicObject migObj = item.getDynamicObject(migOjectKey);
                if (migObj == null) {
                    continue;
                }
                String id = migObj.getString("id");
                String name = migObj.getString("name");
                idNameMap.put(id, name);
            }
        }
        return idNameMap;
    }
}
