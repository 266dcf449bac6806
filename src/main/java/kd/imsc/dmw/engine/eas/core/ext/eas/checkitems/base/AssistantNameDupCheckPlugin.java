/*
 * Checks that names of EAS general assistant data types are unique, both among the EAS rows and
 * against platform bos_assistantdata_detail records. The EAS rows come from one SQL query. The
 * platform rows come back as one string list per field, read by a shared index. Each EAS row is
 * compared with the names of earlier EAS rows and with the first platform record of the same name.
 * Every hit adds an error message and fix rows, and the results are then folded into the returned
 * log.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

/**
 * eas辅助资料名称唯一校验类
 */
public class AssistantNameDupCheckPlugin extends AbstractCheckPlugin {
    public AssistantNameDupCheckPlugin() {
        super("bos_assistantdata_detail", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // When the bill parameter assistantnamevalidator is true, the check is skipped and the log
        // returns with status "A" and no error or fix rows.
        DynamicObject assistParam = ParameterReader.getBillParameter("bos_assistantdata_detail");
        boolean isCheck = assistParam.getBoolean("assistantnamevalidator");
        if (isCheck) {
            checkItemLog.setStatus("A");
            return checkItemLog;
        }

        String sql = "select a.fid,a.fnumber,a.fname_l2,a.flongnumber,c.fnumber as orgNum,b.fnumber as typeNum  from" +
                " T_BD_GeneralAsstActType as a left join T_BD_GeneralAsstActTypeGroup as b on b.fid = a.FGROUPID " +
                "left join T_Org_BaseUnit as c on c.fid = a.FCREATORCOMPANYID";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(service, sql);

        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add("createorg.number");
        fieldList.add("group.number");
        QFilter filter = QFilter.isNotNull("id");
        // The code reads entry i of the id, number, name, createorg.number and group.number lists
        // as one platform record.
        Map<String, List<String>> map = queryXhStrData(fieldList, filter.toArray());
        List<String> xhIdList = map.get("id");
        List<String> xhNumList = map.get("number");
        List<String> xhNameList = map.get("name");
        List<String> xhOrgList = map.get("createorg.number");
        List<String> xhTypeList = map.get("group.number");

        List<String> easNameList = new ArrayList<>(8);
        String errMsg = "";
        String fieldName = ResManager.loadKDString("辅助资料名称", "AssistantNameDupCheckPlugin_0",
                "imsc-dmw-platform");
        for (Map<String, Object> result : resultList) {
            Object easId = result.get("fid");
            Object easLongNum = result.get("flongnumber");
            Object easNum = result.get("fnumber");
            Object easName = result.get("fname_l2");
            Object easOrg = result.get("orgnum");
            Object easType = result.get("typenum");

            // Only names of earlier EAS rows are in the list, so the first row with a name passes
            // and each later repeat is flagged.
            errMsg = verifyDataDuplicateEas(easNameList, easName.toString(), fieldName);
            if (StringUtils.isNotEmpty(errMsg)) {
                buildErrMsg(errMsg);
                buildFixDataList("A", easId, easNum, easName, errMsg);
            }
            // indexOf gives the first platform record with this exact name; later platform records
            // with the same name are not compared.
            int index = xhNameList.indexOf(easName.toString());
            if (index != -1) {
                // A name match is reported only if the number differs too. Two EAS keys are built:
                // the long number with '!' turned into '.', and the plain number, each followed by
                // name, org number and group number. Long number 01!02, name Red, org C1 and group
                // G1 give 01.02RedC1G1, which matches a platform record 01.02/Red/C1/G1, so
                // nothing is reported.
                String tempLongNum = easLongNum.toString().replace('!', '.');
                String easLongNumValue = tempLongNum + easName + easOrg + easType;
                String easNumValue = easNum.toString() + easName + easOrg + easType;
                String xhValue = xhNumList.get(index) + xhNameList.get(index) + xhOrgList.get(index)
                        + xhTypeList.get(index);
                if (!easNumValue.equals(xhValue) && !easLongNumValue.equals(xhValue)) {
                    errMsg =
                            ResManager.loadKDString("EAS系统中%s与星瀚系统数据重复。", "AbstractCheckPlugin_1",
                                    "imsc-dmw-platform", fieldName);
                    buildErrMsg(errMsg);
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                    buildFixDataList("B", xhIdList.get(index), xhNumList.get(index), xhNameList.get(index), errMsg);
                }
            }
            // Added after the checks so a row is never compared with itself.
            easNameList.add(easName.toString());
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
