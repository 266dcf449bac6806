/*
 * Runs an integration data-copy scheme for one entry and tracks it until it ends. doExcute first
 * checks for termination, then builds the scheme parameters from the entry's params and the
 * migration context, writes status "B" and launches the copy through the ISCDataCopyService
 * microservice. The returned execution number is resolved to a primary key and recorded, after
 * which wait2End polls the run and the final status is written with failure logs appended. The
 * result codes are "C" for success, "E" for partial success and "D" for failure, termination or
 * error; checkTerminate also cancels the remote run once an instance id exists.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.StringUtil;

public class IscDataCopyTrigger extends AbstractIscScheme {
	
	private static final Log logger = LogFactory.getLog(IscDataCopyTrigger.class);
	
	protected IscDataCopyTrigger(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
		super(executeType, schemeType, config, context);
	}
	
	@Override
	public String doExcute() {
		// Starts as "D", so any exception from the launch or the polling is reported as a failure
		// and its message is written to the entry.
		String resultStatus = "D";
		try {
			resultStatus = DataCopyTrigDeal();
		} catch(Exception e) {
			logger.error("调用集成方案失败:", e);
			updateExcutionStatus(resultStatus, e.getMessage());
		}
		return resultStatus;
	}
	
	private String DataCopyTrigDeal() {
		
		// 迁移启动前检查
	    if (this.checkTerminate()) {
	    	logger.info("checkTerm end");
	        updateExcutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
	        return "D";
	    }
	    Map<String, Object> schemeParam = new HashMap<>(8);
	    Long objId = config.getObjId();
	    DynamicObjectCollection params = config.getObj().getDynamicObjectCollection("params_entryentity");
	    // Each param is first copied as text, then specific names are overwritten: saveIdMapping
	    // becomes "true" only for one fixed object id, isIgnoreExistData becomes the integer 1 or
	    // 0 from the config, and ismigfreezeddata is always the integer 1.
	    for(DynamicObject param : params) {
	    	String name = param.getString("params_name");
	    	String value = param.getString("params_value");
	    	schemeParam.put(name, value);
	    	if (objId.equals(1544281110320896000L) && name != null && name.equals("saveIdMapping")) {
	    		schemeParam.put(name, "true");
	    	} else if ("isIgnoreExistData".equals(name)) {
				schemeParam.put(name, config.isIgnoreExistData() ? 1 : 0);
			} else if ("ismigfreezeddata".equals(name)) {
				schemeParam.put(name, 1);
			}
	    }
	    String companyNum = context.getCompanyNumber();
	    // Company filters are passed only for a concrete company; a "*" or empty number leaves
	    // them out, while the period and date params are always sent.
	    if (!"*".equals(companyNum) && StringUtil.isNotEmpty(companyNum)) {
	    	schemeParam.put("org", context.getCompanyNumber());
		    schemeParam.put("companyNumber", context.getCompanyNumber());
		    schemeParam.put("companyNumberArray", context.getCompanyNumberArray());
	    }
	    schemeParam.put("period", context.getFromPeriodNumber());
	    schemeParam.put("fromPeriodNumber", context.getFromPeriodNumber());
	    schemeParam.put("fromBillDate", context.getFromDateNumber());
	    
	    // "B" is written before the launch, and every path below replaces it with a final status.
	    updateExcutionStatus("B", "");
	    String resultStatus = "D";
	    // The third argument is passed as null; the reply map is read for success, then for
	    // execution_number on success or msg on refusal.
	    Map<String, Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "execute", new Object[] { config.getSchemeNumber(), schemeParam, null });
	    Boolean success = null;
	    if (invokeResult != null) {
	    	success = (Boolean) invokeResult.get("success");
	    }
	    // A missing map or a missing success key counts as a failed call, and the raw reply is
	    // formatted into the stored message.
	    if (success != null) {
	    	if (success) {
	    		String executionNumber = (String) invokeResult.get("execution_number");
		    	// 通过执行编码获取执行任务主键
		    	setInstanceId(executionNumber);
		        // 更新实例id
		        updateExcutionId();
		        // 等待执行结束
		        Tuple<String, String> result = wait2End();
		        resultStatus = result.item1;
		        String realMsg = getDataExecLog(resultStatus, result.item2);
				updateExcutionStatus(resultStatus, realMsg);
	    	} else {
	    		String msg = (String) invokeResult.get("msg");
	    		updateExcutionStatus(resultStatus, msg);
	    	}
	    } else {
	    	updateExcutionStatus(resultStatus, String.format(ResManager.loadKDString("集成云启动方案微服务调用失败：%s", "IscDataCopyTriggerCaller_0", "imsc-dmw-platform", new Object[0]), invokeResult));
	    }
		return resultStatus;
	}
	
	/**
	 * 如果执行失败，获取后台日志进行回显
	 * @param resultStatus
	 * @param msg
	 * @return
	 */
	private String getDataExecLog(String resultStatus, String msg) {
		// Only "D" and "E" get details: up to five of this execution's failed-state log messages,
		// newest first and each followed by a newline, then a hint to open the log view; "C"
		// returns the message unchanged.
		msg = msg == null ? "" : msg;
		StringBuilder msgBuilder = new StringBuilder(msg);
		if ("D".equals(resultStatus) || "E".equals(resultStatus)) { // 失败和部分成功都回显详细信息
			QFilter filter = new QFilter("data_copy_execution", "=", instanceId);
			filter.and("state", "=", "F");
			DynamicObjectCollection iscLogObjs = QueryServiceHelper.query("isc_data_copy_exec_log", "message", filter.toArray(), "created_time desc", 5);
			for(DynamicObject iscLogObj : iscLogObjs) {
				msgBuilder.append(iscLogObj.getString("message")).append('\n');
			}
			msgBuilder.append(ResManager.loadKDString("详细信息请点击“查看日志”按钮查看", "IscDataCopyTriggerCaller_3", "imsc-dmw-platform", new Object[0]));
		}
		return msgBuilder.toString();
	}
	
	/**
	 * 通过执行编码获取主键
	 * @param executionNumber
	 */
	private void setInstanceId(String executionNumber) {
		QFilter[] qFilters = { new QFilter("number", "=", executionNumber) };
		// Takes the first key that matches the execution number; the later status queries and
		// cancel calls all use this id.
		List<Object> executionIds = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_execution", qFilters, null, -1);
		instanceId = (Long) executionIds.get(0);
	}
	@Override
	public Tuple<String, String> wait2End() {
		// Polling starts at 500 ms and grows by 30% each round to about 5000 ms, so the first
		// minute holds roughly eighteen polls, not counting the time spent in calls.
		int sleepMillis = 500;
        long startTime = System.currentTimeMillis();
        byte interruptedCount = 0;

        // 轮询调云查询执行情况
        while (!checkTerminate()) {

            Map<String, Object> execution = null;
            // 发起远程调用获取执行状态
            try {
            	// A failing status call ends the wait at once as "D" with the exception message,
            	// with no retry.
            	execution = doCallIscService();
            } catch(Exception e) {
            	logger.error("调用集成云请求失败:", e);
            	return new Tuple<>("D", e.getMessage());
            }
            // 获取数据
            String state = (String) execution.get("state");
            // 判断状态是否可终止
            if (IscDataCopyStatus.CREATED.equals(state)) {
                // 创建状态超过一定时间后仍处于创建状态，通常意味着异常状态，应中止
                if (System.currentTimeMillis() - startTime > 5 * 60 * 1000L /*创建状态超过5分钟仍处在创建状态*/) {
                	String message = ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                			"IscDataCopyTriggerCaller_1", "imsc-dmw-platform", new Object[0]);
                	// The execution id fills the %s placeholder, so the message names the stuck
                	// run.
                	return new Tuple<>("D", String.format(message, instanceId));
                }
            } else if (IscDataCopyStatus.CANCELED.equals(state) || IscDataCopyStatus.FAILED.equals(state)) {
            	String errorMsg = (String) execution.get("remark");
                return new Tuple<>("D", errorMsg);
            } else if (IscDataCopyStatus.PART_SUCCESS.equals(state)) {
            	return new Tuple<>("E", "");
            } else if(IscDataCopyStatus.SUCCESS.equals(state)) {
            	return new Tuple<>("C", "");
            }

            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                logger.error("任务终止InterruptedException", e);
                // Because of the post-increment, the first four interruptions are tolerated and
                // the fifth throws; an interruption also cuts short the rest of that sleep.
                if (interruptedCount++ > 3) {
                	String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s",
                			"IscDataCopyTriggerCaller_2", "imsc-dmw-platform", new Object[0]);
                    throw new DmwBizException(String.format(message, instanceId, e.getMessage()), e);
                }
            }
            // 动态增加等待时间
            sleepMillis = getDynamicSleepMillis(sleepMillis, 5000);
        }
		return new Tuple<>("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
	}
	
	
	private Map<String, Object> doCallIscService() {
		// 通过微服务调集成云的执行
		Map<String, Object> execution = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
				"ISCDataCopyService", "getExecutionStateById",
				new Object[] { this.instanceId });
		return execution;
	}
	
	@Override
	public boolean checkTerminate() {
		// Returns the context flag unchanged; the cancel request is a side effect sent on every
		// check once terminated with a known id, and a refused cancel is only logged.
		boolean isTerminate = this.context.isTerminate();
        if (isTerminate && instanceId != 0) {
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
					"ISCDataCopyService", "cancelExecution", new Object[] { instanceId });
			boolean success = (Boolean) result.get("success");
			if (!success) {
            	String msg = (String) result.get("message");
                logger.warn(String.format("启动方案已在执行，执行结果id：%1$s，终止失败, 原因：%2$s", instanceId, msg));
            }
        }
        return isTerminate;
	}
	
	/**
	 * Single-letter state codes read from the state field of getExecutionStateById; wait2End maps
	 * them onto the entry's result codes.
	 */
	static class IscDataCopyStatus {
		/**
		 * 已创建
		 */
		public static final String CREATED = "C";
		/**
		 * 正在运行
		 */
		public static final String RUNING = "R";
		/**
		 * 执行成功
		 */
		public static final String SUCCESS = "S";
		/**
		 * 执行失败
		 */
		public static final String FAILED = "F";
		/**
		 * 已取消
		 */
		public static final String CANCELED = "X";
		
		/**
		 * 部分成功
		 */
		public static final String PART_SUCCESS = "P";
	}
}
