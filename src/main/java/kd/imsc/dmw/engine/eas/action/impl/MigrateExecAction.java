/*
 * Runs the migration for the selected tree entries of a project. It loads those entries, fetches
 * their trigger and service-flow schemes, updates the migration data source, and groups the scheme
 * configs by an execution-order key. The groups then run one after another in ascending numeric
 * order through IscSchemeGroupDeal. The run stops on termination, on a group result of D or E, or
 * on a group exception. After a normal finish, entries still in F or A are set back to their
 * pre-run statuses and the project status is recalculated. If the outer block throws, only that
 * reset happens and the exception is rethrown.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.migrate.IscSchemeGroupDeal;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;
import kd.imsc.dmw.utils.IscUtils;

/**
 * 执行迁移动作
 */
public class MigrateExecAction extends AbstractMigrateAction {

    /**
     * Hides the inherited static log, so messages from this class are logged under
     * MigrateExecAction.
     */
    private static final Log log = LogFactory.getLog(MigrateExecAction.class);

    /**
     * 迁移接口变量参数
     */
    private final MigrateRequestParam param;

    /**
     * 迁移执行初始化参数
     * @param executeContext MigrateContext
     * @param param MigrateRequestParam
     * @param progress ActionProgress
     */
    public MigrateExecAction(MigrateContext executeContext, MigrateRequestParam param, ActionProgress progress) {
        this.setExecuteContext(executeContext);
        this.setProgress(progress);
        this.param = param;
    }

