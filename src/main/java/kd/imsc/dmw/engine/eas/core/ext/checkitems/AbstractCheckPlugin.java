/*
 * Base for check-item plugins that compare EAS source data with target-system (Xh) data and build
 * one check result. A subclass reads target rows with queryXhData or queryXhStrData and source
 * rows with executePageQuery. It then runs the verify methods, which append messages through
 * buildErrMsg, and records bad rows through buildFixDataList. Last, buildCheckItemLog copies the
 * gathered state into a CheckItemLog: status "B" if any message exists, else "A". Messages, lists
 * and maps only grow and nothing here clears them, so one instance serves one check run.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;

/**
 * <p>通用抽象校验项插件</p>
 */
public abstract class AbstractCheckPlugin implements IMigrateCheckItemPlugin {

    /**
     * 星瀚系统基础资料表名称
     */
    protected String tableNameXh;

    /**
     * EAS源系统表名称
     */
    protected String tableNameEas;

    /**
     * 参数map
     */
    private Map<String, Object> paramMap = new HashMap<>(2);

    /**
     * 源系统检查出的有问题数据ID
     */
    private Map<String, List<Object>> errorEasIdsMap = new HashMap<>(16);

    /**
     * 星瀚系统检查出的有问题数据ID
     */
    private Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);

    /**
     * Each message added through buildErrMsg ends with '\n'. Its length alone decides the status
     * that buildCheckItemLog sets.
     */
    private StringBuilder errMsgBuild = new StringBuilder();

    /**
     * 源系统需要修复的数据
     */
    private List<Map<String, Object>> fixSrcSysDataList = new ArrayList<>(8);

    /**
     * 星瀚系统需要修复的数据
     */
    private List<Map<String, Object>> fixXhSysDataList = new ArrayList<>(8);

    /**
     * 星瀚系统修复集合
     * 存储错误类型与数据编码拼接后的字符串，用于判断重复性，存在则不添加
     */
    private Set<String> fixXhDataTypeSet = new HashSet<>(8);

    /**
     * Leaves both table names null, so queryXhData and queryXhStrData can only work once a
     * subclass sets tableNameXh.
     */
    public AbstractCheckPlugin() {
    }

    /**
     * Sets only the EAS table; tableNameXh stays null.
     */
    public AbstractCheckPlugin(String tableNameEas) {
        this.tableNameEas = tableNameEas;
    }

    public AbstractCheckPlugin(String tableNameXh, String tableNameEas) {
        this.tableNameEas = tableNameEas;
        this.tableNameXh = tableNameXh;
    }

    /**
     * <p>查询星瀚系统基础资料数据</p>
     *
     * @param fieldList，   要查询的字段名称
     * @param qFilters，    查询条件
     * @return 数据map
     */
    public Map<String, List<Object>> queryXhData(Set<String> fieldList, QFilter[] qFilters) {
        // Field names are joined with commas in the Set's iteration order. The same set then keys
        // the result.
        String fields = String.join(",", fieldList);

        Map<String, List<Object>> map = new HashMap<>(fieldList.size());

        DynamicObjectCollection dataArray = QueryServiceHelper.query(this.tableNameXh, fields, qFilters);

        // Every requested field gets a list, even when the query returns no rows, so map.get never
        // returns null below.
        for (String field : fieldList) {
            map.put(field, new ArrayList<>());
        }

        // Builds parallel columns: index i in each list comes from the same row. For example,
        // fields {number, name} with two rows give two lists of size 2.
        for (DynamicObject data : dataArray) {
            for (String field : fieldList) {
                // Values are read with getString, so every entry is a String or null despite the
                // Object element type.
                map.get(field).add(data.getString(field));
            }
        }

        return map;
    }

    /**
     * <p>查询星瀚系统基础资料数据 这个是返回值都是String的</p>
     *
     * @param fieldList，   要查询的字段名称
     * @param qFilters，    查询条件
     * @return 数据map
     */
    public Map<String, List<String>> queryXhStrData(Set<String> fieldList, QFilter[] qFilters) {
        // Same column building as queryXhData, but typed as List<String> so callers can pass the
        // lists straight to the duplicate checks.
        String fields = String.join(",", fieldList);

        Map<String, List<String>> map = new HashMap<>(fieldList.size());

        DynamicObjectCollection dataArray = QueryServiceHelper.query(this.tableNameXh, fields, qFilters);

        for (String field : fieldList) {
            map.put(field, new ArrayList<>());
        }

        for (DynamicObject data : dataArray) {
            for (String field : fieldList) {
                map.get(field).add(data.getString(field));
            }
        }

        return map;
    }

    /**
     * <p>执行分页查询</p>
     *
     * @param service， 数据源接口
     * @param sql，     查询sql
     * @return 全部查询结果
     */
    public List<Map<String, Object>> executePageQuery(IscService service, String sql) {
        // Derives the paginated template and the row-count SQL from one plain SQL, then lets
        // pageQuery run them with the same 1000L argument as the other overload.
        String templateSql = DbUtil.buildPaginationSql(sql);
        String countSql = DbUtil.buildCountSql(sql);

        return service.pageQuery(templateSql, countSql, 1000L);
    }

    /**
     * <p>执行分页查询</p>
     *
     * @param service，    数据源接口
     * @param templateSql，分页模板sql
     * @param countSql，   查询总行数
     * @return 全部查询结果
     */
    protected List<Map<String, Object>> executePageQuery(IscService service, String templateSql, String countSql) {
        // For callers that write their own template and count SQL instead of deriving them from
        // one statement.
        return service.pageQuery(templateSql, countSql, 1000L);
    }

    /**
     * <p>构造校验项日志数据</p>
     *
     * @param checkItemLog, 校验项日志
     */
    protected void buildCheckItemLog(CheckItemLog checkItemLog) {

        // Only the error branch copies the table name, id maps, fix lists and params. An "A"
        // result carries the status alone.
        if (errMsgBuild.length() > 0) { // 有错误信息
            checkItemLog.setStatus("B");
            checkItemLog.setSrcSysTableName(this.tableNameEas);
            checkItemLog.setErrorSrcSysIdMap(errorEasIdsMap);
            checkItemLog.setErrorXhIdMap(errorXhIdMap);
            // 删除最后换行
            errMsgBuild.deleteCharAt(errMsgBuild.length() - 1);
            // The trailing newline was removed from errMsgBuild itself just before this line. That
            // trim changes the builder, so this method should run once, after all verify calls.
            checkItemLog.setValidateInfo(errMsgBuild.toString());
            checkItemLog.setFixSrcSysDataList(fixSrcSysDataList);
            checkItemLog.setFixXhSysDataList(fixXhSysDataList);
            checkItemLog.setParamMap(paramMap);
        } else {
            checkItemLog.setStatus("A");
        }
    }

    /**
     * <p>构造错误信息</p>
     *
     * @param errMsg， 错误信息
     */
    protected void buildErrMsg(String errMsg) {
        // The check is a substring test, so a message that appears anywhere inside the text
        // already collected is skipped, not only an identical one.
        if (!errMsgBuild.toString().contains(errMsg)) {
            errMsgBuild.append(errMsg).append('\n');
        }
    }

    /**
     * 构造修复日志的时候需要判断当前的单据类型（数据源），存入对应的数据异常列表中
     *
     * @param sourceSystem 单据类型(数据源)
     * @param id           id
     * @param number       number
     * @param name         name
     * @param errMsg       错误提示
     */
    protected void buildFixDataList(String sourceSystem, Object id, Object number, Object name, String errMsg) {
        // Keys are fixed lowercase names: id, number, name and errortype.
        Map<String, Object> errDataMap = new HashMap<>(8);
        errDataMap.put("id", id);
        errDataMap.put("number", number);
        errDataMap.put("name", name);
        errDataMap.put("errortype", errMsg);
        // Only "A" selects the source list. Any other value, including null, goes to the
        // deduplicated target list.
        if ("A".equals(sourceSystem)) {//源
            fixSrcSysDataList.add(errDataMap);
        } else {//目标
            buildFixXhSysDataList(errDataMap);
        }
    }

    /**
     * <p>构造有问题的数据</p>
     *
     * @param sourceSystem， 单据类型(数据源)
     * @param id，  id
     * @param number，  number
     * @param name，  name
     * @param orgNum，  组织编码
     * @param orgName，  组织名称
     * @param errorType，  错误提示
     */
    protected void buildFixDataList(String sourceSystem, Object id, Object number, Object name, Object orgNum, Object orgName, String errorType) {
        // Same routing as the shorter overload, with orgnum and orgname added to the map.
        Map<String, Object> errDataMap = new HashMap<>(8);
        errDataMap.put("id", id);
        errDataMap.put("number", number);
        errDataMap.put("name", name);
        errDataMap.put("orgnum", orgNum);
        errDataMap.put("orgname", orgName);
        errDataMap.put("errortype", errorType);

        if ("A".equals(sourceSystem)) {
            this.fixSrcSysDataList.add(errDataMap);
        } else {
            buildFixXhSysDataList(errDataMap);
        }
    }

    /**
     * 判断当前错误信息是否有重复数据，不存在则添加进列表
     *
     * @param errDataMap 异常数据
     */
    protected void buildFixXhSysDataList(Map<String, Object> errDataMap) {
        // Both values are cast to String, so a non-String number or error type fails with a
        // ClassCastException. A null error type makes the StringBuilder constructor throw.
        String errMsg = (String) errDataMap.get("errortype");
        String number = (String) errDataMap.get("number");
        // 以错误信息与编码拼接作为去重的key
        StringBuilder sb = new StringBuilder(errMsg);
        sb.append(number);
        // 判断当前list是否存在，不存在则添加进列表
        if (!fixXhDataTypeSet.contains(sb.toString())) {
            fixXhDataTypeSet.add(sb.toString());
            fixXhSysDataList.add(errDataMap);
        }
    }

    /**
     * <p>校验数据非空</p>
     *
     * @param verifiedField，    被校验的字段
     * @param fieldName，        被校验的字段名称
     * @return String 空字符串，或异常字符串
     */
    protected String verifyDataIsNull(Object verifiedField, String fieldName) {
        // Returns "" on success, so callers test the result for emptiness. The message is also
        // added to errMsgBuild, which marks the check as failed.
        if (CommonUtils.isNull(verifiedField)) {

            String detailMsg = ResManager.loadKDString("EAS系统中%s为空。",
                    "AbstractCheckPlugin_3",
                    "imsc-dmw-platform",
                    new Object[]{fieldName});
            // 记录错误信息到列表
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }


    /**
     * 校验数据合规性
     *
     * @param verifiedField 传入值
     * @param easId         EAS数据id
     * @param fieldName     字段名称
     * @param pattern       正则
     * @return String 空字符串，或异常字符串
     */
    protected String verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        // The value must be a String; a null value fails inside pattern.matcher.
        String name = (String) verifiedField;

        Matcher matcher = pattern.matcher(name);
        // matches() requires the whole value to fit the pattern, not just a part of it.
        if (!matcher.matches()) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7", "imsc-dmw-platform",
                    new Object[]{fieldName});
            // 记录错误信息到列表
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    /**
     * <p>校验数据唯一性</p>
     *
     * @param originalFieldList，校验字段原始值列表
     * @param verifiedField，    被校验的字段
     * @param fieldName，        被校验的字段名称
     * @return String 空字符串，或异常字符串
     */
    protected String verifyDataDuplicateEas(List<String> originalFieldList, String verifiedField, String fieldName) {
        // A linear search of the list. It differs from verifyDataDuplicate only in its message,
        // which reports a clash inside EAS data.
        if (originalFieldList.contains(verifiedField)) {

            String detailMsg = ResManager.loadKDString("EAS系统中%s重复。",
                    "AbstractCheckPlugin_5",
                    "imsc-dmw-platform",
                    new Object[]{fieldName});
            // 记录错误信息到列表
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    /**
     * <p>校验数据唯一性</p>
     *
     * @param originalFieldList，校验字段原始值列表
     * @param verifiedField，    被校验的字段
     * @param fieldName，        被校验的字段名称
     * @return String 空字符串，或异常字符串
     */
    protected String verifyDataDuplicate(List<String> originalFieldList, String verifiedField, String fieldName) {
        // Used with target values, such as a column from queryXhStrData, to report EAS data that
        // clashes with Xh data.
        if (originalFieldList.contains(verifiedField)) {

            String detailMsg = ResManager.loadKDString("EAS系统中%s与星瀚系统数据重复。",
                    "AbstractCheckPlugin_1",
                    "imsc-dmw-platform",
                    new Object[]{fieldName});
            // 记录错误信息到列表
            buildErrMsg(detailMsg);
            return detailMsg;
        }
        return "";
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the map object. buildCheckItemLog passes whichever map is held when it runs.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Returns the live map, so callers can add entries in place before buildCheckItemLog copies it
     * into the log.
     */
    public Map<String, List<Object>> getErrorXhIdMap() {
        return errorXhIdMap;
    }

    public void setErrorXhIdMap(Map<String, List<Object>> errorXhIdMap) {
        this.errorXhIdMap = errorXhIdMap;
    }
}
