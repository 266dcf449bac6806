/*
 * Starts one fixed ISC service flow with organization numbers, book type, period range and check
 * currency from the job parameters, then blocks until the flow ends. execute first checks that the
 * flow record exists, then maps the job parameters onto the flow's input variables in their
 * declared order and starts the flow through IscFlowService. It passes the instance id to
 * waitServiceFlowEnd. That loop polls getState with a growing sleep and reports progress, and on
 * each pass checkTerminate looks up the stop flag for this task id and terminates the remote
 * instance when the flag is set. A "C" result (terminated, failed, timed out or stopped) is fed
 * back as errormsg, and "D" means the flow completed.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * description: 预置flow_EAS科目余额核对数据（EAS->星瀚）
 *
 */
public class BalanceCheckdataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BalanceCheckdataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        Map<String, Object> customData = new HashMap<>(16);
        // 服务流程id
        long serviceFlowId = 2225564508888248320L;

        // 如果不存在
        boolean isExist = QueryServiceHelper.exists("isc_service_flow", serviceFlowId);
        // When the flow record is missing, nothing is started: the error goes back as custom data,
        // and BalanceCheckDataHelper.checkIsStop is called with this task's id before returning.
        if (!isExist) {
            customData.put("errormsg", ResManager.loadKDString("服务流程：预置flow_EAS科目余额核对数据（EAS-星瀚）不存在，请重新进行部署。", "BalanceCheckdataTask_0", "imsc-dmw-platform"));
            feedbackCustomdata(customData);
            // 检查终止
            BalanceCheckDataHelper.checkIsStop(taskId);
            return;
        }

        // Insertion order matters here. The values are passed to the start call as a positional
        // list, so each variable keeps the slot of its first put and later puts only replace its
        // value. Two input variables with the same var_name would share one slot.
        Map<String, Object> useSetMap = new LinkedHashMap<>(8);
        // 加载服务流程的配置信息
        DynamicObject flowDynObj = BusinessDataServiceHelper.loadSingle("isc_service_flow",
                "id,number,name,is_released,enable,var_category,var_type,var_name,is_input_param,default_value,is_output_param",
                new QFilter("id", "=", serviceFlowId).toArray());

        // 子任务作业数据获取到的组织编码、账簿类型、开始期间、结束期间、核算币别
        List<String> orgNumberList = (List<String>) param.get("orgNumberList");
        // These come straight from the job parameters, so a missing key puts null into the
        // matching flow variable.
        String booktypenumber = (String) param.get("booktypenumber");
        String startperiodnumber = (String) param.get("startperiodnumber");
        String endperiodnumber = (String) param.get("endperiodnumber");
        String checkcurrencynumber = (String) param.get("checkcurrencynumber");
        String taskid = taskId;

        // 组装输入参数
        DynamicObjectCollection params = flowDynObj.getDynamicObjectCollection("variables");
        // Only variables flagged is_input_param are passed. Each one starts with its
        // default_value, and the six names checked below are overridden by job parameters, while
        // any other input keeps its default.
        for (DynamicObject p : params) {
            if (p.getBoolean("is_input_param")) {
                String paramName = p.getString("var_name");
                String paramDefValue = p.getString("default_value");
                useSetMap.put(paramName, paramDefValue);

                // 处理输入参数
                if ("companyNumbers".equals(paramName)) {
                    useSetMap.put(paramName, orgNumberList);
                } else if ("bookTypeNumber".equals(paramName)) {
                    useSetMap.put(paramName, booktypenumber);
                } else if ("fromPeriodNumber".equals(paramName)) {
                    useSetMap.put(paramName, startperiodnumber);
                } else if ("toPeriodNumber".equals(paramName)) {
                    useSetMap.put(paramName, endperiodnumber);
                } else if ("checkCurrencyNumber".equals(paramName)) {
                    useSetMap.put("checkCurrencyNumber", checkcurrencynumber);
                } else if ("taskid".equals(paramName)) {
                    useSetMap.put("taskid", taskid);
                }
            }
        }

        // 调用服务编排平台服务流程接口
        Object flowInstId = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                new Object[] { DynamicObjectUtils.getString(flowDynObj, "number"), new ArrayList<>(useSetMap.values()) });

        // 返回result
        long procInstId = Long.parseLong(flowInstId.toString());

        // The task id doubles as the batch key under which checkTerminate looks up the stop flag.
        String batch=taskId;

        Tuple<String, Object> result = waitServiceFlowEnd(procInstId,batch);

        // 处理结果
        if ("C".equals(result.item1)) {
            // Only the "C" outcome is reported as an error, and a "D" completion sends no custom
            // data.
            customData.put("errormsg", result.item2.toString());
            feedbackCustomdata(customData);
            BalanceCheckDataHelper.checkIsStop(taskId);
        }
        // Progress is left at 99 whichever way the flow ended.
        feedbackProgress(99);
    }

    /**
     * 等待服务流程结束
     *
     * @param procInstId 流程id
     * @param batch 用于检查终止的标识
     * @return Tuple<String,Object>
     */
    private Tuple<String, Object> waitServiceFlowEnd(final long procInstId, final String batch) {
        // Polling starts at 500 ms and grows through getSleepMillis. lastTs marks the start of
        // waiting and is never reset, so the created/waiting timeout counts from the first poll.
        int interval = 500;
        long lastTs = System.currentTimeMillis();
        byte waitSeq = 0;
        int pecent = 1;

        while(true) {
            // The stop flag is checked first on every pass, so a stop request takes precedence
            // over whatever state the flow reports.
            if (this.checkTerminate(procInstId, batch)) {
                return new Tuple("C", ResManager.loadKDString("已终止", "BalanceCheckdataTask_1", "imsc-dmw-platform"));
            }

            // 获取服务流程状态信息
            Map<String, Object> stateInfo = this.getFlowServiceState(procInstId);
            String state = (String)stateInfo.get("state");

            // 已创建/调度中
            if (IscFlowStatus.CREATED.equals(state) || IscFlowStatus.WAITING.equals(state)) {
                // Only instances still created or waiting are timed out. Any state not listed in
                // this chain just keeps the loop polling.
                if (System.currentTimeMillis() - lastTs > BalanceCheckDataHelper.getDeafultTimeOut()) {
                    String msg = String.format(
                            ResManager.loadKDString("%s服务流程长时间等待后仍处于创建状态而未开始执行，请到流程实例中查看执行状态。",
                                    "BalanceCheckdataTask_2", "imsc-dmw-platform"),
                            procInstId);
                    return new Tuple("C", msg);
                }
            // 终止
            } else if (IscFlowStatus.TERMINATED.equals(state)|| IscFlowStatus.FAILED.equals(state)) {
                // 失败
                String errMsg = IscFlowStatus.TERMINATED.equals(state)
                        ? ResManager.loadKDString("流程实例已被终止", "BalanceCheckdataTask_3",
                        "imsc-dmw-platform")
                        : ResManager.loadKDString("流程实例已失败",
                        "BalanceCheckdataTask_4", "imsc-dmw-platform");
                // Terminated instances take their message from CONTROL log entries and failed ones
                // from ERROR entries. The newest entry's content_tag replaces the default message
                // when such an entry exists.
                String logType = IscFlowStatus.TERMINATED.equals(state) ? "CONTROL" : "ERROR";

                // 获取日志内容
                QFilter[] filters = new QFilter[]{new QFilter("type", "=", logType), new QFilter("proc_inst", "=", procInstId)};
                String selectProperties = "id, content,content_tag";
                String sorts="created_time desc";
                DynamicObjectCollection logObjs=QueryServiceHelper.query("isc_sf_proc_log", selectProperties, filters, sorts, 1);
                if(!logObjs.isEmpty()) errMsg = logObjs.get(0).getString("content_tag");
                return new Tuple("C", errMsg);
            } else {
                // 完成
                if (IscFlowStatus.COMPLETE.equals(state)) {
                    // Completion is the only exit reported as "D", and it carries an empty
                    // message.
                    return new Tuple("D", "");
                }
            }

            try {
                // 等待
                BalanceCheckDataHelper.sleep(interval);
            } catch (InterruptedException e) {
                // waitSeq is compared before it is incremented, so a few interrupted sleeps are
                // tolerated. Once it exceeds BalanceCheckDataHelper.getIndexThree(), the wait is
                // aborted with a KDBizException that carries the interruption as a suppressed
                // cause.
                if (waitSeq++ > BalanceCheckDataHelper.getIndexThree()) {
                    String errMsg = ResManager.loadKDString("%1$s服务流程已经被多次中断，无法继续执行，请稍后重试 %2$s", "BalanceCheckdataTask_5", "imsc-dmw-platform");
                    KDBizException ke = new KDBizException(String.format(errMsg, procInstId, e.getMessage()));
                    ke.addSuppressed(e);
                    throw ke;
                }

                // Below that limit, the interrupt flag is restored and polling continues.
                Thread.currentThread().interrupt();
            }

            // The interval grows by 13/10 per pass and settles at 5000 ms.
            interval = this.getSleepMillis(interval, 5000);

            // Progress rises by 5 per poll from 1 (6, 11, … 96 after 19 polls). From the 20th
            // poll, at 101, it is held at 99, so the wait never reports 100.
            pecent=pecent+5;

            if(pecent >= 100) {
                // 反馈进度
                feedbackProgress(99);
            }else{
                // 反馈进度
                feedbackProgress(pecent);
            }

        }
    }

    /**
     * 检查终止
     * @param procInstId 流程id
     * @param batch 用于检查终止的标识
     */
    private boolean checkTerminate(final long procInstId, final String batch) {
        // The stop flag is looked up by batch, the task id.
        boolean isStop = BalanceCheckDataHelper.isStop(batch);
        // Termination is only attempted for a non-zero instance id. The stop flag is returned
        // whether or not termination succeeded, so the caller stops waiting either way.
        if (isStop && procInstId != 0L) {
            // 调用管理流程服务接口，终止服务流程
            boolean success = (boolean) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                    "terminate", new Object[] { procInstId});
            if (!success) {
                logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", procInstId));
            }
        }

        return isStop;
    }

    /**
     * waitServiceFlowEnd reads only the state key of the returned map.
     */
    private Map<String, Object> getFlowServiceState(final long procInstId) {
        // 调用管理流程服务接口，获取服务流程的状态信息
        return (Map) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState",
                new Object[] { procInstId });
    }

    /**
     * 获得休眠时间
     *
     * @param beginMillis 当前休眠时间
     * @param maxMillis 最大休眠时间
     * @return int
     */
    private int getSleepMillis(final int beginMillis, final int maxMillis) {
        // Integer arithmetic: 500 gives 650, then 845, 1098, 1427, 1855, 2411, 3134, 4074 and
        // 5296. Since the cap only applies once the input has reached it, one step can overshoot
        // it before every later call returns 5000.
        return beginMillis >= maxMillis ? maxMillis : beginMillis * 13 / 10;
    }

    /**
     * 流程实例状态类
     */
    private static class IscFlowStatus {
        // 已创建/调度中
        public static final String CREATED = "Created";
        /**
         * The state string from getState is compared with case-sensitive equals, and this value
         * together with CREATED counts as not yet started for the timeout.
         */
        public static final String WAITING = "Waiting";

        // 失败
        public static final String FAILED = "Failed";

        // 完成
        public static final String COMPLETE = "Complete";

        // 终止
        public static final String TERMINATED = "Terminated";
    }
}