    /**
     * Progress is set to 10 once the configurations are loaded. Each scheme then counts as it
     * finishes (IscSchemeGroupDeal).
     */
    public void doExec() {

        try {
            // 获取迁移集成方案信息
            Map<String, List<MigrateIscSchemeConfig>> migrateIscSchemeConfs = getMigrateIscSchemeConf();
            getProgress().updateComplete(10);
            List<String> schemeSortList = new ArrayList<>(migrateIscSchemeConfs.keySet());
            // Keys are compared as BigDecimal, so "9" < "10" and "1.1" falls between "1" and "2";
            // plain string order would put "10" before "9". A non-numeric key throws here and goes
            // through the rollback path.
            List<String> sortList = schemeSortList.stream().sorted(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    BigDecimal o1Sort = new BigDecimal(o1);
                    BigDecimal o2Sort = new BigDecimal(o2);
                    if (o1Sort.compareTo(o2Sort) > 0) {
                        return 1;
                    } else if (o1Sort.compareTo(o2Sort) < 0) {
                        return -1;
                    }
                    return 0;
                }
            }).collect(Collectors.toList());
            // 按执行顺序逐组执行并设置进度
            for (String sort : sortList) {
                List<MigrateIscSchemeConfig> configGroup = migrateIscSchemeConfs.get(sort);
                // Termination is checked only between groups, so a group that has started always
                // finishes.
                if (getExecuteContext().isTerminate()) {
                    break;
                }
                // 有异常时不向下执行
                try {
                    IscSchemeGroupDeal schemeGroup = new IscSchemeGroupDeal(getExecuteContext(), configGroup, getProgress());
                    List<String> groupResults = schemeGroup.deal();
                    // 若任一任务执行结果为失败状态，则停止后续执行动作
                    boolean result = groupResults.stream().anyMatch(MigrateExecAction::hasFail);
                    if (result) {
                        break;
                    }
                } catch (Exception e) {
                    log.error("执行集成方案时发生异常", e);
                    break;
                }
            }
        } catch (Exception e) {
            log.error("执行迁移失败,", e);
            // Only the reset is done before rethrowing; updateProjectStatus and progress
            // completion are skipped on this path.
            rollbackStatus();
            throw e;
        }
        updateProjectStatus();
        getProgress().complete();
    }

    /**
     * 如果执行中途发生异常，则按执行之前状态继续回写
     */
    private void rollbackStatus() {
        // Only entries in this run's id set whose status is F or A are restored, using the status
        // recorded in the request param; an entry missing from that map gets null. The whole
        // project record is saved once.
        Set<Long> migrateEntryIds = this.param.getMigrateEntryIdSet();
        Map<Long, Object> migOldStatus = this.param.getMigOldStatus();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(), getExecuteContext().getProjectFormId());
        DynamicObjectCollection execEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : execEntrys) {
            String entryStatus = entry.getString("migratestatus");
            // 若在执行范围内，并且状态为不成功或执行中
            if (migrateEntryIds.contains((Long) entry.getPkValue()) && ("F".equals(entryStatus) || "A".equals(entryStatus))) {
                Object oldStatus = migOldStatus.get((Long) entry.getPkValue());
                entry.set("migratestatus", oldStatus);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
    }

    /**
     * 更新项目单状态
     */
    private void updateProjectStatus() {
        // The same reset runs after a normal finish, so entries left in F or A get their previous
        // status back before the helper recalculates the project status.
        this.rollbackStatus();
        MigrateUserGuideExcuteHelper.updateProjectStatus(getExecuteContext().getProjectId(), getExecuteContext().getProjectFormId());
    }

    private static boolean hasFail(String status) {
        // Any group result equal to D or E stops the remaining groups.
        return "D".equals(status) || "E".equals(status);
    }


    /**
     * 获取迁移集成方案信息，按执行顺序分组
     * @return Map<String, List<MigrateIscSchemeConfig>>
     */
    private Map<String, List<MigrateIscSchemeConfig>> getMigrateIscSchemeConf() {
        // Scheme ids are gathered per type so that each type needs one cached load; entries of
        // other types add no id.
        List<DynamicObject> migrateEntryList = loadNeededSchemeEntrys();
        // 按方案类型收集方案id
        List<Long> triggerIds = new ArrayList<>(16);
        List<Long> flowIds = new ArrayList<>(16);
        for (DynamicObject dyo : migrateEntryList) {
            String schemeType = dyo.getString("integrattype");
            DynamicObject startScheme = dyo.getDynamicObject("startscheme");
            if ("isc_data_copy_trigger".equals(schemeType)) {
                triggerIds.add((Long) startScheme.getPkValue());
            } else if ("isc_service_flow".equals(schemeType)) {
                flowIds.add((Long) startScheme.getPkValue());
            }
        }
        // 加载域模型数据
        Map<Object, DynamicObject> triggers = BusinessDataServiceHelper.loadFromCache("isc_data_copy_trigger",
                "number, name,data_copy,params_entryentity.params_name,params_entryentity.params_value,params_entryentity.params_data_type",
                new QFilter("id", "in", triggerIds).toArray());
        Map<Object, DynamicObject> flows = BusinessDataServiceHelper.loadFromCache("isc_service_flow",
                "number, name,variables.var_name,variables.default_value,variables.is_input_param,resources.res_category,resources.res_ref",
                new QFilter("id", "in", flowIds).toArray());

        // 更新迁移数据连接
        IscUtils.updateDatasource(param.getMigrateDataLink(), getExecuteContext().getProjectFormId());
        // 构造条目信息
        return getGroupData(migrateEntryList, triggers, flows);
    }

    /**
     * 获取排序后的数据
     * @param migrateEntryList 执行迁移任务
     * @param triggers 域模型缓存
     * @param flows 集成方案缓存
     * @return Map<String, List<MigrateIscSchemeConfig>> Map<执行排序sortnumexec，List<排序号为sortnumexec的数据>>
     */
    private Map<String, List<MigrateIscSchemeConfig>> getGroupData(List<DynamicObject> migrateEntryList, Map<Object, DynamicObject> triggers,
                                                                   Map<Object, DynamicObject> flows) {
        // Insertion order is kept, but doExec re-sorts the keys numerically anyway.
        Map<String, List<MigrateIscSchemeConfig>> migrateObjConfigList = new LinkedHashMap<>(16);
        // The largest sortnumexec among the selected entries, used as the base for generated order
        // keys; an empty selection makes get() throw.
        Long maxSort = migrateEntryList.stream().map(n -> n.getLong("sortnumexec")).sorted(Comparator.reverseOrder()).findFirst().get();
        // 遍历迁移对象分录返回集成方案
        for (DynamicObject entry : migrateEntryList) {
            MigrateIscSchemeConfig schemeConfig = buildSchemeConfig(entry, triggers, flows, maxSort);
            if (schemeConfig == null) {
                continue;
            }
            // Entries with the same order key share one list and run in the same group.
            migrateObjConfigList.putIfAbsent(schemeConfig.getSortnumexec(), new ArrayList<>(16));
            List<MigrateIscSchemeConfig> schemeListMap = migrateObjConfigList.get(schemeConfig.getSortnumexec());
            // 设置数据
            schemeListMap.add(schemeConfig);
        }

        return migrateObjConfigList;
    }

    /**
     * 根据迁移对象分录信息构造集成方案配置参数
     * @param entry DynamicObject
     * @param triggers Map<Object, DynamicObject>
     * @param flows Map<Object, DynamicObject>
     * @param maxSort Long
     * @return MigrateIscSchemeConfig
     */
    private MigrateIscSchemeConfig buildSchemeConfig(DynamicObject entry, Map<Object, DynamicObject> triggers,
                                                     Map<Object, DynamicObject> flows, Long maxSort) {
        String schemeType = entry.getString("integrattype");
        // 执行方式为空的默认是根据方案执行，为0的是按照迁移对象来移
        // 根据目标单据，不传的实际上按照0执行
        // 判空处理，老单据不存在执行方式
        String executeType = "1";
        // Entry types without an executetype property keep the default "1" and run by scheme.
        if (entry.getDataEntityType().getProperties().get("executetype") != null) {
            executeType = entry.getString("executetype");
        }
        // 执行方式为空，集成方案为空，无执行方式集成方案不执行
        if (StringUtils.isEmpty(schemeType) && StringUtils.isEmpty(executeType)) {
            return null;
        }
        long entryId = (Long) entry.getPkValue();
        String sortNumExec = entry.getString("sortnumexec");
        DynamicObject dynObj = null;
        if ("1".equals(executeType)) {
            long schemeId = (Long) entry.getDynamicObject("startscheme").getPkValue();
            if ("isc_data_copy_trigger".equals(schemeType)) {
                dynObj = triggers.get(schemeId);
            } else if ("isc_service_flow".equals(schemeType)) {
                // An unrecognised scheme type leaves dynObj null, and the config is built without
                // a scheme.
                dynObj = flows.get(schemeId);
            }
        } else {
            // 创建特殊方案，
            // 执行顺序为0的，集成方案为空，有迁移对象（不为空）
            sortNumExec = String.valueOf(maxSort + 1);
        }
        // 排序为0，无集成方案，迁移对象为空的 ，后台自动生成迁移对象，
        // 无集成方案，有迁移对象（不为空）
        // 集成方案为空，迁移对象存在，失效数据不处理
        DynamicObject migObj = entry.getDynamicObject("migrateobject");
        boolean entryIsAutoGenerate = false;
        // Only scheme entries with order "0" and no migration object reach this branch, since the
        // other branch has already replaced the order key.
        if (migObj == null && "0".equals(sortNumExec)) {
                String invalid = entry.getString("invalidatastatus");
                if ("1".equals(invalid)) {
                    // 数据同步，查找父级的孩子节点，最大的添0.1
                    QFilter qFilter = new QFilter("id", "=", getExecuteContext().getProjectId());
                    qFilter.and("treeentryentity.migrateobject", "=", entry.getDynamicObject("parentmigobj").getPkValue());
                    // Takes the order key of one project row whose migration object is the entry's
                    // parent; if no row matches, the key stays "0".
                    DynamicObject result = QueryServiceHelper.queryOne(getExecuteContext().getProjectFormId(), "treeentryentity.sortnumexec", qFilter.toArray());
                    if (result != null) {
                        String sort = result.getString("treeentryentity.sortnumexec");
                        BigDecimal sortQty = new BigDecimal(sort);
                        // Adds 0.1 so the entry runs in a new group right after the parent's, e.g.
                        // "1" becomes "1.1".
                        BigDecimal changeSort = sortQty.add(new BigDecimal("0.1"));
                        // 例如父迁移对象存在且有孩子节点最大准实时同步sort为1，则失效数据同步在1.1执行执行，
                        sortNumExec = changeSort.toString();
                    }
                } else {
                    entryIsAutoGenerate = true;
                    // 执行顺序为0的，但集成方案与迁移对象均为空时，后台自动删单据时的创建的迁移
                    int seq = entry.getInt("seq");
                    // Adding seq keeps generated entries in separate groups, ordered after all
                    // others, e.g. 3 + 1 + 2 = "6".
                    sortNumExec = String.valueOf(maxSort + 1 + seq);
                }
        }
        MigrateIscSchemeConfig config = MigrateIscSchemeConfig.build(dynObj, schemeType, entryId, sortNumExec, executeType, entryIsAutoGenerate);
        config.setIgnoreExistData(entry.getBoolean("isignoreexistdata"));
        config.setInvalidatastatus(entry.getString("invalidatastatus"));
        return config;
    }



    /**
     * 加载执行的集成方案
     * @return List<DynamicObject>
     */
    private List<DynamicObject> loadNeededSchemeEntrys() {
        // Keeps only the tree entries whose ids were requested, in the project's entry order.
        long projectId = getExecuteContext().getProjectId();
        HashSet<Long> migrateEntryIds = param.getMigrateEntryIdSet();
        List<DynamicObject> migrateEntryList = new ArrayList<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(projectId, getExecuteContext().getProjectFormId());
        DynamicObjectCollection treeEntryList = dynamicObject.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : treeEntryList) {
            if (migrateEntryIds.contains((Long) entry.getPkValue())) {
                migrateEntryList.add(entry);
            }
        }
        return migrateEntryList;
    }
}
