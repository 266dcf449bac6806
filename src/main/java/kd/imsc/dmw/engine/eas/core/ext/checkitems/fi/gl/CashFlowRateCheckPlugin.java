/*
 * Detects first-level exchange-rate cash flow items that exist both in the database on the
 * parameter's link and in the local gl_cashflowitem data, and reports both sets together.
 * doExecute queries the linked side through IscService and the local side through queryXhData. It
 * then reads one trigger record whose downgrade parameter can skip the comparison. For each local
 * item it checks base-data references and assigned use organisations, and from these it chooses
 * one of two messages and a checkEntryMark. Local items are logged as 'B' entries and linked items
 * as 'A' entries.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

/**
 *
 * <p>
 *
 * 现金流量项目: EAS与星瀚中同时存在多个汇率变动的一级项目
 *
 * </p>
 *
 * @header CashFlowRateCheckPlugin
 */
public class CashFlowRateCheckPlugin extends AbstractCheckPlugin {
    public CashFlowRateCheckPlugin() {
        super("gl_cashflowitem", "T_BD_CashFlowItem");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // Selects linked items with FLEVEL '1' and FISEXCHANGE '1'. flevel and FTYPE are fetched
        // but not read below.
        String sql = "select "
                + "a.fid,a.fnumber,"
                + "a.fname_l2,a.flevel,"
                + "a.FTYPE from T_BD_CashFlowItem as a "
                + "where a.FLEVEL  = '1' and a.FISEXCHANGE = '1'";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        // Applies the same criteria to the local side: isexchangerate '1' and level 1, with the
        // level passed as a Long.
        QFilter qFilter = new QFilter("isexchangerate", "=", "1");
        qFilter.and("level", "=", 1L);
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        // The result holds one list per field. The loop near the end reads id, number and name at
        // the same index, so the three lists must stay aligned and equal in size.
        Map<String, List<Object>> map = queryXhData(fieldList, qFilter.toArray());
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        // Reads only the trigger record with this fixed id. The field list includes entry fields,
        // and each returned row is read as one parameter entry's name and value.
        QFilter iscFilter = new QFilter("id", "=", 2073934564962656256L);
        // 集成触发器开启降级参数时跳过检查
        DynamicObjectCollection iscTriggers = QueryServiceHelper.query(
                "isc_data_copy_trigger",
                "id,number,trigger_type,"
                        + "events,params_entryentity,"
                        + "params_entryentity.params_value,"
                        + "params_entryentity.params_name",
                iscFilter.toArray());
        boolean isPass = false;
        if (iscTriggers != null) {
            for (DynamicObject entry : iscTriggers) {
                // isPass turns true if any entry has the name downgrade and the value '1', and it
                // is never reset. A null collection leaves it false.
                if ("1".equals(entry.getString("params_entryentity.params_value")) && "downgrade".equals(entry.getString("params_entryentity.params_name"))) {
                    isPass = true;
                }
            }
        }

        // The whole comparison is skipped when either side has no items or the downgrade flag is
        // on. In that case the log is still built below, with nothing added.
        if (!CommonUtils.isNull(idListXh) && !CommonUtils.isNull(resultList) && !isPass) {
            boolean isRef = false;
            Set<Long> orgIds = new HashSet<>(8);
            // Every local item is checked, and the loop keeps going after a referenced item is
            // found, so use organisations are gathered for all items.
            for (Object id : idListXh) {
                if (BaseDataRefrenceHelper.isRefrenced("gl_cashflowitem", id)) {
                    isRef = true;
                }

                // Reads the item's use-registration rows on the fi route. Only rows whose
                // fisassign is '1' contribute their fuseorgid.
                String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from T_GL_CASHFLOWITEMusereg where fdataid  = %s;", id);
                @SuppressWarnings("unchecked")
                Set<Long> tempOrgIds = (Set<Long>) DB.query(DBRoute.of("fi"), selectSql, rs -> {
                    Set<Long> result = new HashSet<>(16);
                    while (rs.next()) {
                        Long useOrgId = rs.getLong("fuseorgid");
                        String assign = rs.getString("fisassign");
                        if ("1".equals(assign)) {
                            result.add(useOrgId);
                        }
                    }
                    return result;
                });

                // Merges the organisations from all items into one set. Only whether that set is
                // empty matters below.
                orgIds.addAll(tempOrgIds);
            }
            // An assigned use organisation counts as a reference. For example, an item with no
            // base-data reference but one row with fisassign '1' still makes isRef true, which
            // selects message key _1 and checkEntryMark '2'.
            isRef = isRef || !orgIds.isEmpty();
            String msg = isRef
                    ? ResManager.loadKDString("EAS与星瀚中同时存在多个汇率变动项目（星瀚中数据已被引用），需进行处理", "CashFlowRateCheckPlugin_1", "imsc-dmw-platform")
                    : ResManager.loadKDString("EAS与星瀚中同时存在多个汇率变动项目（星瀚中数据未被引用），需进行处理", "CashFlowRateCheckPlugin_0", "imsc-dmw-platform");

            // checkEntryMark is '2' when any reference or assignment was found and '1' otherwise.
            // It is passed on through setParamMap.
            String checkEntryMark = isRef ? "2" : "1";
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("checkEntryMark",checkEntryMark);

            buildErrMsg(msg);
            setParamMap(paramMap);
            // Local entries use the four-value form, which carries no org number or name.
            for (int i = 0;i < idListXh.size();i++) {
                buildFixDataList("B", idListXh.get(i), numListXh.get(i), nameListXh.get(i), msg);
            }

            // Linked-side entries share the same message and likewise carry no org data.
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                buildFixDataList("A", easId, easNum, easName, msg);
            }
        }

        // Runs whether or not the comparison took place.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }

}
