/*
 * Turns on the assistantnamevalidator bill parameter for bos_assistantdata_detail. It reports one
 * success with status "A", or one failure with status "B" and the exception message. It reads
 * nothing from the check log.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.repairitems.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;

public class AssistantNameDupRepairPlugin implements ICheckRepairPlugin {
    private static final Log logger = LogFactory.getLog(TaxRateRepairPlugin.class);

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();

        String table_name = "bos_assistantdata_detail";
        Map<String, Object> map = new HashMap<>(2);
        map.put("assistantnamevalidator", true);
        // Every exception from saving the parameter is caught and logged, so the method always
        // returns a response.
        try {
            ParameterWriter.saveBillParameter(table_name, map);

            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1l);
        } catch (Exception e) {
            logger.error(e);
            repairResponse.setDetail(e.getMessage());
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1l);
        }


        return repairResponse;
    }
}
