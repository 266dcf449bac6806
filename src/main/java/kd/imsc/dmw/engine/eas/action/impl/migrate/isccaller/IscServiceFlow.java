/*
 * Starts an integration-cloud service flow for one migration scheme, blocks until the flow ends,
 * and reports the outcome as a status code. doExcute wraps iscFlowDeal. iscFlowDeal checks for
 * termination, builds the flow's input map from the scheme's variables and the migration context,
 * marks the execution "B", then calls start2 and keeps the returned instance id. wait2End then
 * polls getState, mapping the flow state to "C" or "D" with a message. Each poll first calls
 * checkTerminate, so a stop request in the context also terminates the remote instance.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.consts.IscConst;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @description:
 * 调用集成服务流程
 */
public class IscServiceFlow extends AbstractIscScheme {

    private static final Log logger = LogFactory.getLog(IscServiceFlow.class);

    protected IscServiceFlow(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(executeType, schemeType, config, context);
    }

    @Override
    public String doExcute() {
        // Stays "D" whenever iscFlowDeal throws, because it is only reassigned on a normal return,
        // so any exception is recorded as a failed outcome with the exception's message.
        String resultStatus = "D";
        try {
            resultStatus = iscFlowDeal();
        } catch (Exception e) {
            logger.error("调用集成服务失败:", e);
            updateExcutionStatus(resultStatus, e.getMessage());
        }
        return resultStatus;
    }

    private String iscFlowDeal() {
        //	1.	校验是否有终止标识isTerminate,若为true,直接更新执行结果，结束;
        if (checkTerminate()) {
            updateExcutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform"));
            return "D";
        }

        //2.	拼接入参; --schemeParam
        Map<String, Object> schemeParam = new LinkedHashMap(8);
        Set<String> easBosTypes = getAllEASBosTypes();
        DynamicObjectCollection params = this.config.getObj().getDynamicObjectCollection("variables");
        // Only variables flagged as input parameters are passed. Each first gets its
        // default_value, and four reserved names then replace that default with a runtime value,
        // e.g. easbostypes becomes the Set of EAS BOS types and isIgnoreExistData becomes the
        // integer 1 or 0 instead of a string.
        for (DynamicObject param : params) {
            if (param.getBoolean("is_input_param")) {
                String name = param.getString("var_name");
                String value = param.getString("default_value");
                schemeParam.put(name, value);

                if ("easbostypes".equals(name)) {
                    schemeParam.put(name, easBosTypes);
                    continue;
                }
                if ("migobjnumber".equals(name)) {
                    String migNumber = getMigNumber();
                    schemeParam.put(name, migNumber);
                    continue;
                }
                if ("isIgnoreExistData".equals(name)) {
                    schemeParam.put(name, this.config.isIgnoreExistData() ? 1 : 0);
                    continue;
                }
                if ("invalidatastatus".equals(name)) {
                    schemeParam.put(name, this.config.getInvalidatastatus());
                }
            }
        }
        String companyNum = this.context.getCompanyNumber();
        // Company keys are sent only for a specific company. When the number is "*" or empty, org,
        // companyNumber and companyNumberArray are left out of the map entirely.
        if (!"*".equals(companyNum) && StringUtil.isNotEmpty(companyNum)) {
            schemeParam.put("org", this.context.getCompanyNumber());
            schemeParam.put("companyNumber", this.context.getCompanyNumber());
            schemeParam.put("companyNumberArray", this.context.getCompanyNumberArray());
        }

        // Period keys are sent whatever the company scope; period and fromPeriodNumber carry the
        // same value.
        schemeParam.put("period", this.context.getFromPeriodNumber());
        schemeParam.put("fromPeriodNumber",this.context.getFromPeriodNumber());
        schemeParam.put("fromBillDate", this.context.getFromDateNumber());

        //3.	更新执行状态为执行中
        updateExcutionStatus("B", "");

        // Defaults to "D" so that a null reply from start2 is recorded as failed, with the retry
        // hint, instead of entering the polling loop.
        String resultStatus = "D";
        Object invokeResult = null;
        invokeResult = DispatchServiceHelper.invokeBizService("isc",
                "iscb",
                "IscFlowService",
                "start2",
                new Object[]{this.config.getSchemeNumber(), schemeParam});
        if (invokeResult != null) {
            // The reply from start2 is taken as the flow instance id. It is stored before polling
            // because getState, terminate and the log queries all key on it, and updateExcutionId
            // writes it to the execution record.
            this.instanceId = (Long) invokeResult;
            updateExcutionId();
            Tuple<String, String> result = wait2End();
            resultStatus = result.item1;
            updateExcutionStatus(result.item1, result.item2);
        } else {
            updateExcutionStatus(resultStatus, ResManager.loadKDString("集成云服务流程远程调用失败，请稍后重试或手工启动服务流程", "IscFlowCaller_1", "imsc-dmw-platform"));
        }
        return resultStatus;
    }

