/*
 * Supports the migration check pages. It builds SQL that reads source-system rows by id, opens the
 * hand-fix, check-detail and fix list pages, and maps check-item forms to their repair-log forms.
 * A CheckItemLog is passed to the opened pages either as JSON or as an id filter. Service flows
 * are validated in two stages: verifyServiceFlowReleased reports flows that are not released and
 * enabled, or not deployed. Only a flow that passes that stage has its variables checked by
 * getErrorMsgFlowId, which requires an output variable named checkResult with the expected
 * category and type.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * @description: 迁移校验助手
 */
public class MigrateCheckItemHelper {

    private MigrateCheckItemHelper() {}

    /**
     * 构建EAS 表名sql
     */
    public static String buildEASSql(String table, Collection<Object> ids) {
        // 需要关联公司表的表名;
        Set<String> hasTables = new HashSet<>(
            Collections.singletonList("T_BD_ACCOUNTVIEW")
        );

        StringBuilder builder = new StringBuilder();
        // Table names are matched without regard to case; only T_BD_ACCOUNTVIEW adds a left join
        // to T_ORG_COMPANY, which supplies the extra orgnum and orgname columns.
        if (hasTables.contains(table.toUpperCase())) {
            builder.append("select a.fid,a.fname_l2,a.fnumber,c.fnumber orgnum,c.fname_l2 orgname from ").append(table)
                    .append(" as a left join T_ORG_COMPANY c on a.FCOMPANYID  = c.fid where a.fid in (");
        } else {
            builder.append("select a.fid ,a.fname_l2,a.fnumber from ").append(table).append(" as a where a.fid in (");
        }
        // Each id becomes a quoted literal followed by a comma. For ids 1 and a'b the list reads
        // '1','a''b',. The trailing comma is then removed before the closing parenthesis.
        for (Object id : ids) {
            // 单引号转义，防止拼接注入
            builder.append('\'').append(String.valueOf(id).replace("'", "''")).append('\'').append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return builder.toString();
    }

    /**
     * @description: 构建NC 表名sql， 暂时不做处理
     */
    public static String buildNCSql(String table, Collection<Object> ids) {
        return "";
    }

    public static void openHandFixPage(IFormView view, CheckItemLog checkItemLog, Long dbLink, String checkItemFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_hand_fix");
        // The page id joins the current page id and the form id, so each calling view has its own
        // hand-fix page id; the log travels as a JSON string.
        parameter.setPageId(view.getPageId() + "dmw_hand_fix");
        parameter.setCustomParam("checkItemLog", JSONObject.toJSONString(checkItemLog));
        parameter.setCustomParam("dblinkid", dbLink);
        parameter.setCustomParam("checkitemFormId", checkItemFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    public static void openCheckDetailPage(IFormView view, CheckItemLog checkItemLog) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_check_detail");
        // Unlike openHandFixPage, this bases the page id on the parent view's page id.
        parameter.setPageId(view.getParentView().getPageId() + "dmw_check_detail");
        parameter.setCustomParam("checkItemLog", JSONObject.toJSONString(checkItemLog));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开列表界面
     */
    public static void openXhFixPage(IFormView view, String fixUrl, CheckItemLog checkItemLog) {
        // Ids come from the log's error map entry for fixUrl when that entry is present. Only
        // otherwise are they taken from the id values of the fix data list, skipping null ids. A
        // string id such as "12" is parsed to 12L.
        Map<String, List<Object>> errorXhIdMap = checkItemLog.getErrorXhIdMap();
        List<Object> tempIdList = errorXhIdMap.get(fixUrl);
        List<Long> idList = new ArrayList<>(8);
        // When no ids are found, the filter stays "id is not null" and the list opens over all
        // records of the form.
        QFilter qFilter = QFilter.isNotNull("id");
        if (!CommonUtils.isNull(tempIdList)) {
            idList = tempIdList.stream().map(n-> Long.valueOf(n.toString())).collect(Collectors.toList());
        } else {
            List<Map<String, Object>> fixXhDataList = checkItemLog.getFixXhSysDataList();
            if (fixXhDataList != null && !fixXhDataList.isEmpty()) {
                for (Map<String, Object> data : fixXhDataList) {
                    if (!CommonUtils.isNull(data.get("id"))) {
                        idList.add(Long.valueOf(data.get("id").toString()));
                    }
                }
            }
        }
        if (!idList.isEmpty()) {
            qFilter.and(new QFilter("id", "in", idList));
        }
        ListShowParameter parameter = new ListShowParameter();
        // fixUrl serves as the page id suffix and, lowercased, as the list's bill form id.
        parameter.setPageId(view.getParentView().getPageId() + fixUrl);
        parameter.setBillFormId(fixUrl.toLowerCase());
        parameter.getListFilterParameter().setFilter(qFilter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Returns the table_name of the metadata schema that the object's easobjectid points to, or an
     * empty string when the object, that field or the schema record is missing.
     */
    public static String getSrcSysTableName(DynamicObject migrateDynObj) {
        if (migrateDynObj == null) {
            return "";
        }
        String easObj = migrateDynObj.getString("easobjectid");
        if (StringUtils.isEmpty(easObj)) {
            return "";
        }
        // Only the first semicolon-separated part is used, so "123;abc" gives 123; a non-numeric
        // first part makes Long.valueOf throw NumberFormatException.
        String[] split = easObj.split(";");
        Long easObjId = Long.valueOf(split[0]);
        QFilter qFilter = new QFilter("id", "=", easObjId);
        DynamicObject iscSchema = QueryServiceHelper.queryOne("isc_metadata_schema", "table_name", qFilter.toArray());
        if (iscSchema == null) {
            return "";
        }
        return iscSchema.getString("table_name");
    }

    public static String getRepairLogFormId(String checkItemFormId) {
        // Check-item forms other than the EAS, NC and ECC ones fall back to dmw_migratecheckitem
        // itself.
        String repairLogFormId = "dmw_migratecheckitem";
        switch (checkItemFormId) {
            case "dmw_migratecheckitem_eas":
                repairLogFormId = "dmw_migraterepairlog_eas";
                break;
            case "dmw_migratecheckitem_nc":
                repairLogFormId = "dmw_migraterepairlog_nc";
                break;
            case "dmw_migratecheckitem_ecc":
                repairLogFormId = "dmw_migraterepairlog_ecc";
                break;
            default:
                break;
        }
        return repairLogFormId;
    }

    /**
     * @description: 连数据整合时试校验服务流程
     * @param checkitemFormId 校验记录表单
     * @param serviceFlowId 服务流程ID
     * @param flowDynObj 服务流程
     * @return key=服务流程ID，value=错误消息
     */
    public static Map<Long, String> verifyServiceFlowByStart(String checkitemFormId, long serviceFlowId, DynamicObject flowDynObj) {
        Set<Long> serviceFlowIdSet = new HashSet<>(1);
        serviceFlowIdSet.add(serviceFlowId);

        // A null flow object leaves the array null. The released check then skips it and looks up
        // the flow id as not deployed.
        DynamicObject[] flowDynObjs = null;
        if (flowDynObj != null) {
            flowDynObjs = new DynamicObject[]{ flowDynObj };
        }

        Map<Long, String> releasedErrorMsgMap = verifyServiceFlowReleased(checkitemFormId, serviceFlowIdSet, flowDynObjs);
        // A flow that fails the release check is reported with that message alone; its variable
        // definition is checked only after it passes.
        if (releasedErrorMsgMap.containsKey(serviceFlowId)) {
            return releasedErrorMsgMap;
        }
        return verifyServiceFlowDefine(flowDynObjs);
    }

    /**
     * 校验服务流程是否已经部署
     *
     * @param checkitemFormId 校验记录表单
     * @param serviceFlowIdSet 服务流程ID集合
     * @param flowDynObjs 服务流程集合
     * @return key=服务流程ID，value=错误消息
     */
    private static Map<Long, String> verifyServiceFlowReleased(String checkitemFormId, Set<Long> serviceFlowIdSet, DynamicObject[] flowDynObjs) {
        Map<Long, String> errorMsgMap = new HashMap<>(16);

        String errorMsg = ResManager.loadKDString("名称为【%s】的服务流程必须为已发布且启用。",
            "MigrateCheckItemHelper_0", "imsc-dmw-platform", new Object[0]);
        // Each given flow object is judged on its own fields: it fails unless is_released is true
        // and enable equals "1".
        if (!CommonUtils.isNull(flowDynObjs)) {
            for (DynamicObject flowDynObj : flowDynObjs) {
                long flowId = flowDynObj.getLong("id");
                if (!flowDynObj.getBoolean("is_released") || !"1".equals(flowDynObj.getString("enable"))) {
                    errorMsgMap.put(flowId, String.format(errorMsg, flowDynObj.getString("name")));
                }

                // The id is removed whether the flow passed or failed, so the set keeps only ids
                // that had no flow object; the caller's set is modified.
                serviceFlowIdSet.remove(flowId);
            }
        }

        // The remaining ids count as not deployed, and their names come from check-item records of
        // the given form. An id with no such record gets no message; with several records, the
        // last record's name is kept.
        if (!serviceFlowIdSet.isEmpty()) {
            String msg = ResManager.loadKDString("名称为【%s】的服务流程未部署。",
                "MigrateCheckItemHelper_1", "imsc-dmw-platform", new Object[0]);
            DynamicObject[] checkItemDynObjs = BusinessDataServiceHelper.load(checkitemFormId,
                String.join(",", "serviceflowid", "serviceflowname"),
                new QFilter("serviceflowid", "in", serviceFlowIdSet).toArray());
            for (DynamicObject checkItemDynObj : checkItemDynObjs) {
                long flowId = checkItemDynObj.getLong("serviceflowid");
                errorMsgMap.put(flowId, String.format(msg, checkItemDynObj.getString("serviceflowname")));
            }
        }

        return errorMsgMap;

    }

    /**
     * 校验服务流程定义，必须是集成对象，数据类型：dmw_migratecheckitemresult，变量名：checkResult
     *
     * @param serviceFlowIdSet 服务流程ID集合
     * @return key=服务流程ID，value=错误消息
     */
    public static Map<Long, String> verifyServiceFlowDefine(Set<Long> serviceFlowIdSet) {
        // Null or empty input, or no matching flows, gives an empty map without any check.
        if (CommonUtils.isNull(serviceFlowIdSet)) {
            return new HashMap<>(0);
        }
        DynamicObject[] flowDynObjs = BusinessDataServiceHelper.load("isc_service_flow",
            "id,var_category,var_type,var_name,is_output_param",
            new QFilter("id", "in", serviceFlowIdSet).toArray());
        if (CommonUtils.isNull(flowDynObjs)) {
            return new HashMap<>(0);
        }
        return verifyServiceFlowDefine(flowDynObjs);
    }

    private static Map<Long, String> verifyServiceFlowDefine(DynamicObject[] flowDynObjs) {
        Set<Long> errorMsgFlowIdSet = getErrorMsgFlowId(flowDynObjs);
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        String errorMsg = ResManager.loadKDString("服务流程中必须设置变量类型为【集成对象】，" +
                "数据类型编码为【dmw_migratecheckitemresult】，变量名为【checkResult】，是否输出参数为【是】。",
            "MigrateCheckItemHelper_2", "imsc-dmw-platform", new Object[0]);
        // Every failing flow gets the same message, which names the four required variable
        // settings.
        for (DynamicObject flowDynObj : flowDynObjs) {
            long serviceFlowId = flowDynObj.getLong("id");
            if (errorMsgFlowIdSet.contains(serviceFlowId)) {
                errorMsgMap.put(serviceFlowId, errorMsg);
            }
        }
        return errorMsgMap;
    }

    /**
     * 获取不满足【集成对象，dmw_migratecheckitemresult，checkResult】的服务流程
     *
     * @param flowDynObjs 服务流程集合
     * @return 不满足条件的服务流程ID集合
     */
    private static Set<Long> getErrorMsgFlowId(DynamicObject[] flowDynObjs) {
        Set<Long> errorMsgFlowIdSet = new HashSet<>(flowDynObjs.length);
        // A flow passes as soon as one of its variables is an output parameter with category
        // isc_metadata_schema, the fixed var_type primary key and the name checkResult. A flow
        // with no variables therefore fails.
        for (DynamicObject flowDynObj : flowDynObjs) {
            DynamicObjectCollection variablesColl = flowDynObj.getDynamicObjectCollection("variables");
            boolean isExist = false;
            for (DynamicObject variablesDynObj : variablesColl) {
                if (variablesDynObj.getBoolean("is_output_param")
                    && "isc_metadata_schema".equals(variablesDynObj.getString("var_category"))
                    && 1363973704933914447L == DynamicObjectUtils.getPkValue(variablesDynObj, "var_type")
                    && "checkResult".equals(variablesDynObj.getString("var_name"))) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                errorMsgFlowIdSet.add(flowDynObj.getLong("id"));
            }
        }

        return errorMsgFlowIdSet;
    }
}
