// The stand-in's integration services ("isc"/"iscb"): SQL runs on the source database (SourceDb); a started
// service flow or data-copy execution ends at once with the state and output that the run's input data gives
// on its flow or trigger object (fields run_state, run_output; a trigger's row counts total_count, success_count,
// failed_count, ignored_count), complete with no output otherwise; a solution deploy ends in the state the
// input's answer for it gives, SUCCESS otherwise. A started flow is kept as an "isc_sf_proc_inst" object (flow
// number, state, input values as JSON).
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Isc {
    private static final Map<Long, Map<String, Object>> FLOWS = new ConcurrentHashMap<>();

    private Isc() {
    }

    public static Object invoke(String service, String method, Object[] args) {
        switch (service + "." + method) {
            case "IscApicService.invokeScriptApi2":
                Map<?, ?> api = (Map<?, ?>) args[1];
                return SourceDb.query((String) api.get("sql"), toLong(api.get("limit")));
            case "ISCDataCopyService.executeQuerySQL":
                return SourceDb.query((String) args[1], toLong(args[4]));
            case "ISCDataCopyService.testConnection":
                return testConnection((String) args[0]);
            case "ISCDataCopyService.deployConnection":
                return result(true, null);
            case "ISCDataCopyService.execute":
                return startExecution((String) args[0]);
            case "ISCDataCopyService.getExecutionStateById":
                DynamicObject exec = BusinessDataServiceHelper.loadSingle(args[0], "isc_data_copy_execution");
                Map<String, Object> state = new HashMap<>(4);
                state.put("state", exec.getString("state"));
                state.put("remark", exec.getString("remark"));
                return state;
            case "ISCDataCopyService.cancelExecution":
                return result(false, "execution has ended");
            case "IscFlowService.start":
            case "IscFlowService.start2":
                return startFlow((String) args[0], args.length > 1 ? args[1] : null);
            case "IscFlowService.execute":
                return FLOWS.get(startFlow((String) args[0], args.length > 1 ? args[1] : null));
            case "IscFlowService.getState":
                return FLOWS.get(toLong(args[0]));
            case "IscFlowService.terminate":
                return Boolean.FALSE;
            case "IscSolutionService.selectDeploy":
                return deploy(args[1]);
            default:
                Object answer = Services.answer(service, method, args);
                return answer != null || !"IscSolutionService.subscribe".equals(service + "." + method) ? answer
                    : result(true, null);
        }
    }

    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        result.put("msg", message);
        return result;
    }

    private static DynamicObject byNumber(String entity, String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,run_state,run_output",
            new QFilter("number", "=", number).toArray());
        return found.length == 0 ? null : found[0];
    }

    private static Map<String, Object> testConnection(String linkNumber) {
        if (!QueryServiceHelper.exists("isc_database_link", new QFilter("number", "=", linkNumber).toArray())) {
            return result(false, "no database link " + linkNumber);
        }
        try {
            SourceDb.query("select 1 as c", 1);
            return result(true, null);
        } catch (RuntimeException e) {
            return result(false, e.getMessage());
        }
    }

    private static Map<String, Object> startExecution(String triggerNumber) {
        DynamicObject trigger = byNumber("isc_data_copy_trigger", triggerNumber);
        if (trigger == null) {
            return result(false, "no data copy trigger " + triggerNumber);
        }
        String state = trigger.getString("run_state") == null ? "S" : trigger.getString("run_state");
        DynamicObject exec = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        long id = DB.genLongId("isc_data_copy_execution");
        exec.set("id", id);
        exec.set("number", triggerNumber + "-" + id);
        exec.set("state", state);
        exec.set("remark", trigger.getString("run_output"));
        for (String count : new String[] {"total_count", "success_count", "failed_count", "ignored_count"}) {
            exec.set(count, trigger.getInt(count));
        }
        List<DynamicObject> saved = new ArrayList<>();
        saved.add(exec);
        if ("F".equals(state) || "P".equals(state)) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
            log.set("id", DB.genLongId("isc_data_copy_exec_log"));
            log.set("data_copy_execution", id);
            log.set("state", "F");
            log.set("message", trigger.getString("run_output"));
            log.set("created_time", new Date());
            saved.add(log);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        Map<String, Object> result = result(true, null);
        result.put("execution_number", exec.getString("number"));
        return result;
    }

    private static long startFlow(String flowNumber, Object inputs) {
        DynamicObject flow = byNumber("isc_service_flow", flowNumber);
        long id = DB.genLongId("isc_sf_proc_inst");
        String state = flow == null ? "Failed" : flow.getString("run_state") == null ? "Complete" : flow.getString("run_state");
        String output = flow == null ? "no service flow " + flowNumber : flow.getString("run_output");
        Map<String, Object> inst = new HashMap<>(4);
        inst.put("state", state);
        inst.put("output", output == null ? new HashMap<>() : Services.parse(output));
        FLOWS.put(id, inst);
        DynamicObject procInst = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        procInst.set("id", id);
        procInst.set("flow", flowNumber);
        procInst.set("state", state);
        procInst.set("inputs", com.alibaba.fastjson.JSON.toJSONString(inputs));
        SaveServiceHelper.save(new DynamicObject[] {procInst});
        if ("Failed".equals(state) || "Terminated".equals(state)) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
            log.set("id", DB.genLongId("isc_sf_proc_log"));
            log.set("type", "Failed".equals(state) ? "ERROR" : "CONTROL");
            log.set("proc_inst", id);
            log.set("content", output);
            log.set("content_tag", output);
            log.set("created_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
        return id;
    }

    private static long deploy(Object schemeIds) {
        Object scheme = ((List<?>) schemeIds).get(0);
        Object answer = Services.answer("IscSolutionService", "selectDeploy", new Object[] {scheme});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
        long billId = DB.genLongId("isc_dts_solution_deploy");
        bill.set("id", billId);
        bill.set("billno", "DEPLOY-" + billId);
        DynamicObject res = bill.getDynamicObjectCollection("main_resources").addNew();
        res.set("main_state", answer == null ? "SUCCESS" : String.valueOf(answer));
        res.set("main_res_number", String.valueOf(scheme));
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
        long jobId = DB.genLongId("isc_job_inst");
        job.set("id", jobId);
        job.set("job_owner", billId);
        SaveServiceHelper.save(new DynamicObject[] {bill, job});
        return jobId;
    }
}
