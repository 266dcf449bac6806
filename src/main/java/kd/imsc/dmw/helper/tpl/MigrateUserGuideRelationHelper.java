/*
 * Builds the execution entries of the migration wizard page from the chosen migration objects, and
 * tracks which relation checkboxes the user changed on the scope rows. buildCheckAndExecEntries
 * resolves the project form and takes the migration objects either from the saved project or from
 * the multi-scheme field. It fills the "migtreeentryentity" grid, then appends extra rows: one
 * intermediate-table init row, then botp, dap, approval-record and invalid-data-restore rows for
 * each object. The judge* methods react to a scope-row checkbox, untick it when the object lacks
 * support, and store the row's flags in the page cache under "changeDataMark" through
 * recordChangeData. getModifyRecord reads that cache first and falls back to the object's own
 * field, so recordChangeData must run before building for user edits to count.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 用于构建迁移关系辅助类
 */
public class MigrateUserGuideRelationHelper {

    /**
     * BOTP中间表初始化流程ID
     */
    private static final Long SERVICEFLOWID = 2043558740204004352L;

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private MigrateUserGuideRelationHelper() {

    }

    /**
     * 构建迁移关系:对象、需要迁移的多个方案（用于向导页面构建数据）
     */
    public static void buildCheckAndExecEntries(IFormView view) {

        // 第一步：获取迁移项目的表单标识
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);

        // Without a project form id neither the object list nor the table alias can be built, so
        // the execution grid is left untouched.
        if (StringUtil.isEmpty(projectFormId)) {
            return;
       }

       //第二步：获取当前迁移项目，根据迁移范围-迁移对象，多方案，构建出需要执行的迁移。
        // 2-1 从迁移向导获取表达字段，核心字段《迁移项目》
        IDataModel modal = view.getModel();

        long migrateProjectId = MigrateUserGuideProjectHelper.getCurrentMigrationProjectId(view);
        DynamicObjectCollection mulSchemeMigObjects;
        String schemeIsChanged = view.getPageCache().get("schemeIsChanged");

        // The saved project is used only when its id is non-zero and the page cache flag
        // "schemeIsChanged" is not "yes". A changed scheme therefore forces the objects to be
        // rebuilt from the multi-scheme field instead of the stored project.
        if (migrateProjectId != 0 && !"yes".equals(schemeIsChanged)) {

            //判断分录结构是否发生变化
            boolean isModify = MigrateUserGuideProjectHelper.isEntryChanged(view, migrateProjectId);

            //根据迁移项目构建需要执行的数据！
            DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(migrateProjectId, projectFormId);
            // isModify is passed on so the project helper can handle an entry structure that
            // differs from the one saved in the project.
            mulSchemeMigObjects = MigrateUserGuideProjectHelper.buildMigObjFromProject(view, migrateProject, isModify);
        } else {

            //根据表达字段的 范围-多对象 构建需要执行的数据！
            mulSchemeMigObjects = MigrateUserGuideProjectHelper.buildMigObjFromMulScheme(view, true);
        }

        // A blank object of the project form is created only to read the alias of its
        // "treeentryentity" collection type, which serves as the table name for the id mapping.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        String tableName = newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType().getAlias();
        // 2-2 构建出ID，映射关系
        Map<Long, Object> idMappingMap = MigrateUserGuideProjectHelper.getIdMappingMap(mulSchemeMigObjects, tableName);

        // 2-3 构建迁移对象执行分录
        MigrateUserGuideProjectHelper.setMigExecEntry(view, mulSchemeMigObjects, idMappingMap, "dmw_migratescheme");

        // 2-4 构建迁移类型
       // 中间表初始化只做一次
        needMidTableMigration(view);

