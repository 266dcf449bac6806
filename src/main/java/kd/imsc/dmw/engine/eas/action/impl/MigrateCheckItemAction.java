/*
 * Runs the selected check items in parallel on one shared pool while holding a business lock on
 * them, and reports progress as each task finishes. The check items are loaded from the check-item
 * form, and each one is turned into a MigrateCheckItemConfig. When the context has a project, each
 * config takes its variables from that project's check parameter rows. Once every task is done and
 * a project is set, the project status is written from the task results and the status of its
 * check entries.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.MigrateCheckItemTask;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 迁移检查项检查动作
 */
public class MigrateCheckItemAction extends AbstractMigrateAction {

    /**
     * 异步校验线程池
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("CheckItemAsyncValidator", 8, 16);


    /**
     * 请求参数
     */
    private CheckItemRequestParam requestParam;

    /**
     * 迁移检查检查项执行动作，初始化参数
     * @param executeContext MigrateContext
     * @param requestParam CheckItemRequestParam
     * @param progress ActionProgress
     */
    public MigrateCheckItemAction(MigrateContext executeContext, CheckItemRequestParam requestParam, ActionProgress progress) {
        // The context and request param must be stored before getCheckConfMap, which reads both.
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
        getCheckConfMap();
    }

    public void doExec() {
        // The lock covers the selected check item ids on the check-item form for the whole check;
        // try-with-resources releases it even when doCheck throws.
        try (BizLocker bizLocker = BizLocker.create().doLock(requestParam.getMigrateCheckItem(), getExecuteContext().getCheckitemFormId())) {
            doCheck();
        }
    }

    /**
     * 执行检查
     */
    private void doCheck() {
        // Reloads the check items and project parameters, so the configs reflect the data at
        // execution time.
        List<MigrateCheckItemConfig> checkItemConfigMap = getCheckConfMap();
        List<Future<CheckItemLog>> futures = new ArrayList<>(16);
        for (MigrateCheckItemConfig checkItemConfig : checkItemConfigMap) {
            // One task per config; futures stay in submission order.
            MigrateCheckItemTask task = new MigrateCheckItemTask(checkItemConfig, getExecuteContext());
            Future<CheckItemLog> checkResult = POOL.submit(task);
            futures.add(checkResult);
        }
        int complete = 0;
        // 根据future完成数量更新进度
        while (complete != futures.size()) {
            // Counts finished futures on each pass and pushes progress only when the count rises,
            // e.g. with 5 tasks and 3 done it calls updateComplete(3) once; with no configs the
            // loop never runs.
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                complete = endCount;
                getProgress().updateComplete(complete);
            }
        }
        // By this point every future is done, so get() returns at once; a task that threw is
        // logged and counts as a failure. allMatch stops at the first false and is true for an
        // empty list.
        boolean isAllSuccess = futures.stream().allMatch(f -> {
            try {
                return f.get().isSuccess();
            } catch (Exception e) {
                log.error("执行出错：", e);
                return false;
            }
        });
        // 若为0则只执行检查，不回写结果
        if (getExecuteContext().getProjectId() == 0) {
            // 只是执行
            getProgress().complete();
            return;
        }
        // Project id 0 has already returned, so a real project record is loaded here.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(), getExecuteContext().getProjectFormId());
        DynamicObjectCollection checkEntryList = project.getDynamicObjectCollection("checktreeentryentity");
        boolean isAll = true;
        // 判断项目单中所有的检查项是否都有log，有一个没有修改项目状态为待检查
        for (DynamicObject checkEntry : checkEntryList) {
            String status = checkEntry.getString("checkstatus");
            if (!"D".equals(status) && !"E".equals(status)) {
                isAll = false;
                break;
            }
        }
        if (project != null) {
            // Status D needs both all tasks successful and all entries in D or E; any other case
            // writes C.
            if (isAllSuccess && isAll) {
                project.set("projectstatus", "D");
            } else {
                project.set("projectstatus", "C");
            }
            SaveServiceHelper.save(new DynamicObject[] {project});
        }
        getProgress().complete();
    }

    /**
     * Loads the requested check items by id using the check-item form's metadata and builds one
     * config per loaded record. With a project, the item's variable map is replaced by the project
     * parameters keyed by the item's primary key; an item with no parameter row gets null from the
     * map lookup.
     */
    private List<MigrateCheckItemConfig> getCheckConfMap () {
        List<MigrateCheckItemConfig> checkItemConfigMap = new ArrayList<>(16);
        List<Long> migrateCheckItem = requestParam.getMigrateCheckItem();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(getExecuteContext().getCheckitemFormId());
        DynamicObject[] checkItemDynObjArray = BusinessDataServiceHelper.load(migrateCheckItem.toArray(), type);
        Map<Long, Map<String, Object>> migProjectParams = getMigProjectParams();
        for (DynamicObject obj : checkItemDynObjArray) {
            MigrateCheckItemConfig build = MigrateCheckItemConfig.build(obj);
            // 有项目时使用项目单中的检查参数
            if (getExecuteContext().getProjectId() != 0) {
                Map<String, Object> checkParam = migProjectParams.get((Long) obj.getPkValue());
                build.setVarMap(checkParam);
            }
            checkItemConfigMap.add(build);
        }
        return checkItemConfigMap;
    }

    /**
     * 获取项目中的固定参数
     * @return Map<检查项id, Map<字段tag, 内容>>
     */
    private Map<Long, Map<String, Object>> getMigProjectParams() {
        Map<Long, Map<String, Object>> checkParamMap = new HashMap<>(16);
        // 如果项目单信息
        if (getExecuteContext().getProjectId() != 0) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(), getExecuteContext().getProjectFormId());
            DynamicObjectCollection checkParams = project.getDynamicObjectCollection("checkparamentry");
            for (DynamicObject checkParam : checkParams) {
                // 检查项id
                DynamicObject checkItem = checkParam.getDynamicObject("checkitemvar");
                Map<String, Object> checkParamData = new HashMap<>(16);
                // 自动填充参数  {tag:源表字段}
                String checkParamTag = checkParam.getString("autoparam_tag");
                Map<String, Object> autoParamMaps = JSONObject.parseObject(checkParamTag, Map.class);
                for (Map.Entry<String, Object> map : autoParamMaps.entrySet()) {
                    // The autoFieldMessage entry is skipped, so it never reaches the check
                    // variables.
                    if ("autoFieldMessage".equals(map.getKey())) {
                        continue;
                    }
                    String key = map.getKey();
                    String value = (String) map.getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        // 判断是否多选
                        String[] values = value.split(",");
                        // A fresh ArrayList is used so the list is resizable, unlike the
                        // fixed-size list from Arrays.asList.
                        List<String> valueList = new ArrayList<>(Arrays.asList(values));
                        if (key.contains("imscdmw_")) {
                            // The prefix is cut by its length from the start of the key, e.g.
                            // "imscdmw_billno" becomes "billno".
                            String substring = key.substring("imscdmw_".length());
                            checkParamData.put(substring, valueList);
                        } else {
                            checkParamData.put(map.getKey(), valueList);
                        }
                    }
                }
                checkParamMap.put((Long) checkItem.getPkValue(), checkParamData);
            }
        }
        return checkParamMap;
    }
}
