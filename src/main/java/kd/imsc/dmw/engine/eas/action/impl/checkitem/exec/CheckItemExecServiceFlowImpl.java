/*
 * Runs one check item by starting a service flow, polling it until it ends, and turning the flow's
 * checkResult output into a CheckItemLog. doCheck loads the flow record and asks
 * MigrateCheckItemHelper whether the flow may start. If so, it optionally updates a data source,
 * starts the flow through IscFlowService start2, and hands the instance id to waitServiceFlowEnd.
 * That loop checks for a stop request on the task, queries the flow state and sleeps with a
 * growing interval. It returns a tuple tagged "D" with the checkResult output, or "C" with a
 * message. buildCheckItemLog groups error rows by errortype into id maps and joins the distinct
 * types into the validation text.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemServiceFlowParam;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.IscUtils;

/**
 * @Description 服务流程执行校验项
 */
public class CheckItemExecServiceFlowImpl implements ICheckItemExec{

	private static final Log logger = LogFactory.getLog(CheckItemExecServiceFlowImpl.class);

	/**
	 * Supplies the flow id, check item form id, project form id, database link id and task id read
	 * by doCheck and checkTerminate.
	 */
	private CheckItemServiceFlowParam serviceFlowParam;

	private static final String STATUS_SUCCESS = "A";
	private static final String STATUS_FAIL = "B";

	public CheckItemExecServiceFlowImpl(CheckItemServiceFlowParam serviceFlowParam) {
		this.serviceFlowParam = serviceFlowParam;
	}

