/*
 * Checks that a combination of display name and group standard number is unique for an EAS table,
 * both within EAS and against a platform entity. Subclasses pass the EAS table, the SQL, the
 * platform entity and a display label through the constructor. doExecute runs the SQL and loads
 * platform rows into parallel lists via buildXhCombinationList. It then compares each EAS row's
 * combination with the platform list and with the combinations of earlier EAS rows, adding fix
 * rows for each hit.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * eas, 基础资料 相关组合字段唯一性校验 校验类
 */
public class CombinationVerifyCheckPlugin extends AbstractCheckPlugin {

    /**
     * eas对应的基础资料
     */
    protected String easTableName;

    /**
     * 查询eas数据的sql
     */
    protected String sql;

    /**
     * 星瀚对应的基础资料
     */
    protected String xhTableName;

    /**
     * 组合字段名称
     */
    protected String combineFieldName;

    /**
     * Map key under which buildXhCombinationList stores the combination strings.
     */
    private static final String COMBINE = "combine";
    /**
     * The platform entity name goes to the superclass first and the EAS table name second; both
     * are also kept in this class's own fields.
     */
    public CombinationVerifyCheckPlugin(String easTableName, String sql, String xhTableName, String combineFieldName) {
        super(xhTableName, easTableName);
        this.easTableName = easTableName;
        this.sql = sql;
        this.xhTableName = xhTableName;
        this.combineFieldName = combineFieldName;
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        List<Map<String, Object>> resultList = executePageQuery(service, sql);

        QFilter qFilter = QFilter.isNotNull("number");
        // Only platform rows with a non-null number are loaded; standard.number is fetched so it
        // can be part of the combination.
        DynamicObjectCollection dataArray = QueryServiceHelper.query(tableNameXh,
                "id,number,name,fullname,standard,standard.number", qFilter.toArray());

        Map<String, List<String>> map = buildXhCombinationList(dataArray);
        List<String> xhCombinationList = map.get(COMBINE);
        List<String> xhIdList = map.get("id");
        List<String> xhNumList = map.get("number");
        List<String> xhNameList = map.get("name");

        List<String> easCombinationList = new ArrayList<>(8);
        String errMsg;
        for (Map<String, Object> result : resultList) {

            Object easId = result.get("fid");
            Object easNum = result.get("fnumber");
            Object easName = result.get("fname_l2");

            StringBuilder combination = new StringBuilder();
            // Display name plus the standard number from the SQL alias, matching the platform
            // side's full name plus standard number: display name Retail with standard S01 gives
            // RetailS01 on both sides.
            combination.append(result.get("fdisplayname_l2")).append(result.get("standard"));

            // eas与星瀚数据重复校验
            errMsg = verifyDataDuplicate(xhCombinationList, combination.toString(), combineFieldName);
            if (StringUtils.isNotEmpty(errMsg)) {
                buildFixDataList("A", easId, easNum, easName, errMsg);
                // The index finds the platform record whose combination matched, so its id, number
                // and name can fill the side B fix row.
                int index = xhCombinationList.indexOf(combination.toString());
                buildFixDataList("B", xhIdList.get(index), xhNumList.get(index), xhNameList.get(index), errMsg);
            }

            // eas内数据重复校验
            errMsg = verifyDataDuplicateEas(easCombinationList, combination.toString(), combineFieldName);
            if (StringUtils.isNotEmpty(errMsg)) {
                buildFixDataList("A", easId, easNum, easName, errMsg);
            }
            // Added after the check, so the first EAS row with a combination passes and only later
            // repeats are flagged.
            easCombinationList.add(combination.toString());
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Builds four parallel lists of equal length, so one index names one record. The standard
     * number is appended only when CommonUtils.isNull reports it present, so a row without a
     * standard contributes just its full name.
     */
    private Map<String, List<String>> buildXhCombinationList(DynamicObjectCollection dataArray) {
        Map<String, List<String>> map = new HashMap<>(3);
        List<String> xhCombinationList = new ArrayList<>(8);
        List<String> xhIdList = new ArrayList<>(8);
        List<String> xhNumList = new ArrayList<>(8);
        List<String> xhNameList = new ArrayList<>(8);
        for (DynamicObject data : dataArray) {
            StringBuilder combination = new StringBuilder();
            String id = data.getString("id");
            String number = data.getString("number");
            String name = data.getString("name");
            String fullName = data.getString("fullname");
            String standard = data.getString("standard.number");
            combination.append(fullName);
            if (!CommonUtils.isNull(standard)) {
                combination.append(standard);
            }
            xhIdList.add(id);
            xhNumList.add(number);
            xhNameList.add(name);
            xhCombinationList.add(combination.toString());
        }
        map.put("id", xhIdList);
        map.put("number", xhNumList);
        map.put("name", xhNameList);
        map.put(COMBINE, xhCombinationList);
        return map;
    }
}
