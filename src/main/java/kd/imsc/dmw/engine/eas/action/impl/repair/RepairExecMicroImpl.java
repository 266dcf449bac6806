/*
 * Runs a data repair by calling a microservice described in JSON on a check/repair entry, then
 * copies the reply into the repair log. doRepair parses the entry's repairmicro text into cloud,
 * appid, servicename, method and a key/value list. It builds the request map with
 * buildRequestParams, dispatches the call, and writes repairstatus, successcount, failcount and
 * detail into the RepairLog. Results are delivered only through the log; doRepair returns null.
 */
package kd.imsc.dmw.engine.eas.action.impl.repair;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;

public class RepairExecMicroImpl implements IRepairExec{
    private static final Log logger = LogFactory.getLog(RepairExecPluginImpl.class);

    /**
     * Cloud numbers in this list are routed through invokeBOSService, which takes no cloud
     * argument. Any other cloud goes through invokeBizService with the lower-cased cloud number.
     */
    private static final String[] BOS_CLOUD = new String[] {"WFS","DEV","EIP","SYS"};

    private Long dbLinkId;

    private DynamicObject checkRepairEntry;

    private RepairLog repairLog;

    public RepairExecMicroImpl(Long dbLinkId, DynamicObject checkRepairEntry,RepairLog repairLog){
        this.dbLinkId = dbLinkId;
        this.checkRepairEntry = checkRepairEntry;
        this.repairLog = repairLog;
    }
    @Override
    public RepairResponse doRepair() {
        try {
            String micro = checkRepairEntry.getString(("entryentity.repairmicro"));
            Map<String,Object> microMap = (Map<String,Object>) JSONObject.parseObject(micro,Map.class);
            Map<String, Object> paramMap = buildRequestParams(microMap);
            // The map carries the link id under two keys: dbLinkId from buildRequestParams and
            // dbLink here. dbLink is set last, so a custom parameter with that key is replaced.
            paramMap.put("dbLink",dbLinkId);
            List<String> bosCloudList = Arrays.asList(BOS_CLOUD);

            Object result = null;

            String cloudNumber = ((String) microMap.get("cloud")).toLowerCase();
            String appNum = (String) microMap.get("appid");
            String serviceName = (String) microMap.get("servicename");
            String method = (String) microMap.get("method");

            // BOS_CLOUD holds upper-case numbers while cloudNumber is lower-cased
            if(bosCloudList.contains(cloudNumber.toUpperCase())){
                result = DispatchServiceHelper.invokeBOSService( appNum,
                        serviceName,
                        method,
                        new Object[]{paramMap} );
            }else{
                result = DispatchServiceHelper.invokeBizService(cloudNumber,
                        appNum,
                        serviceName,
                        method,
                        new Object[]{paramMap});
            }
            // The reply is read as a Map with repairStatus, successCount, failcount and detail
            // keys. A reply that is not a Map throws ClassCastException, which the catch handles.
            Map<String,Object> map = (Map<String,Object>) result;
            logger.info("微服务修复返回结果为:"+JSONObject.toJSONString(map));
            repairLog.setValue("repairstatus",map.get("repairStatus"));
            repairLog.setValue("successcount",map.get("successCount"));
            repairLog.setValue("failcount",map.get("failcount"));
            repairLog.setlogDetail((String)map.get("detail"));
        }catch (Exception e){
            // Any failure, including unparsable JSON or an error from the remote call, is recorded
            // as repairstatus "B" with the exception message.
            repairLog.setValue("repairstatus","B");
            repairLog.setlogDetail(e.getMessage());
        }

        return null;
    }


    private Map<String,Object> buildRequestParams(Map<String,Object> microMap){
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("dbLinkId",dbLinkId);
        // Custom parameters are copied in list order after dbLinkId, so a later duplicate key, or
        // a key named dbLinkId, overwrites the earlier value. When CollectionUtils reports the
        // list empty, only dbLinkId is sent.
        List<Map<String,Object>> custormParams = (List<Map<String,Object>>) microMap.get("list");

        if(CollectionUtils.isEmpty(custormParams)){
            return paramMap;
        }
        for(Map<String,Object> custormParam : custormParams){
            String key = (String)custormParam.get("key");
            String value = (String)custormParam.get("val") ;
            paramMap.put(key,value);
        }
        return paramMap;
    }
}
