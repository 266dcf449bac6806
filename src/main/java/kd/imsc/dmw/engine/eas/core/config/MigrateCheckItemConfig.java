/*
 * Wraps a check-item record and unpacks it into working state. build parses the record's "micro"
 * JSON text into a map, which backs the cloud, app, service, method and custom-parameter getters.
 * It also turns each parameter-entry row's comma-separated default value into a list keyed by its
 * variable sign, and copies the service flow id. The plugin and check-object getters read the
 * wrapped record directly. An instance made with the bare constructor keeps both maps empty and
 * the flow id at 0, so build is what fills them.
 */
package kd.imsc.dmw.engine.eas.core.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imsc.dmw.utils.StringUtils;

public class MigrateCheckItemConfig extends AbstractObjConfig{

    /**
     * Stays an empty map when the record has no micro text, so the getters that read it then
     * return null.
     */
    private Map<String,Object> microMap = new HashMap<>(16);

    public Map<String,Object> varMap = new HashMap<>(16);

    private long serviceFlowId;

    public MigrateCheckItemConfig(DynamicObject obj) {
        super(obj);
    }

    public String getPlugin() {
        return this.getObj().getString("plugin");
    }

    /**
     * Requires a "cloud" entry in the micro map; its value is lower-cased, so "FI" gives "fi".
     */
    public String getCloudNumber() {
        return ((String) microMap.get("cloud")).toLowerCase();
    }

    public String getAppNumber() {
        return (String) microMap.get("appid");
    }

    /**
     * Reads semicolon-separated ids from the linked migration object, so "101;102" yields [101,
     * 102] as Long values. No migration object gives an immutable empty list, while an empty id
     * string gives a new mutable empty list. Every segment must parse as a long.
     */
    public List<Object> getCheckObjectIds() {
        DynamicObject migObj = this.getObj().getDynamicObject("migrationobject");
        if (migObj == null){
            return Collections.emptyList();
        }
        List<Object> iscObjPks = new ArrayList<>(16);
        String easObject = migObj.getString("easobjectid");
        if (StringUtils.isEmpty(easObject)){
            return iscObjPks;
        }
        String[] split = easObject.split(";");
        for (String id : split) {
            iscObjPks.add(Long.valueOf(id));
        }
        return iscObjPks;
    }

    /**
     * Expects the micro JSON to hold the custom parameters as a list of maps under "list"; the
     * cast is unchecked.
     */
    public List<Map<String,Object>> getCustormParams() {
        return (List<Map<String,Object>>) microMap.get("list");
    }

    public String getServiceName() {
        return (String) microMap.get("servicename");
    }

    public String getMethod() {
        return (String) microMap.get("method");
    }

    public static MigrateCheckItemConfig build(DynamicObject obj) {
        MigrateCheckItemConfig migrateCheckItemConfig = new MigrateCheckItemConfig(obj);

        String micro = migrateCheckItemConfig.getObj().getString("micro");
        if (StringUtils.isNotEmpty(micro)) {
            Map map = JSONObject.parseObject(micro, Map.class);
            migrateCheckItemConfig.setMicroMap(map);
        }
        // set var map
        DynamicObjectCollection paramEntry = migrateCheckItemConfig.getObj().getDynamicObjectCollection("paramentry");
        Map<String, Object> params = new HashMap<>(8);
        // Rows with an empty default value are skipped, and a later row with the same variable
        // sign replaces an earlier one. A default of "a,b" is stored as the mutable list [a, b].
        for (DynamicObject param : paramEntry) {
            String varsign = param.getString("varsign.number");
            String defaultValue = param.getString("defaultvalue");
            if (StringUtils.isNotEmpty(defaultValue)) {
                String[] values = defaultValue.split(",");
                List<String> valueList = new ArrayList<>(Arrays.asList(values));
                params.put(varsign, valueList);
            }
        }
        migrateCheckItemConfig.setVarMap(params);
        // set serviceflow id
        migrateCheckItemConfig.setServiceFlowId(obj.getLong("serviceflowid"));

        return migrateCheckItemConfig;
    }

    private void setMicroMap(Map<String, Object> microMap) {
        this.microMap = microMap;
    }

    public Map<String, Object> getMicroMap() {
        return microMap;
    }

    public long getServiceFlowId() {
        return serviceFlowId;
    }

    public void setServiceFlowId(long serviceFlowId) {
        this.serviceFlowId = serviceFlowId;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, Object> varMap) {
        this.varMap = varMap;
    }
}
