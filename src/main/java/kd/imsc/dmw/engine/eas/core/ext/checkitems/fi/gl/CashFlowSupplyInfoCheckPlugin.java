/*
 * Audits cash flow supplementary-info items by comparing level-1 EAS items of type 1 or 2, read
 * over the data link, with level-1 type-3 items in Xinghan. A fixed data-copy trigger record is
 * checked for a downgrade parameter, and when it is set nothing is reported. Otherwise, when both
 * sides have rows, the Xinghan items are tested for references and assigned using organizations to
 * choose one of two messages and a checkEntryMark. Both sets of rows are then added as fix data
 * before the log is built.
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
 * 补充资料项目对应关系稽核插件
 **/
public class CashFlowSupplyInfoCheckPlugin extends AbstractCheckPlugin {
    public CashFlowSupplyInfoCheckPlugin() {
        super("gl_cashflowitem", "T_BD_CashFlowItem");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        //查询EAS表数据
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.flevel,a.FTYPE from T_BD_CashFlowItem as a where a.FLEVEL  = '1' and a.FTYPE in ('1','2')";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        //构建星瀚中数据
        QFilter filter = new QFilter("type", "=", "3");
        filter.and("level", "=", 1L);
        //查询星瀚中补充项目数据
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        // queryXhData returns one list per requested field, which is read below by the keys id,
        // number and name.
        Map<String, List<Object>> map = queryXhData(fieldList,filter.toArray());
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        QFilter filter2 = new QFilter("id", "=", 2073934564962656256L);
        // Loads the trigger with the fixed id and reads the parameter name and value fields from
        // each returned row.
        DynamicObjectCollection copyTriggers = QueryServiceHelper.query("isc_data_copy_trigger", "id,number,trigger_type,events,params_entryentity,params_entryentity.params_value,params_entryentity.params_name", filter2.toArray());
        boolean isPass = false;
        if (copyTriggers != null) {
            for (DynamicObject entry : copyTriggers){
                // Any row with parameter downgrade set to 1 sets isPass, which suppresses the
                // whole check below; later rows never reset it.
                if ("1".equals(entry.getString("params_entryentity.params_value")) && "downgrade".equals(entry.getString("params_entryentity.params_name"))){
                    isPass = true;
                }
            }
        }
        // Errors are built only when Xinghan has at least one item, EAS returned at least one row
        // and no downgrade flag was found, so one item on each side is already enough to report.
        if (!CommonUtils.isNull(idListXh) && !CommonUtils.isNull(resultList) && !isPass) {
            Set<Long> orgIds = new HashSet<>(8);
            boolean isRef = false;
            for (Object id : idListXh) {
                if (BaseDataRefrenceHelper.isRefrenced("gl_cashflowitem", id)){
                    isRef = true;
                }
                // The usage registration table is queried once per Xinghan id on the fi route,
                // with the id formatted straight into the SQL.
                String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from T_GL_CASHFLOWITEMusereg where fdataid  = %s", id);
                Set<Long> tempOrgIds = (Set<Long>) DB.query(DBRoute.of("fi"), selectSql, rs -> {
                    Set<Long> usingOrgIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long useOrgId = rs.getLong("fuseorgid");
                        String assign = rs.getString("fisassign");
                        // Only rows whose fisassign is 1 contribute their using organization;
                        // fassignorgid is selected but not read.
                        if ("1".equals(assign)) {
                            usingOrgIds.add(useOrgId);
                        }
                    }
                    return usingOrgIds;
                });
                orgIds.addAll(tempOrgIds);
            }
            // The items count as referenced if the platform reports a reference for any id or if
            // any id has an assigned using organization.
            isRef = isRef || (!orgIds.isEmpty());

            String msg;
            if (isRef){
                msg = ResManager.loadKDString("EAS与星瀚中同时存在多个补充资料项目（星瀚中数据已被引用），需进行处理", "CashFlowSupplyInfoCheckPlugin_1", "imsc-dmw-platform");
            }else {
                msg = ResManager.loadKDString("EAS与星瀚中同时存在多个补充资料项目（星瀚中数据未被引用），需进行处理", "CashFlowSupplyInfoCheckPlugin_0", "imsc-dmw-platform");
            }
            // The mark is 2 for the referenced case and 1 otherwise, and is passed on through
            // setParamMap.
            String checkEntryMark = isRef ? "2" : "1";
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("checkEntryMark", checkEntryMark);

            buildErrMsg(msg);
            // 设置扩展参数
            setParamMap(paramMap);
            // The three Xinghan lists are read at the same index, so entry i of id, number and
            // name must describe the same item.
            for (int i = 0; i < idListXh.size(); i++) {
                buildFixDataList("B", idListXh.get(i), numListXh.get(i), nameListXh.get(i), msg);
            }
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                buildFixDataList("A", easId, easNum, easName, msg);
            }
        }
        // This runs on every path, including the skipped and downgrade cases.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
