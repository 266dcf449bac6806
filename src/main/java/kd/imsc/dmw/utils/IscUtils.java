/*
 * Points ISC data sources at a chosen database link and sets their connection type from that link.
 * Three public entry points find data sources in different ways: by migration project form id, by
 * data-copy triggers and service flows, or by API scripts. Each passes the loaded isc_data_source
 * objects to doUpdate. doUpdate changes only the sources numbered KDEAS850, KDNC65 or KDECC6, then
 * saves every loaded source through OperationUtils, so a failed save surfaces as DmwBizException.
 */
package kd.imsc.dmw.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * ISC操作类
 */
public class IscUtils {


    /**
     * 修改isc数据源dblink 和 连接类型
     *
     * @param inputDbLink   新的dblink的id
     * @param projectFormId 项目单据标识
     */
    public static void updateDatasource(Long inputDbLink, String projectFormId) {
        QFilter filter;
        String number = "";
        // Each known project form id maps to one data source number, for example
        // dmw_migrateproject_nc selects KDNC65. Any other id returns at once, so nothing is loaded
        // or saved.
        switch (projectFormId) {
            case "dmw_migrateproject_eas":
                number = "KDEAS850";
                break;
            case "dmw_migrateproject_nc":
                number = "KDNC65";
                break;
            case "dmw_migrateproject_ecc":
                number = "KDECC6";
                break;
            default:
                return;
        }
        filter = new QFilter("number", "=", number);
        DynamicObject[] dataSourceDynObjs = BusinessDataServiceHelper.load("isc_data_source", "number,dblink,connection_type", filter.toArray());

        doUpdate(dataSourceDynObjs, inputDbLink);
    }

    /**
     * 修改isc数据源dblink 和 连接类型，修改策略为：dblink不是新的dblink，且编号为KDEAS850、KDNC65、KDECC6的数据源
     *
     * @param triggerIds isc 数据推送触发器id
     * @param flowIds    isc 数据服务id
     * @param inputDbLink   新的dblink的id
     */
    public static void updateDatasource(List<Long> triggerIds, List<Long> flowIds, Long inputDbLink) {
        Map<Object, DynamicObject> triggers = new HashMap<>(16);
        Map<Object, DynamicObject> flows = new HashMap<>(16);
        //数据推送触发器
        if (CollectionUtils.isNotEmpty(triggerIds)) {
            triggers = BusinessDataServiceHelper.loadFromCache("isc_data_copy_trigger",
                    "number, name,data_copy,params_entryentity.params_name,params_entryentity.params_value,params_entryentity.params_data_type",
                    new QFilter("id", "in", triggerIds).toArray());
        }

        //数据服务
        if (CollectionUtils.isNotEmpty(flowIds)) {
            flows = BusinessDataServiceHelper.loadFromCache("isc_service_flow",
                    "number, name,variables.var_name,variables.default_value,variables.is_input_param,resources.res_category,resources.res_ref",
                    new QFilter("id", "in", flowIds).toArray());
        }

        // Despite its name, this set collects data source primary keys from both triggers and
        // flows. Because it is a set, a source reached twice is loaded and updated once.
        Set<Object> dbLinks = new HashSet<>(16);
        //获取数据推送触发器对应的数据源id
        List<Object> dataCopyIds = triggers.values().stream().map(n -> n.getDynamicObject("data_copy").getPkValue()).collect(Collectors.toList());
        Map<Object, DynamicObject> iscDataCopy = BusinessDataServiceHelper.loadFromCache("isc_data_copy", "id,data_source", new QFilter("id", "in", dataCopyIds).toArray());
        Set<Object> dataSourceIds = iscDataCopy.values().stream().map(n -> n.getDynamicObject("data_source").getPkValue()).collect(Collectors.toSet());

        dbLinks.addAll(dataSourceIds);
        //获取数据服务对应的数据源id
        for (DynamicObject flow : flows.values()) {
            DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
            for (DynamicObject resource : resources) {
                // Only flow resources of category isc_data_source contribute, and their res_ref is
                // the data source itself.
                if ("isc_data_source".equals(resource.getString("res_category"))) {
                    DynamicObject resRef = resource.getDynamicObject("res_ref");
                    dbLinks.add(resRef.getPkValue());
                }
            }
        }
        QFilter filter = new QFilter("id", "in", dbLinks);
        DynamicObject[] dataSourceDynObjs = BusinessDataServiceHelper.load("isc_data_source", "number,dblink,connection_type", filter.toArray());

        doUpdate(dataSourceDynObjs, inputDbLink);
    }

    /**
     * 修改isc数据源dblink 和 连接类型，修改策略为：dblink不是新的dblink，且编号为KDEAS850、KDNC65、KDECC6的数据源
     *
     * @param apiIds api集合
     * @param inputDbLink   新的dblink的id
     */
    public static void updateDatasourceByApi(List<Long> apiIds, Long inputDbLink) {
        Map<Object, DynamicObject> apiDatas = new HashMap<>(16);

        //服务apis
        if (CollectionUtils.isNotEmpty(apiIds)) {
            apiDatas = BusinessDataServiceHelper.loadFromCache("isc_apic_script",
                    "number, name,resources.res_category,resources.res_ref",
                    new QFilter("id", "in", apiIds).toArray());
        }

        Set<Object> dbLinks = new HashSet<>(16);

        //获取服务api对应的数据源id
        for (DynamicObject api : apiDatas.values()) {
            DynamicObjectCollection resources = api.getDynamicObjectCollection("resources");
            for (DynamicObject resource : resources) {
                // This is the same resource scan as for service flows: only resources of category
                // isc_data_source add their referenced id.
                if ("isc_data_source".equals(resource.getString("res_category"))) {
                    DynamicObject resRef = resource.getDynamicObject("res_ref");
                    dbLinks.add(resRef.getPkValue());
                }
            }
        }
        QFilter filter = new QFilter("id", "in", dbLinks);
        DynamicObject[] dataSourceDynObjs = BusinessDataServiceHelper.load("isc_data_source", "number,dblink,connection_type", filter.toArray());

        doUpdate(dataSourceDynObjs, inputDbLink);
    }

    private static void doUpdate(DynamicObject[] dataSourceDynObjs, Long inputDbLink) {
        // The link is loaded once so that its dum_link number can be copied as the connection type
        // onto every changed source.
        DynamicObject linDynObj = BusinessDataServiceHelper.loadSingle(inputDbLink, "isc_database_link");
        for (DynamicObject source : dataSourceDynObjs) {
            //如果是已选择的放过
            DynamicObject dblink = source.getDynamicObject("dblink");
            // Sources already on the new link are left alone, and a source with no link counts as
            // different. The number check below ignores case, so kdnc65 also qualifies.
            if (dblink == null || !inputDbLink.equals(dblink.getPkValue())) {
                String number = source.getString("number");
                //如果是指定的修改
                if ("KDEAS850".equalsIgnoreCase(number) || "KDNC65".equalsIgnoreCase(number) || "KDECC6".equalsIgnoreCase(number)) {
                    //写入
                    source.set("dblink", inputDbLink);
                    source.set("connection_type", DynamicObjectUtils.getString(linDynObj.getDynamicObject("dum_link"), "number"));
                }
            }
        }
        // Every loaded source is saved, including those left unchanged; the save throws
        // DmwBizException if the operation reports failure.
        OperationUtils.OperateSingleDynamic("save", "isc_data_source", Arrays.asList(dataSourceDynObjs));
    }
}
