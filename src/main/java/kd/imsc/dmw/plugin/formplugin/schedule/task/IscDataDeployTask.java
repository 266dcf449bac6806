/*
 * Subscribes a list of solution packages, then deploys their schemes one at a time through
 * IscSolutionService, pushing a shared result map to the client after each step. execute runs
 * onlineSubscribe before onlineDeployment. Both write into the same resultMap: failed package ids,
 * failed scheme ids, a combined errMsg, percent and finally isEnd. After each deployment call,
 * queryTask polls the solution deploy record until its state leaves READY or the query limit is
 * reached. Exceptions inside each service call are caught and recorded, and the loop moves on to
 * the next item.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.MathUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * <p>描述：isc数据部署调度任务
 */
public class IscDataDeployTask extends AbstractTask {

    /**
     * These are states of the deploy record's main resource: READY keeps polling, and FAILED
     * produces an error message.
     */
    private static final String READY = "READY";
    private static final String FAILED = "FAILED";

    /**
     * At most 5000 polls 100 ms apart bound one scheme's wait to about 500 seconds of sleep, plus
     * query time.
     */
    private static final int MAX_QUERY_TIMES = 5000;
    private static final long QUERY_INTERVAL = 100L;

    private static final Log logger = LogFactory.getLog(IscDataDeployTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {

        // 进度
        Map<String, Object> resultMap = new HashMap<>(8);
        // 默认进度
        resultMap.put("percent", 0);

        // 方案包列表
        List<Object> packagefilteredIdList = (List) map.get("packageIdList");
        Map<String, List<String>> packsourceMap = (Map) map.get("schemeIdMap");
        // sum_cache is the total number of schemes to deploy and serves as the denominator for
        // percent, so the key must be present for the int cast.
        int sum_cache = (int) map.get("sum_cache");

        onlineSubscribe(packagefilteredIdList, resultMap);
        onlineDeployment(sum_cache, packsourceMap, resultMap);
    }

    /**
     * 方案包订阅
     *
     * @param packageFilteredIdList 方案包id列表
     * @param resultMap 结果数据
     */
    public void onlineSubscribe(List<Object> packageFilteredIdList, Map<String, Object> resultMap) {
        // 订阅
        for (Object o : packageFilteredIdList) {
            Long tempId = Long.valueOf(o.toString());
            // computeIfAbsent puts an empty failure list into resultMap on the first package, so
            // the key is present even when every subscription succeeds.
            List<Long> packageIdList = (List<Long>) resultMap.computeIfAbsent("packageIdList", k -> new ArrayList<>());
            try {
                Map<String, Object> reMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "IscSolutionService", "subscribe", new Object[]{tempId});
                Object success = reMap.get("success");
                // A response with success false counts as a failed subscription. Only its msg is
                // logged, and it is not added to errMsg.
                if (!(boolean) success) {
                    logger.error((String) reMap.get("msg"));
                    // 记录订阅失败的方案包
                    packageIdList.add(tempId);
                    resultMap.put("packageIdList", packageIdList);
                }
            } catch (Exception e) {
                logger.error(e);
                // 默认错误信息 = e的message
                StringBuilder errMsg = new StringBuilder(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                if (resultMap.containsKey("errMsg")) {
                    errMsg.append('\n').append(resultMap.get("errMsg"));
                }

                resultMap.put("errMsg", errMsg);
                // 记录订阅失败的方案包
                packageIdList.add(tempId);
                resultMap.put("packageIdList", packageIdList);
            }

            // 实时反馈
            feedbackCustomdata(resultMap);

        }
    }

    /**
     * 方案部署
     *
     * @param sum_cache 待部署的方案总数
     * @param packsourceMap 方案包id与方案id列表的映射
     * @param resultMap 结果数据
     */
    public void onlineDeployment(int sum_cache, Map<String, List<String>> packsourceMap, Map<String, Object> resultMap) {
        // 解决方案部署
        if (sum_cache == 0) {
            // 进度=完成
            resultMap.put("percent", 100);
            // With nothing to deploy, the task reports 100 percent and returns without setting
            // isEnd.
            feedbackCustomdata(resultMap);
            return;
        }

        // 部署成功的方案数
        int successNum = 0;
        // 进度
        int percent = 0;

        // When CommonUtils.isNull rejects the map, progress is reported as 0 with an explanatory
        // errMsg, and isEnd is again left unset.
        if (CommonUtils.isNull(packsourceMap)) {
            resultMap.put("errMsg", ResManager.loadKDString("无方案包，请检查对象是否绑定方案包。", "IscDataDeployTask_0", "imsc-dmw-platform"));
            // 进度 = 0
            feedbackProgress(0);
            feedbackCustomdata(resultMap);
            return;
        }

        for (Map.Entry<String, List<String>> entry : packsourceMap.entrySet()) {
            List<String> sourceIdList = entry.getValue();
            for (String sourceId : sourceIdList) {
                // 依次部署
                List<String> tempIdList = Collections.singletonList(sourceId);
                try {
                    // Map keys are package ids held as strings. Each scheme is deployed alone as a
                    // one-element list so its outcome can be tracked separately. Inside this block
                    // the local taskId is the deploy job id returned by selectDeploy and hides the
                    // inherited task id.
                    Long packageId = Long.parseLong(entry.getKey());
                    long taskId = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscSolutionService",
                            "selectDeploy", new Object[]{packageId, tempIdList});

                    DynamicObject jobInst = BusinessDataServiceHelper.loadSingle(taskId, "isc_job_inst");
                    String errMsg = queryTask(jobInst);
                    // An empty message counts as success. For example, with sum_cache 4 the second
                    // success computes calculatePercentage(2, 4).
                    if (StringUtils.isEmpty(errMsg)) {
                        ++successNum;
                        percent = MathUtils.calculatePercentage(successNum, sum_cache);
                    } else {
                        // A failure leaves successNum and percent unchanged and records the scheme
                        // id.
                        buildErrMsg(resultMap, errMsg, sourceId, sum_cache, successNum);
                    }
                    resultMap.put("percent", percent);
                } catch (Exception e) {
                    logger.error(e);
                    String eMsg = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
                    buildErrMsg(resultMap, eMsg, sourceId, sum_cache, successNum);
                }
                // Progress and the result map are pushed after every scheme, whether it succeeded
                // or not.
                feedbackProgress(percent);
                feedbackCustomdata(resultMap);
            }

        }

        // isEnd is set only after every scheme in the map has been tried.
        resultMap.put("isEnd", true);
        feedbackCustomdata(resultMap);
    }