        //根据高级中关系复选框，判断是否需要BOTP迁移，添加botp的流程即可！
        for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
            // There are four separate loops rather than one, so rows are grouped by kind in the
            // grid. For example, objects X and Y that both need botp and dap yield botp X, botp Y,
            // dap X, dap Y, and then the record and restore rows.
            needBotpMigration(view, mulSchemeMigObjects, i);
        }

        //根据高级中关系复选框，判断是否需要DAP迁移，添加dap的流程即可！
        for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
            needDapMigration(view, mulSchemeMigObjects, i);
        }

        //根据高级中关系复选框，判断是否需要 单据审批记录 迁移，添加审批记录的流程即可！
        for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
            needRecordMigration(view, mulSchemeMigObjects, i);
        }

        //数据失效数据恢复执行数据
        for (int i = 0; i < mulSchemeMigObjects.size(); i++) {
            needDisableMigration(view, mulSchemeMigObjects, i);
        }

        // 2-5 更新《迁移执行分录》
        DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
        // The extra rows were added directly to the entry collection, so the entry cache is
        // refreshed first and then the grid is redrawn to show them.
        modal.updateEntryCache(execEntries);
        view.updateView("migtreeentryentity");
    }

    /**
     * 判断迁移对象中的botp关系是否支持迁移
     * 直接修改行数据的botp复选框
     */
    public static void judgeBotpMigration(IFormView view, int row, boolean isSupport) {

        // A support check runs only when isSupport is true. The row's current flags are recorded
        // in the cache in either case.
        IDataModel modal = view.getModel();
        if (isSupport) {//传入的boolean变量值
            // The mode value "A" selects the object field migbotpini and any other value selects
            // migbotpall, so support is judged per mode.
            String migModel = (String)modal.getValue("migrationmodel");
            String migMark = "migbotpall";
            if ("A".equals(migModel)) {
                migMark = "migbotpini";
            }
            String name = ResManager.loadKDString("botp关系","MigrateUserGuideRelationHelper_0","imsc-dmw-platform",new Object[0]);
            judgeIfSupport(view,row,migMark, "migbotp", name);
        }

        //改变了迁移对象的属性，需要更改缓存值
        DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
        // fromScheme is false, so all five relation flags plus sortnumexec are cached. This runs
        // after judgeIfSupport, so an unticked checkbox is stored as "false".
        recordChangeData(view, scopeEntries, new int[]{row}, false);
    }

    /**
     * 判断迁移对象中的dap关系是否支持迁移
     */
    public static void judgeDapMigration(IFormView view, int row, boolean isSupport) {

        // Same pattern as the botp check, using the migdapini or migdapall field of the object and
        // the migdap checkbox of the row.
        IDataModel modal = view.getModel();
        if (isSupport) {
            String migModel = (String)modal.getValue("migrationmodel");
            String migMark = "migdapall";
            if ("A".equals(migModel)) {
                migMark = "migdapini";
            }
            String name = ResManager.loadKDString("dap关系","MigrateUserGuideRelationHelper_1","imsc-dmw-platform",new Object[0]);
            judgeIfSupport(view,row,migMark, "migdap", name);
        }

        //改变了迁移对象的属性，需要更改缓存值
        DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
        recordChangeData(view, scopeEntries, new int[]{row}, false);
    }

    /**
     * 判断迁移对象中的 单据审批记录 是否支持迁移
     */
    public static void judgeRecordMigration(IFormView view, int row, boolean isSupport) {

        // Same pattern again, using migrecordini or migrecordall on the object and the migrecord
        // checkbox of the row.
        IDataModel modal = view.getModel();
        if (isSupport) {
            String migModel = (String)modal.getValue("migrationmodel");
            String migMark = "migrecordall";
            if ("A".equals(migModel)) {
                migMark = "migrecordini";
            }
            String name = ResManager.loadKDString("审批记录","MigrateUserGuideRelationHelper_2","imsc-dmw-platform",new Object[0]);
            judgeIfSupport(view,row,migMark,"migrecord",name);
        }

        //改变了迁移对象的属性，需要更改缓存值
        DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
        recordChangeData(view, scopeEntries, new int[]{row}, false);
    }

    /**
     * 判断对象能否支持迁移，不支持时取消对应复选框
     *
     * @param view 界面
     */
    public static void judgeIfSupport(IFormView view, int row, String migMark,String supportMark, String name ){


        IDataModel modal = view.getModel();
        DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
        // row must be a valid index into the scope entries; no bounds check is made here.
        DynamicObject scopeEntry = scopeEntries.get(row);
        DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
        // When the object reference is missing, the user only gets a tip and the checkbox keeps
        // its value.
        if (migObj == null) {
            view.showTipNotification(ResManager.loadKDString("迁移对象可能已被删除。",
                    "MigrateUserGuideRelationHelper_3", "imsc-dmw-platform",
                    new Object[0]));
           return;
        }
        // migMark names a boolean field on the migration object, such as migbotpini, while
        // supportMark names the checkbox on the scope row, such as migbotp.
        boolean ifSupport = migObj.getBoolean(migMark);
        //针对迁移对象不能支持
        if (!ifSupport) {
            view.showTipNotification(String.format(ResManager.loadKDString("暂不支持迁移%s。",
                    "MigrateUserGuideRelationHelper_4", "imsc-dmw-platform",
                    new Object[0]), name));
            // Unticks only this row's checkbox and redraws just that cell.
            modal.setValue(supportMark, false, row);
            view.updateView(supportMark,row);
        }

    }

    /**
     * 迁移对象：是否需要BOTP迁移，需要的话添加botp迁移流程
     */
    private static void needBotpMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row){

        IDataModel modal = view.getModel();

        // The mode picks three field names: the object field giving the scheme type, the object
        // field giving the scheme id, and the support flag to consult.
        String migModel = (String) modal.getValue("migrationmodel");
        String initType;
        String schemeId;
        String botpType;
        if("A".equals(migModel)){
            initType = "inittypebotp";
            schemeId = "initschemebotpid";
            botpType = "migbotpini";
        }else {
            initType = "alltypebotp";
            schemeId = "allschemebotpid";
            botpType = "migbotpall";
        }


        //获取当前行的迁移对象
        DynamicObject migObj = mulSchemeMigObjects.get(row).getDynamicObject("migrateobject");
       // Rows whose object reference is gone are skipped silently.
       if (migObj == null) {
            return;
       }
        //判断数据是否被修改过
        String isSupport = getModifyRecord(view, migObj, botpType);
        // getModifyRecord returns the cached checkbox value if the user touched this object, else
        // the object's own flag. Boolean.parseBoolean treats null or anything other than "true"
        // (case-insensitive) as false, so missing values also skip the row.
        if (!Boolean.parseBoolean(isSupport)) {
            return;
        }

        // 迁移对象botp需要迁移时添加迁移流程
        String name = ResManager.loadKDString("botp关系","MigrateUserGuideRelationHelper_0","imsc-dmw-platform",new Object[0]);
        // The new row's name is the object name followed by the localized suffix.
        needRelationMigration(view, migObj, name,initType,schemeId);
    }

    /**
     * 迁移对象：是否需要DAP迁移，需要的话添加DAP迁移流程
     */
    private static void needDapMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
        IDataModel modal = view.getModel();
        // Mode selection mirrors the botp case, using the dap field names.
        String migModel = (String) modal.getValue("migrationmodel");
        String initType;
        String schemeId;
        String dapType;
        if("A".equals(migModel)){
            initType = "inittypedap";
            schemeId = "initschemedapid";
            dapType = "migdapini";
        }else {
            initType = "alltypedap";
            schemeId = "allschemedapid";
            dapType = "migdapall";
        }


        //获取当前行的迁移对象
        DynamicObject migObj = mulSchemeMigObjects.get(row).getDynamicObject("migrateobject");
        if (migObj == null) {
            return;
        }
        //判断数据是否被修改过
        String isSupport = getModifyRecord(view, migObj, dapType);
        if (!Boolean.parseBoolean(isSupport)) {
            return;
        }
        // 迁移对象DAP需要迁移时添加迁移流程
        String name = ResManager.loadKDString("dap关系","MigrateUserGuideRelationHelper_1","imsc-dmw-platform",new Object[0]);
        needRelationMigration(view, migObj, name,initType,schemeId);
    }

    /**
     * 迁移对象：是否需要 单据审批记录 迁移，需要的话添加迁移流程
     */
    private static void needRecordMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
        IDataModel modal = view.getModel();
        // Mode selection mirrors the botp case, using the approval-record field names.
        String migModel = (String) modal.getValue("migrationmodel");

        String initType;
        String schemeId;
        String recordType;
        if("A".equals(migModel)){
            initType = "inittyperecord";
            schemeId = "initschemerecordid";
            recordType = "migrecordini";
        }else {
            initType = "alltyperecord";
            schemeId = "allschemerecordid";
            recordType = "migrecordall";
        }

        //获取当前行的迁移对象
        DynamicObject migObj = mulSchemeMigObjects.get(row).getDynamicObject("migrateobject");

        if (migObj == null) {
            return;
       }
        //判断数据是否被修改过
        String isSupport = getModifyRecord(view, migObj, recordType);
        if (!Boolean.parseBoolean(isSupport)) {
            return;
        }

        //迁移对象审批记录需要迁移时添加迁移流程
        String name = ResManager.loadKDString("审批记录","MigrateUserGuideRelationHelper_2","imsc-dmw-platform",new Object[0]);
        needRelationMigration(view, migObj, name,initType,schemeId);
    }

    /**
     * 迁移对象：数据失效恢复初始化，需要的话添加迁移流程
     */
    private static void needDisableMigration(IFormView view, DynamicObjectCollection mulSchemeMigObjects, int row) {
        IDataModel modal = view.getModel();
        //获取当前行的迁移对象
        DynamicObject migObj = mulSchemeMigObjects.get(row).getDynamicObject("migrateobject");
        if (migObj == null) {
            return;
        }
        //判断数据是否被修改过
        String isSupport = getModifyRecord(view, migObj, "disableinvaliddata");
        if (!Boolean.parseBoolean(isSupport)) {
            return;
        }

        // 如果该对象数据失效策略对应的方案类型为不迁移的话，数据恢复时也不进行恢复操作
        if("2".equals(migObj.getString("executetype"))){
            return;
        }
        // 当前迁移对象需要迁移时，添加一套恢复失效数据流程
        String name = ResManager.loadKDString("失效数据恢复","MigrateUserGuideRelationHelper_8","imsc-dmw-platform",new Object[0]);
        String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);
        // Unlike the relation rows, the restore row uses a fixed scheme type and
        // DmwMigrateuserguide.ENABLE_SCHEME_ID rather than values read from the object, and it
        // also sets invalidatastatus to "2". If the table name is empty, no row is added.
        if(StringUtil.isNotEmpty(tableName)){
            DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
            DynamicObject execEntry = execEntries.addNew();
            // The id comes from DB.genLongId on the migration object table alias, so the row has
            // an id before it is saved.
            long nextId = DB.genLongId(tableName);
            execEntry.set("id", nextId);
            execEntry.set("migratestatus", "A");
            execEntry.set("parentmigobj", migObj);
            execEntry.set("migrateobjname", migObj.getString("name") + name);
            execEntry.set("schemetype", "isc_service_flow");
            // The joined key is "startscheme_id", the id column of the start-scheme reference.
            execEntry.set(String.join("_", "startscheme", "id"), DmwMigrateuserguide.ENABLE_SCHEME_ID);
            execEntry.set("migrateexecutetype", "1");
            execEntry.set("invalidatastatus", "2");
        }
    }

    /**
     * 添加关系迁移的执行分录
     *
     * @param view
     * @param migObj
     * @param name
     */
    public static void needRelationMigration(IFormView view, DynamicObject migObj, String name,String initType,String schemeMark){
        String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);
        // An empty table name means the row is silently not added.
        if(StringUtil.isNotEmpty(tableName)){
            IDataModel modal = view.getModel();
            DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
            DynamicObject execEntry = execEntries.addNew();
            long nextId = DB.genLongId(tableName);
            execEntry.set("id", nextId);
            execEntry.set("migratestatus", "A");
            execEntry.set("parentmigobj", migObj);
            // The object name plus the relation suffix labels the row in the grid.
            execEntry.set("migrateobjname", migObj.getString("name") + name);

            //判断使用哪个方案进行迁移
            execEntry.set("schemetype", migObj.getString(initType));

            // The start scheme id is read from the object field named by schemeMark, for example
            // initschemedapid in mode "A".
            execEntry.set(String.join("_", "startscheme", "id"), migObj.get(schemeMark));

            execEntry.set("migrateexecutetype", "1");
        }
    }

    /**
     * BOTP中间表初始化，只需要一个，当且仅当迁移botp关系或dap关系时需要中间表处理，加入该流程！
     */
    public static void needMidTableMigration(IFormView view){

        IDataModel modal = view.getModel();
        DynamicObjectCollection scopeEntries = modal.getEntryEntity("treeentryentity");
        boolean ifMigMidTable = false;
        // 存在一条迁移botp关系或dap关系的数据时，才加入中间表初始化流程
        for (DynamicObject scopeEntry : scopeEntries) {
            // Scans the scope grid rather than the built object list, and stops at the first row
            // with migbotp or migdap ticked. So each call adds at most one init row.
            if (scopeEntry.getBoolean("migbotp") || scopeEntry.getBoolean("migdap")) {
                ifMigMidTable = true;
                break;
            }
        }
        if (!ifMigMidTable) {
            return;
        }

        String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);
        if(StringUtil.isNotEmpty(tableName)){

            DynamicObjectCollection execEntries = modal.getEntryEntity("migtreeentryentity");
            DynamicObject execEntry = execEntries.addNew();
            long nextId = DB.genLongId(tableName);
            execEntry.set("id", nextId);
            execEntry.set("migratestatus", "A");
            execEntry.set("migrateobjname",
                    ResManager.loadKDString("IMSCBOTP中间表初始化(EAS-苍穹)","MigrateUserGuideRelationHelper_6",
                            "imsc-dmw-platform",
                            new Object[0]));
            execEntry.set("schemetype", "isc_service_flow");
            // Every init row points at the fixed service-flow id held in SERVICEFLOWID.
            execEntry.set(String.join("_", "startscheme", "id"), SERVICEFLOWID);
            execEntry.set("migrateexecutetype", "1");
        }
    }

    // 记录数据有无更改
    public static void recordChangeData(IFormView view, DynamicObjectCollection scopeEntries, int[] rows, boolean fromScheme) {

        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap;
        // A missing cache entry, or the literal string "null", starts a fresh map instead of being
        // parsed.
        if (!CommonUtils.isNull(objectMapMapStr) && !"null".equals(objectMapMapStr)) {
            objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        } else {
            objectMapMap = new HashMap<Object, Map<String, String>>(8);
        }

        // The cache is written only after the loop, so returning at a row with a missing object
        // drops all updates from this call, including those of earlier rows.
        for (int row : rows) {
            DynamicObject scopeEntry = scopeEntries.get(row);
            DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
            if (migObj == null) {
                view.showTipNotification(ResManager.loadKDString("迁移对象可能已被删除。",
                        "MigrateUserGuideRelationHelper_3", "imsc-dmw-platform",
                        new Object[0]));
                return;
            }
            Map<String, String> dataMap;
            // Any existing per-object map is reused, so a fromScheme call keeps flags stored
            // earlier and only overwrites sortnumexec.
            if (!CommonUtils.isNull(objectMapMap.get(migObj.getPkValue()))) {
                dataMap = objectMapMap.get(migObj.getPkValue());
            } else {
                dataMap = new HashMap<String, String>(8);
            }
            // When fromScheme is false the checkbox values are stored as strings, e.g. a ticked
            // migbotp becomes {"migbotp":"true", …}. getModifyRecord later feeds such strings to
            // parseBoolean.
            if (!fromScheme) {
                dataMap.put("migbotp", scopeEntry.getString("migbotp"));
                dataMap.put("migdap", scopeEntry.getString("migdap"));
                dataMap.put("migrecord", scopeEntry.getString("migrecord"));
                dataMap.put("disableinvaliddata", scopeEntry.getString("disableinvaliddata"));
                dataMap.put("enableinvaliddata", scopeEntry.getString("enableinvaliddata"));
            }
            dataMap.put("sortnumexec", scopeEntry.getString("sortnumexec"));
            objectMapMap.put(migObj.getPkValue(), dataMap);
        }

        //存入页面缓存
        view.getPageCache().put("changeDataMark", JSON.toJSONString(objectMapMap));
    }

    // 获取行数据是否更改过数据，未更改时取迁移对象上的值
    public static String getModifyRecord(IFormView view, DynamicObject migObj, String mark) {
        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap;
        // Parsing follows the same rule as recordChangeData: an absent value or the literal "null"
        // means nothing is cached.
        if (!CommonUtils.isNull(objectMapMapStr) && !"null".equals(objectMapMapStr)) {
            objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        } else {
            objectMapMap = new HashMap<Object, Map<String, String>>(8);
        }
        // The switch maps the mode-specific object field names to the single checkbox name under
        // which values are cached. For example, mark "migdapall" reads the cached "migdap".
        if (objectMapMap.containsKey(migObj.getPkValue())) {

            String attribute;
            switch (mark){
                case "migbotpini":
                case "migbotpall":
                    attribute = "migbotp";
                    break;
                case "migdapini":
                case "migdapall":
                    attribute = "migdap";
                    break;
                case "migrecordini":
                case "migrecordall":
                    attribute = "migrecord";
                    break;
                default:
                    attribute = mark;
                    break;
            }
            // This can return null if the attribute was never stored, e.g. an object cached only
            // through a fromScheme call. Callers then treat it as false.
            return objectMapMap.get(migObj.getPkValue()).get(attribute);
        }
        // No cached edit for this object, so the value of the object field named by mark is used.
        return migObj.getString(mark);
    }
}
