/*
 * Switches off the bos_user bill parameter enableusernamecheck, which governs the duplicate login
 * account check. It ignores the request parameter and saves a one-entry map through
 * ParameterWriter. It reports "A" with success count 1, or on any exception logs it and reports
 * "B" with fail count 1 and the exception message.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;

/**
 * 用户登录帐号重复性校验提示修复
 *
 *
 */
public class UserNameVertifyRepairPlugin implements ICheckRepairPlugin {
    private static final Log logger = LogFactory.getLog(UserNameVertifyRepairPlugin.class);

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        // 关闭参数即可
        Map<String, Object> map = new HashMap<>(2);
        map.put("enableusernamecheck", false);
        try {
			ParameterWriter.saveBillParameter("bos_user", map);
			repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
		} catch (Exception e) {
			logger.error(e);
			repairResponse.setDetail(e.getMessage());
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
		}
        return repairResponse;
    }
}