    /**
     * Puts msg before any earlier errMsg, adds sourceId to the failed-scheme list under
     * schemeIdList, and recomputes percent from the successes so far. sourceId must parse as a
     * long.
     */
    private void buildErrMsg(Map<String, Object> resultMap, String msg, String sourceId, int sum_cache, int successNum) {
        StringBuilder errMsg = new StringBuilder(msg);
        if (resultMap.containsKey("errMsg")) {
            errMsg.append('\n').append(resultMap.get("errMsg"));
        }

        List<Long> errIdList = new ArrayList<>(8);
        if (resultMap.containsKey("schemeIdList")) {
            errIdList = (List<Long>) resultMap.get("schemeIdList");
        }

        errIdList.add(Long.valueOf(sourceId));
        int percent = MathUtils.calculatePercentage(successNum, sum_cache);

        resultMap.put("schemeIdList", errIdList);
        resultMap.put("errMsg", errMsg);
        resultMap.put("percent", percent);
    }


    /**
     * 查询任务
     *
     * @param jobInst 部署作业实例
     */
    private String queryTask(DynamicObject jobInst) throws InterruptedException {
        // The job instance's job_owner holds the id of the solution deploy record that is polled
        // here.
        QFilter deployFilter = new QFilter("id", "=", jobInst.getLong("job_owner"));
        boolean isReady = true;

        int queryTimes = 0;
        String state = "";
        String billno = "";
        // Polling continues only while the state is READY. Any other state ends it, including the
        // null state read when no record is found.
        while (isReady && queryTimes < MAX_QUERY_TIMES) {
            DynamicObject deploy = QueryServiceHelper.queryOne("isc_dts_solution_deploy", "" +
                            "billno," +
                            "main_resources.main_state," +
                            "main_resources.main_res_number," +
                            "main_resources.main_res_name",
                    new QFilter[]{deployFilter});

            state = deploy != null ? deploy.getString("main_resources.main_state") : null;
            billno = deploy != null ? deploy.getString("billno") : null;
            isReady = READY.equals(state);
            if (isReady) {
                TimeUnit.MILLISECONDS.sleep(QUERY_INTERVAL);
            }
            queryTimes++;
        }

        // Reaching the limit is reported as a timeout with the last billno read, and this check
        // comes before the FAILED check.
        if (queryTimes >= MAX_QUERY_TIMES) {
            // 错误信息：部署超时，详细堆栈请查方案部署（isc_dts_solution_deploy），任务编号：%s。
            return ResManager.loadKDString("部署超时，详细堆栈请查方案部署（isc_dts_solution_deploy），任务编号：%s。", "IscDataDeployTask_1", "imsc-dmw-platform", billno);
        }

        // Only FAILED produces an error. Every other state, including a missing record, returns an
        // empty message, which the caller counts as success.
        if (FAILED.equals(state)) {
            // 错误信息：部署失败，详细堆栈请查方案部署（isc_dts_solution_deploy），任务编号：%s。
            return ResManager.loadKDString("部署失败，详细堆栈请查方案部署（isc_dts_solution_deploy），任务编号：%s。", "IscDataDeployTask_2", "imsc-dmw-platform", billno);
        }

        return "";
    }
}