	@Override
	public CheckItemLog doCheck() {
		long serviceFlowId = this.serviceFlowParam.getServiceFlowId();
		// 获取流程基本信息
		DynamicObject flowDynObj = BusinessDataServiceHelper.loadSingle("isc_service_flow",
				"id,number,name,is_released,enable,var_category,var_type,var_name,is_output_param",
				new QFilter("id", "=", serviceFlowId).toArray());
		// 校验服务流程是否满足启动条件
		Map<Long,String> releasedErrorMsgMap = MigrateCheckItemHelper.verifyServiceFlowByStart(
				this.serviceFlowParam.getCheckitemFormId(),serviceFlowId,flowDynObj);
		// 服务流程不满足要求
		if(releasedErrorMsgMap.containsKey(serviceFlowId)){
			// A message stored under this flow id means the start check failed, so the flow is
			// never started.
			return buildFailCheckItemLog(releasedErrorMsgMap.get(serviceFlowId));
		}
		// 传入了数据连接Id时更新数据源
		if(this.serviceFlowParam.getDbLinkId() > 0) {
			// Runs only for a positive link id; zero or a negative id leaves the data source as it
			// is.
			IscUtils.updateDatasource(this.serviceFlowParam.getDbLinkId(), this.serviceFlowParam.getProjectFormId());
		}
		Map<String, Object> paramMap = new HashMap<>(8);
		// The flow is started by its number with an empty parameter map.
		Object invokeResult = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start2",
				new Object[]{DynamicObjectUtils.getString(flowDynObj, "number"), paramMap});
		// The start2 result is read through its string form, so a non-numeric reply throws
		// NumberFormatException here.
		long instanceId = Long.parseLong(invokeResult.toString());
		// 等待并获取服务流程结束后的结果
		final Tuple<String, Object> resultTuple = waitServiceFlowEnd(instanceId);
		// "D" means the flow completed; every "C" result carries a message in item2 that becomes
		// the failure text.
		if("D".equals(resultTuple.item1)) {
			if(resultTuple.item2 != null) {
				Map<Object, Object> checkResult = (Map<Object, Object>)resultTuple.item2;
				return buildCheckItemLog(checkResult);
			}else {
				// Completed, but the flow output had no checkResult value.
				CheckItemLog checkItemLog = new CheckItemLog();
				checkItemLog.setStatus(STATUS_FAIL);
				checkItemLog.setValidateInfo(ResManager.loadKDString("服务流程中的变量【checkResult】未设置值返回。",
						"CheckItemExecServiceFlowImpl_0", "imsc-dmw-platform"));
				return checkItemLog;
			}
		}else{
			CheckItemLog checkItemLog = new CheckItemLog();
			checkItemLog.setStatus(STATUS_FAIL);
			checkItemLog.setValidateInfo(resultTuple.item2.toString());
			return checkItemLog;
		}
	}

	/**
	 * Keys read from the checkResult map produced by the flow.
	 */
	private static final String STATUS  = "status", SRCERRORDATA = "srcErrorData", DESTERRORDATA = "destErrorData",
			PARAMMAP = "paramMap", ERRORTYPE = "errortype";

	private CheckItemLog buildFailCheckItemLog(String errorMsg){
		CheckItemLog log = new CheckItemLog();
		log.setStatus(STATUS_FAIL);
		log.setValidateInfo(errorMsg);
		return log;
	}

	private CheckItemLog buildCheckItemLog(Map<Object, Object> checkResult) {
		CheckItemLog checkItemLog = new CheckItemLog();
		// Parses the string form of the value. Boolean true or the text "true" in any case gives
		// "A"; null, a missing key or anything else gives "B".
		String status = Boolean.parseBoolean(String.valueOf(checkResult.get(STATUS))) ? "A":STATUS_FAIL;
		checkItemLog.setStatus(status);
		// Holds each distinct errortype once, in first-seen order, across both the source and
		// destination lists.
		List<String>errorTypeList=new ArrayList<>(16);
		List<Map<String, Object>> srcErrorDataList = (List<Map<String, Object>>)checkResult.get(SRCERRORDATA);
		if(!CommonUtils.isNull(srcErrorDataList)){
			List<Map<String, Object>> fixSrcSysDataList = new ArrayList<>(16);
			Map<String, List<Object>> errorSrcSysIdMap = new HashMap<>(16);
			int srcCount =0;
			for (Map<String, Object> srcErrorDataMap : srcErrorDataList) {
				// Only the first 1000 source rows are kept. With 1500 rows, the id map and the fix
				// list both get 1000 entries.
				if(srcCount >= 1000) {
					break;
				}
				fixSrcSysDataList.add(srcErrorDataMap);
				// String.valueOf turns a missing errortype into the text "null", so such rows are
				// grouped under that key.
				String errortype = String.valueOf(srcErrorDataMap.get(ERRORTYPE));
				List<Object> idList = errorSrcSysIdMap.get(errortype);
				if(CommonUtils.isNull(idList)) {
					idList = new ArrayList<>(16);
				}
				// Rows {id 1, X}, {id 2, X}, {id 3, Y} give the map {X: [1, 2], Y: [3]}.
				idList.add(srcErrorDataMap.get("id"));
				errorSrcSysIdMap.put(errortype,idList);
				srcCount++;
				if(!errorTypeList.contains(errortype)){
					errorTypeList.add(errortype);
				}
			}
			checkItemLog.setErrorSrcSysIdMap(errorSrcSysIdMap);
			checkItemLog.setFixSrcSysDataList(fixSrcSysDataList);
		}
		List<Map<String, Object>> destErrorDataList = (List<Map<String, Object>>)checkResult.get(DESTERRORDATA);
		if(!CommonUtils.isNull(destErrorDataList)){
			Map<String, List<Object>> errorXhIdMap = new HashMap<>(16);
			int destCount =0;
			for (Map<String, Object> destErrorDataMap : destErrorDataList) {
				// The cap limits only the destination id map; the fix list set below receives the
				// whole destErrorDataList.
				if(destCount >= 1000) {
					break;
				}
				String errortype = String.valueOf(destErrorDataMap.get(ERRORTYPE));
				List<Object> idList = errorXhIdMap.get(errortype);
				if(CommonUtils.isNull(idList)) {
					idList = new ArrayList<>(16);
				}
				idList.add(destErrorDataMap.get("id"));
				errorXhIdMap.put(errortype,idList);
				destCount++;
				if(!errorTypeList.contains(errortype)){
					errorTypeList.add(errortype);
				}
			}
			checkItemLog.setErrorXhIdMap(errorXhIdMap);
			checkItemLog.setFixXhSysDataList(destErrorDataList);
		}
		// Types are joined with no separator: X then Y gives "XY", and the text is empty when no
		// error rows exist.
		StringBuilder validateInfoBuilder = new StringBuilder();
		for(String errorType:errorTypeList){
			validateInfoBuilder.append(errorType);
		}
		checkItemLog.setValidateInfo(validateInfoBuilder.toString());
		checkItemLog.setParamMap((Map<String,Object>)checkResult.get(PARAMMAP));
		return checkItemLog;
	}

	private Tuple<String, Object> waitServiceFlowEnd(long instanceId) {
		// Polling starts at 500 ms and grows by 30% per round through getSleepMillis.
		int sleepMillis = 500;
		long startTime = System.currentTimeMillis();
		byte interruptedCount = 0;
		while(true) {
			// Checked before every state query, so a stop request on the task ends the wait and
			// terminates the instance.
			if(checkTerminate(instanceId)) {
				return new Tuple<>("C", ResManager.loadKDString("已终止",
						"CheckItemExecServiceFlowImpl_1", "imsc-dmw-platform"));
			} else {
				Map<String, Object> execution = getFlowServiceState(instanceId);
				String state = (String)execution.get("state");
				if(IscFlowStatus.CREATED.equals(state) || IscFlowStatus.WAITING.equals(state)) {
					// The timeout applies only while the instance is Created or Waiting; other
					// non-final states keep polling with no time limit in this loop.
					if(System.currentTimeMillis() - startTime > BalanceCheckDataHelper.getDeafultTimeOut()) {
						String message = String.format(ResManager.loadKDString("%s服务流程长时间等待后仍处于创建状态而未开始执行，请到流程实例中查看执行状态。",
								"CheckItemExecServiceFlowImpl_2", "imsc-dmw-platform"), instanceId);
						return new Tuple<>("C", message);
					}
				} else {
					if(IscFlowStatus.TERMINATED.equals(state) || IscFlowStatus.FAILED.equals(state)) {
                        String msg = IscFlowStatus.TERMINATED.equals(state) ? ResManager.loadKDString("流程实例已被终止",
                                "CheckItemExecServiceFlowImpl_3", "imsc-dmw-platform") : ResManager.loadKDString("流程实例已失败",
                                "CheckItemExecServiceFlowImpl_4", "imsc-dmw-platform");
                        // A terminated instance is matched to CONTROL logs and a failed one to
                        // ERROR logs. The newest matching log's content_tag replaces the default
                        // message.
                        String type = IscFlowStatus.TERMINATED.equals(state) ? "CONTROL" : "ERROR";
                        QFilter[] qFilters = new QFilter[] { new QFilter("type", "=", type),
                                new QFilter("proc_inst", "=", instanceId) };
                        DynamicObjectCollection logObjs = QueryServiceHelper.query("isc_sf_proc_log",
                                "id, content,content_tag", qFilters, "created_time desc", 1);
                        if (!logObjs.isEmpty()) {
                            msg = logObjs.get(0).getString("content_tag");
                        }
						return new Tuple<>("C", msg);
					} else if(IscFlowStatus.COMPLETE.equals(state)) {
						Map<String, Object> outputMap = (Map<String, Object>) execution.get("output");
						Object result = null;
						// An output without checkResult still returns "D", with null, which
						// doCheck reports as an unset variable.
						if(outputMap.containsKey("checkResult")) {
							result = outputMap.get("checkResult");
						}
						return new Tuple<>("D", result);
					}
				}
				// sleep一段时间，继续查询流程执行状态
				try {
					BalanceCheckDataHelper.sleep(sleepMillis);
				} catch (InterruptedException e) {
					// The count is compared before it is incremented, so the exception is thrown
					// only once the earlier count already exceeds getIndexThree.
					if(interruptedCount++ > BalanceCheckDataHelper.getIndexThree()) {
						// 多次中断后抛异常
						String message = ResManager.loadKDString("%1$s服务流程已经被多次中断，无法继续执行，请稍后重试 %2$s",
								"CheckItemExecServiceFlowImpl_5", "imsc-dmw-platform");
						KDBizException exception = new KDBizException(String.format(message,instanceId,e.getMessage()));
						exception.addSuppressed(e);
						throw exception;
					}else {
						// Restores the interrupt flag and continues polling.
						Thread.currentThread().interrupt();
					}
				}
				// 逐步延长轮询间隔，最长5000
				sleepMillis = getSleepMillis(sleepMillis, 5000);
			}
		}
	}

	private boolean checkTerminate(long instanceId){
		// The stop flag is returned whether or not the termination call succeeds; a false reply
		// from terminate is only logged.
		boolean isTerminate = BalanceCheckDataHelper.isStop(this.serviceFlowParam.getTaskId());
		// 终止服务流程
		if(isTerminate && instanceId != 0L) {
			boolean success = (boolean)DispatchServiceHelper.invokeBizService("isc","iscb","IscFlowService","terminate", new Object[] {instanceId});
			if(!success) {
				logger.warn(String.format("流程实例[%1$s]已经结束或终止，无法再执行终止", instanceId));
			}
		}
		return isTerminate;
	}

	private Map<String, Object> getFlowServiceState(long instanceId){
		// Returns the instance's state map; the caller reads "state" from it and, on completion,
		// "output".
		return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc","iscb","IscFlowService","getState", new Object[] {instanceId});
	}

	/**
	 * From 500 the values run 650, 845, 1098, 1427, 1855, 2411, 3134, 4074, 5296. The value can
	 * overshoot the cap once; the next call then returns 5000.
	 */
	private int getSleepMillis(int beginMillis, int maxMillis) {
		if(beginMillis >= maxMillis) {
			return maxMillis;
		} else {
			return beginMillis * 13 / 10;
		}
	}

	/**
	 * State names compared with equals against the "state" value returned by getState.
	 */
	private static class IscFlowStatus {
		public static final String CREATED = "Created";
		public static final String WAITING = "Waiting";
		public static final String FAILED = "Failed";
		public static final String COMPLETE = "Complete";
		public static final String TERMINATED = "Terminated";
	}
}
