/*
 * Template check that compares an integration scheme's long-number filter and a role flag on the
 * root org with the linked source database. doExecute first calls setBaseData, which must fill
 * sql, iscSchemeId, roleTypeEas, roleTypeXh and roleTypeErrMsg before anything reads them. It then
 * loads the scheme's filter rows, runs sql through the db link, and compares each long-number
 * filter value with the source root number. When roleTypeXh is set, it also compares the role flag
 * on both roots. Mismatches go through buildErrMsg and buildFixDataList, and the collected rootNum
 * and missRoleType values are handed to setParamMap.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractOrgIscScheCheckPlugin extends AbstractCheckPlugin {

    /**
     * Fix-entry type used here with the source-side root FID; the "B" entries in this class carry
     * local scheme or org ids.
     */
    private static final String A_CONSTANT = "A";
    /**
     * Filled by setBaseData on each run; sql must return the root org row with an fnumber column
     * and, when roleTypeEas is used, a column of that name as well.
     */
    protected String sql;
    protected Long iscSchemeId;
    protected String roleTypeEas;
    protected String roleTypeXh;
    protected String roleTypeErrMsg;

    /**
     * 补充基础数据，包括sql、iscSchemeId、roleTypeEas、roleTypeXh、roleTypeErrMsg等参数
     */
    protected abstract void setBaseData();

    /**
     * 构建错误信息
     *
     * @param filterValue 集成方案配置的过滤字段值（来自于星瀚集成方案配置）
     * @param easNumber   根组织编码（来自于eas）
     * @return errorMsg
     */
    protected abstract String getErrorMessage(String filterValue, String easNumber);

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        // 补充基础信息
        setBaseData();

        CheckItemLog checkItemLog = new CheckItemLog();
        QFilter idEqFilter = QFilterUtils.getIdEqFilter(iscSchemeId);
        // Selecting entry fields yields one row per filter entry, each repeating the scheme id,
        // number and name. get(0) therefore supplies the scheme number and name, and the loop
        // below visits every filter entry.
        DynamicObjectCollection iscSchemes = QueryServiceHelper.query("isc_data_copy", "id,number,name,filter_entries.filter_column,filter_entries.filter_value_fixed",
                idEqFilter.toArray());

        if (CollectionUtils.isEmpty(iscSchemes)) {
            String errMsg = ResManager.loadKDString("找不到对应集成方案", "AbstractOrgIscScheCheckPlugin_0",
                    "imsc-dmw-platform");
            buildErrMsg(errMsg);
            buildFixDataList("B", iscSchemeId, null, null, errMsg);
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(sql, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        // With no source root there is nothing to compare, so the run ends with an "A" entry keyed
        // by the fixed root FID.
        if (CollectionUtils.isEmpty(resultList)) {
            String errMsg = ResManager.loadKDString("EAS根组织为空，找不到对应根组织", "AbstractOrgIscScheCheckPlugin_2",
                    "imsc-dmw-platform");
            buildErrMsg(errMsg);
            buildFixDataList(A_CONSTANT, "00000000-0000-0000-0000-000000000000CCE7AED4", null, null, errMsg);
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        // Only the first returned row is used for both the number and the role flag.
        Map<String, Object> map = resultList.get(0);
        String easNumber = (String) map.get("fnumber");
        Object xhNumber = iscSchemes.get(0).get("number");
        Object xhName = iscSchemes.get(0).get("name");
        Map<String, Object> paramMap = new HashMap<>(2);
        for (DynamicObject iscScheme : iscSchemes) {
            String filterKey = iscScheme.getString("filter_entries.filter_column");
            // Only filters on flongnumber or longnumber, in any case, are compared. Example: a
            // fixed value "01" against a source root of "01" passes, while "02" records an error.
            if (!"flongnumber".equalsIgnoreCase(filterKey) && !"longnumber".equalsIgnoreCase(filterKey)) {
                continue;
            }
            String filterValue = iscScheme.getString("filter_entries.filter_value_fixed");
            if (!easNumber.equals(filterValue)) {
                String errMsg = getErrorMessage(filterValue, easNumber);
                buildErrMsg(errMsg);
                buildFixDataList("B", iscSchemeId, xhNumber, xhName, errMsg);
                // Each mismatch writes the same easNumber, so several mismatching entries leave
                // one rootNum value.
                paramMap.put("rootNum", easNumber);
            }
        }
        // The role comparison runs only when the subclass named a local role field. That field is
        // also appended to the select list so that getBoolean can read it.
        if (StringUtils.isNotEmpty(roleTypeXh)) {
            // 查询星瀚根组织
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter orgFilter = new QFilter("id", "=", rootOrgId);
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name," + roleTypeXh, new QFilter[]{orgFilter});
            if (bosOrg == null) {
                String errMsg = ResManager.loadKDString("星瀚根组织为空，找不到对应根组织。", "AbstractOrgIscScheCheckPlugin_5",
                        "imsc-dmw-platform");
                buildErrMsg(errMsg);
                buildFixDataList("B", null, null, null, errMsg);
                buildCheckItemLog(checkItemLog);
                return checkItemLog;
            }
            boolean isCheckXh = bosOrg.getBoolean(roleTypeXh);
            boolean isCheckEas = getOrgBoolean(map.get(roleTypeEas));
            String xhOrgName = bosOrg.getString("name");
            String xhOrgNumber = bosOrg.getString("number");
            // Only a source flag of true with a local flag of false is reported; a local true with
            // a source false passes.
            if (isCheckEas && !isCheckXh) {
                buildErrMsg(roleTypeErrMsg);
                buildFixDataList("B", Long.valueOf(rootOrgId), xhOrgNumber, xhOrgName, roleTypeErrMsg);
                paramMap.put("missRoleType", roleTypeXh);
                paramMap.put("rootNum", easNumber);
            }
        }
        // The map is passed even when empty, which is the case when every check passed.
        setParamMap(paramMap);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Null counts as false and only a value whose string form is "1" counts as true. Example:
     * Integer 1 gives true, but Boolean.TRUE gives "true" and so false.
     */
    private boolean getOrgBoolean(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return "1".equals(text);
    }

}