    @Override
    public Tuple<String, String> wait2End() {
        // Polling starts with a 500 ms sleep between getState calls, and the delay is recomputed
        // by getDynamicSleepMillis after each sleep.
        int sleepMillis = 500;
        long startTime = System.currentTimeMillis();
        // Counts interrupted sleeps. An interrupt does not end the wait until the count taken
        // before the increment exceeds 3.
        byte interruptedCount = 0;
        String resultStatus;

        // Termination is checked before every poll, so a stop request ends the wait through the
        // return after the loop, with "D" and the terminated message.
        while (!checkTerminate()) {
            Map<String, Object> execution = doIscService();
            String state = (String) execution.get("state");
            // Created and Waiting mean the instance has not begun. Any other state without a
            // matching branch below, such as Running, falls through to sleep and poll again, with
            // no timeout.
            if (!IscFlowStatus.CREATED.equals(state) && !IscFlowStatus.WAITING.equals(state)) {
                if (IscFlowStatus.TERMINATED.equals(state)) {
                    String errorMsg = ResManager.loadKDString("流程实例已被终止", "IscFlowCaller_3", "imsc-dmw-platform");
                    // For a terminated instance, the message becomes the content of this
                    // instance's newest CONTROL log, sorted by created_time descending and limited
                    // to one row. The generic text is kept when no such log exists.
                    QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "CONTROL"), new QFilter("proc_inst", "=", this.instanceId)};
                    DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                    if (!logObjs.isEmpty()) {
                        errorMsg = logObjs.get(0).getString("content");
                    }
                    return new Tuple("D", errorMsg);
                }

                if (IscFlowStatus.FAILED.equals(state)) {
                    String errorMsg = ResManager.loadKDString("流程实例已失败", "IscFlowCaller_4", "imsc-dmw-platform");
                    // Same lookup as the terminated case, but it takes the newest ERROR log entry
                    // of the instance.
                    QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "ERROR"), new QFilter("proc_inst", "=", this.instanceId)};
                    DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log", "id, content", qFilters, "created_time desc", 1);
                    if (!logObjs.isEmpty()) {
                        errorMsg = logObjs.get(0).getString("content");
                    }
                    return new Tuple("D", errorMsg);
                }
                if (IscFlowStatus.COMPLETE.equals(state)) {
                    resultStatus = "C";
                    return new Tuple(resultStatus, "");
                }
            } else if (System.currentTimeMillis() - startTime > IscConst.DEFAULT_TIMEOUT) {
                resultStatus = "D";
                String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转", "IscFlowCaller_2", "imsc-dmw-platform"), this.instanceId);
                return new Tuple(resultStatus, message);
            }

            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Trace: interrupts one to four raise the count from 0 to 4 and polling continues.
                // On the fifth, previousCount is 4, so a KDBizException with the instance id and
                // interrupt message propagates to doExcute, which records "D".
                byte previousCount = interruptedCount;
                interruptedCount = (byte) (interruptedCount + 1);
                if (previousCount > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s", "IscFlowCaller_5", "imsc-dmw-platform");
                    KDBizException exception = new KDBizException(String.format(message, this.instanceId, e.getMessage()));
                    exception.addSuppressed(e);
                    throw exception;
                }
            }

            sleepMillis = getDynamicSleepMillis(sleepMillis, 5000);
        }

        resultStatus = "D";
        return new Tuple(resultStatus, ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform"));
    }


    private Map<String, Object> doIscService() {
        // Asks the integration service for the instance's current execution map; wait2End reads
        // only its "state" entry.
        Map<String, Object> execution = (Map) DispatchServiceHelper.invokeBizService("isc",
                "iscb",
                "IscFlowService",
                "getState",
                new Object[]{this.instanceId});
        return execution;
    }


    @Override
    public boolean checkTerminate() {
        boolean isTerminate = this.context.isTerminate();
        // The context flag alone decides the return value. The remote terminate call is made only
        // once an instance id is set, and a false reply is only logged.
        if (isTerminate && this.instanceId != 0L) {
            boolean success = (Boolean) DispatchServiceHelper.invokeBizService("isc",
                    "iscb",
                    "IscFlowService",
                    "terminate",
                    new Object[]{this.instanceId});
            if (!success) {
                logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", this.instanceId));
            }
        }

        return isTerminate;
    }

    static class IscFlowStatus {

        /**
         * Compared against the "state" string returned by getState. RUNNING is not tested in
         * wait2End, so that state keeps the loop polling.
         */
        public static final String CREATED = "Created";
        public static final String WAITING = "Waiting";
        public static final String RUNNING = "Running";
        public static final String FAILED = "Failed";
        public static final String COMPLETE = "Complete";
        public static final String TERMINATED = "Terminated";
    }
}
