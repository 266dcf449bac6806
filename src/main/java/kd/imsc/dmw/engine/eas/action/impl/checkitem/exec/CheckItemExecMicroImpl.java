/*
 * Runs one check item by calling a remote service and turning its reply map into a CheckItemLog.
 * doCheck first builds the request map from the task's database link id and from the config's
 * check object ids, custom key/value pairs and variable map. It then calls invokeBOSService when
 * the config's cloud number is in the BOS_CLOUD list, and invokeBizService for any other cloud.
 * The reply is cast to a map. When isSuccess is true its fields are copied into the log; otherwise
 * the log gets status "B" and only the reply's validation text. The config and task parameter are
 * set once in the constructor and only read afterwards.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.consts.DealMethodEnum;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.entity.CheckTaskParam;

/**
 * @Description 微服务执行校验项
 */
public class CheckItemExecMicroImpl implements ICheckItemExec {

    /**
     * Cloud numbers sent through invokeBOSService, which takes no cloud argument. Any other cloud
     * number goes to invokeBizService, with the cloud number as its first argument.
     */
    private static final String[] BOS_CLOUD = {"WFS", "DEV", "EIP", "SYS"};

    private static final String STATUS_SUCCESS = "A";
    /**
     * Written only on the failure branch; on success the status comes from the reply unchanged.
     */
    private static final String STATUS_FAIL    = "B";


    private MigrateCheckItemConfig checkItemConfig;

    private CheckTaskParam checkTaskParam;

    public CheckItemExecMicroImpl(MigrateCheckItemConfig option,
                                CheckTaskParam param) {
        this.checkItemConfig = option;
        this.checkTaskParam = param;
    }


    @Override
    public CheckItemLog doCheck() {
        // The same map is passed as the single call argument whichever service route is chosen
        // below.
        Map<String, Object> paramMap = this.buildRequestParams();

        List<String> bosCloudList = Arrays.asList(BOS_CLOUD);

        Object result = null;
        // Arrays.asList(...).contains uses String.equals, so the cloud number must match one of
        // the listed codes exactly, including case.
        if (bosCloudList.contains(this.checkItemConfig.getCloudNumber())) {
            result = DispatchServiceHelper.invokeBOSService(
                    checkItemConfig.getAppNumber(),
                    checkItemConfig.getServiceName(),
                    checkItemConfig.getMethod(),
                    new Object[]{paramMap});
        } else {
            result = DispatchServiceHelper.invokeBizService(
                    checkItemConfig.getCloudNumber(),
                    checkItemConfig.getAppNumber(),
                    checkItemConfig.getServiceName(),
                    checkItemConfig.getMethod(),
                    new Object[]{paramMap});
        }
        /**
         * result map 读取的键
         * {
         *     isSuccess: boolean
         *     status:    校验状态
         *     validateInfo: 校验提示
         *     paramMap: 变量
         *     easTableName:
         *     xhNoPassIds: 新核心校验不通过id
         *     errorEasIds: 系统校验不通过id
         *     xhEntityName: 新核心实体名
         * }
         */
        Map<String, Object> map = (Map<String, Object>) result;
        // Only this Boolean chooses the branch; the reply's own status is not consulted to decide
        // success.
        Boolean isSuccess = (Boolean) map.get("isSuccess");
        CheckItemLog log = new CheckItemLog();
        if(isSuccess) {
            log.setStatus((String) map.get("status"));
            log.setValidateInfo((String) map.get("validateInfo"));
            log.setParamMap((Map<String, Object>)map.get("paramMap"));
            log.setSrcSysTableName((String) map.get("easTableName"));
            log.setErrorXhIdMap((Map<String, List<Object>>) map.get("xhNoPassIds"));
            log.setErrorSrcSysIdMap((Map<String, List<Object>>) map.get("errorEasIds"));
            log.setXhEntityName((String) map.get("xhEntityName"));
        } else {
            // On failure any status in the reply is ignored, but the reply's validateInfo is still
            // kept as the message.
            log.setStatus(STATUS_FAIL);
            log.setValidateInfo((String) map.get("validateInfo"));
        }
        return log;
    }



    /**
     * Scans every DealMethodEnum constant in declaration order, compares its code with method, and
     * returns the first match, or null when none matches.
     */
    private DealMethodEnum dealMethodMapping(String method) {
        DealMethodEnum[] values = DealMethodEnum.values();
        for (DealMethodEnum value : values) {
            if (value.getCode().equals(method)) {
                return value;
            }
        }
        return null;
    }

    private Map<String, Object> buildRequestParams() {
        // Entries are put in a fixed order. A custom param keyed "dbLinkId" or "checkObjectIds"
        // overwrites those earlier values, while one keyed "varParam" is itself overwritten by the
        // variable map at the end.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("dbLinkId", checkTaskParam.getDbLinkId());
        paramMap.put("checkObjectIds", checkItemConfig.getCheckObjectIds());
        List<Map<String, Object>> custormParams = checkItemConfig.getCustormParams();
        if (!CollectionUtils.isEmpty(custormParams)) {
            for (Map<String, Object> custormParam : custormParams) {
                // Each custom entry carries its name under "key" and its value under "val", and
                // both are cast to String; a repeated key keeps the last entry's value.
                String key = (String) custormParam.get("key");
                String value = (String) custormParam.get("val");
                paramMap.put(key, value);
            }
        }
        paramMap.put("varParam", checkItemConfig.getVarMap());
        return paramMap;
    }


}
