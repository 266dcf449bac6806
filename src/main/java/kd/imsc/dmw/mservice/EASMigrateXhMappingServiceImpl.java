/*
 * Translates identifiers from EAS into their migrated counterparts by reading the dmw_easidchange
 * mapping entity, and logs every identifier that has no mapping. Each public lookup validates its
 * params map, picks an optional splitMark (default "default"), queries mapping rows by one key
 * column, and folds them into a data map keyed by the requested identifier. handleData then adds a
 * null entry for each requested identifier missing from that map and passes those identifiers to
 * buildConvertLog, which saves one dmw_easmigrate_log record for each. Results and failures share
 * the success/status/message map shape built by success() and fail().
 */
package kd.imsc.dmw.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.StringUtils;

public class EASMigrateXhMappingServiceImpl {

    /**
     * Param key holding the list of EAS entry ids for the entry-based lookups.
     */
    private static final String ENTRY_EAS_IDS = "entryEASIds";

    /**
     * Param key holding the list of EAS bill (parent) ids for the bill-based lookups.
     */
    private static final String EAS_IDS = "easIds";

    /**
     * Result key for the payload; every lookup stores here a map keyed by the requested
     * identifier.
     */
    private static final String DATA = "data";

    /**
     * Field names on dmw_easmigrate_log set by buildConvertLog; DETAIL_MSG is also used with a
     * _tag suffix for the second message field.
     */
    private static final String REQUEST_METHOD = "requestmethod";

    private static final String OP_USER = "opuser";

    private static final String PARAM = "param";

    private static final String DETAIL_MSG = "detailmsg";

    private static final Log logger = LogFactory.getLog(EASMigrateXhMappingServiceImpl.class);

    /**
     * 通过EAS分录ID获取星瀚单据ID
     */
    public Map<String, Object> getXhBillIdByEasEntryIds(Map<String, Object> params) {

        logger.info("微服务通过EAS分录ID获取星瀚单据ID开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        // A missing key and an empty list both fail before any query; a value that is not a List
        // makes the cast throw a ClassCastException instead of returning a fail map.
        if (params.get(ENTRY_EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(ENTRY_EAS_IDS))) {
            return fail(ResManager.loadKDString("参数entryEASIds为空", "EASMigrateXhMappingServiceImpl_1", "imsc-dmw-platform", new Object[]{}));
        }

        List<String> easEntryIds = (List<String>) params.get(ENTRY_EAS_IDS);
        // splitMark limits every query to one partition of the mapping rows, so ids mapped only
        // under another mark come back as unmatched.
        String splitMark = getSplitMark(params);

        QFilter qFilter = new QFilter("easentryid", "in", easEntryIds);
        qFilter.and("splitMark", "=", splitMark);

        // Several rows may share an EAS entry id; the merge keeps the first non-null conparentid,
        // so the result holds one bill id per entry id.
        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "easentryid,conparentid,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easentryid"), o1 -> o1.getString("conparentid"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }

        // Unmatched entry ids become null keys and are each logged; the method name passed here is
        // what the log record stores as its request method.
        handleData(params, returnMap, easEntryIds, "getXhBillIdByEasEntryIds");
        return returnMap;
    }

    /**
     * Returns the params' splitMark, or "default" when it is absent or empty; a non-String value
     * makes the cast throw.
     */
    private String getSplitMark(Map<String, Object> params) {
        String splitMark = (String) params.get("splitMark");
        if (StringUtils.isEmpty(splitMark)) {
            splitMark = "default";
        }
        return splitMark;
    }


    /**
     * 通过EAS单据ID获取星瀚单据ID
     */
    public Map<String, Object> getXhBillIdsByEasIds(Map<String, Object> params) {
        logger.info("微服务通过EAS单据ID获取星瀚单据ID开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get(EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(EAS_IDS))) {
            return fail(ResManager.loadKDString("参数easIds为空", "EASMigrateXhMappingServiceImpl_2", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easIds = (List<String>) params.get(EAS_IDS);

        // Bill-level lookup matches on easparentid instead of easentryid, so each EAS bill id maps
        // to a single migrated bill id even when several entry rows carry it.
        QFilter qFilter = new QFilter("easparentid", "in", easIds);
        qFilter.and("splitMark", "=", splitMark);

        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "easparentid,conparentid,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easparentid"), o1 -> o1.getString("conparentid"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }

        handleData(params, returnMap, easIds, "getXhBillIdsByEasIds");
        return returnMap;
    }

    /**
     * 通过EAS分录ID获取星瀚单据分录ID
     */
    public Map<String, Object> getXhEntryIdByEasEntryIds(Map<String, Object> params) {
        logger.info("微服务通过通过EAS分录ID获取星瀚单据分录ID开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get(ENTRY_EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(ENTRY_EAS_IDS))) {
            return fail(ResManager.loadKDString("参数entryEASIds为空", "EASMigrateXhMappingServiceImpl_1", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easEntryIds = (List<String>) params.get(ENTRY_EAS_IDS);

        QFilter qFilter = new QFilter("easentryid", "in", easEntryIds);
        qFilter.and("splitMark", "=", splitMark);

        // Same as the bill-by-entry lookup, but the value read is conentryid, the migrated entry
        // id.
        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "easentryid,conentryid,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easentryid"), o1 -> o1.getString("conentryid"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }
        handleData(params, returnMap, easEntryIds, "getXhEntryIdByEasEntryIds");

        return returnMap;
    }

    /**
     * 通过EAS分录ID获取中间表整行信息
     */
    public Map<String, Object> getMappingInfoByEasEntryIds(Map<String, Object> params) {
        logger.info("微服务通过通过EAS分录ID获取中间表整行信息开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get(ENTRY_EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(ENTRY_EAS_IDS))) {
            return fail(ResManager.loadKDString("参数entryEASIds为空", "EASMigrateXhMappingServiceImpl_1", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easEntryIds = (List<String>) params.get(ENTRY_EAS_IDS);

        QFilter qFilter = new QFilter("easentryid", "in", easEntryIds);
        qFilter.and("splitMark", "=", splitMark);
        // The selected fields come from metadata rather than a fixed list, so any aliased field
        // added to the mapping entity is returned too.
        List<String> fields = getAllFieldString("dmw_easidchange");

        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", String.join(",", fields), new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, Map<String, Object>>) new HashMap<String, Map<String, Object>>());
        if (CollectionUtils.isNotEmpty(objs)) {
            // Each row becomes a field-name-to-value map over the same field list used in the
            // select; for duplicate entry ids the first row's whole map is kept, not merged field
            // by field.
            Map<String, Map<String, Object>> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easentryid"), o1 -> {
                        Map<String, Object> dataMap = new HashMap<>();
                        fields.stream().forEach(f -> dataMap.put(f, o1.get(f)));
                        return dataMap;
                    }, (v1, v2) -> (Map<String, Object>) dealMultiValue(v1, v2)));
            ((Map<String, Map<String, Object>>) returnMap.get(DATA)).putAll(collect);
        }
        // Unmatched entry ids are added with null in place of a row map and logged like the other
        // lookups.
        handleData(params, returnMap, easEntryIds, "getMappingInfoByEasEntryIds");

        return returnMap;
    }

    /**
     * 通过EAS分录ID获取星瀚单据类型
     */
    public Map<String, Object> getXhEntityTypeByEasEntryIds(Map<String, Object> params) {
        logger.info("微服务通过EAS分录ID获取星瀚单据类型接口开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get(ENTRY_EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(ENTRY_EAS_IDS))) {
            return fail(ResManager.loadKDString("参数entryEASIds为空", "EASMigrateXhMappingServiceImpl_1", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easEntryIds = (List<String>) params.get(ENTRY_EAS_IDS);

        QFilter qFilter = new QFilter("easentryid", "in", easEntryIds);
        qFilter.and("splitMark", "=", splitMark);

        // conentity is the migrated entity type; for an entry id matched by several rows the first
        // non-null type wins.
        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "easentryid,conentity,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easentryid"), o1 -> o1.getString("conentity"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }
        handleData(params, returnMap, easEntryIds, "getXhEntityTypeByEasEntryIds");

        return returnMap;
    }

    /**
     * 通过EAS单据ID获取星瀚单据类型
     */
    public Map<String, Object> getXhEntityTypeByEasIds(Map<String, Object> params) {
        logger.info("微服务通过EAS单据ID获取星瀚单据类型开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get(EAS_IDS) == null || CollectionUtils.isEmpty((List<String>) params.get(EAS_IDS))) {
            return fail(ResManager.loadKDString("参数easIds为空", "EASMigrateXhMappingServiceImpl_2", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easIds = (List<String>) params.get(EAS_IDS);

        // Rows sharing an easparentid collapse to the first non-null conentity for that bill id.
        QFilter qFilter = new QFilter("easparentid", "in", easIds);
        qFilter.and("splitMark", "=", splitMark);

        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "easparentid,conentity,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o1 -> o1.getString("easparentid"), o1 -> o1.getString("conentity"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }
        handleData(params, returnMap, easIds, "getXhEntityTypeByEasIds");

        return returnMap;
    }

    /**
     * 通过EAS BOS类型获取星瀚单据类型
     */
    public Map<String, Object> getXhEntityTypeByEasBosTypes(Map<String, Object> params) {
        logger.info("微服务通过通过EAS分录ID获取星瀚单据分录ID开始  参数：{}", params);
        if (params == null) {
            return fail(ResManager.loadKDString("参数为空", "EASMigrateXhMappingServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }
        if (params.get("easBosTypes") == null || CollectionUtils.isEmpty((List<String>) params.get("easBosTypes"))) {
            return fail(ResManager.loadKDString("参数easBosTypes为空", "EASMigrateXhMappingServiceImpl_3", "imsc-dmw-platform", new Object[]{}));
        }

        String splitMark = getSplitMark(params);
        List<String> easBosTypes = (List<String>) params.get("easBosTypes");

        // Matches on the EAS BOS type column; rows sharing a BOS type collapse to the first
        // non-null conentity.
        QFilter qFilter = new QFilter("bostype", "in", easBosTypes);
        qFilter.and("splitMark", "=", splitMark);

        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_easidchange", "bostype,conentity,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put(DATA, (Map<String, String>) new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            Map<String, String> collect = objs.stream().collect(
                    Collectors.toMap(o2 -> o2.getString("bostype"), o2 -> o2.getString("conentity"),
                            (v1, v2) -> String.valueOf(dealMultiValue(v1, v2))));
            ((Map<String, String>) returnMap.get(DATA)).putAll(collect);
        }
        // Unmatched BOS types are logged through the same path as unmatched ids, with the BOS type
        // stored as the log param.
        handleData(params, returnMap, easBosTypes, "getXhEntityTypeByEasBosTypes");

        Map<String, String> data = (Map<String, String>) returnMap.get(DATA);
        easBosTypes.stream().forEach(o -> {
            if (!data.containsKey(o)) {
                data.put(o, null);
            }
        });
        returnMap.put(DATA, data);

        return returnMap;
    }

    /**
     * Success envelope: success true and status "1"; callers add the data key themselves.
     */
    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap(2);
        result.put("success", Boolean.TRUE);
        result.put("status", "1");
        return result;
    }

    /**
     * Failure envelope: success false, status "0" and the given message, with no data key.
     */
    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap(2);
        result.put("success", Boolean.FALSE);
        result.put("status", "0");
        result.put("message", msg);
        return result;
    }

    /**
     * Merge rule for duplicate keys in the lookups: the earlier value is kept unless it is null.
     * Example: null then "A" gives "A"; "A" then "B" gives "A".
     */
    private Object dealMultiValue(Object v1, Object v2) {
        if (v1 != null) {
            return v1;
        }
        return v2;
    }

    /**
     * 获取实体元数据下所有带别名的字段名称
     */
    private static List<String> getAllFieldString(String entityId) {
        // Only the top-level properties of the main entity are examined; a null metadata result
        // gives an empty field list.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        List<String> fields = new ArrayList<>();
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                // Properties with an empty alias are skipped, so only properties with a non-empty
                // alias are selected by name.
                if(StringUtils.isEmpty(property.getAlias())){
                    continue;
                }
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * Completes a lookup's data map in place: each requested identifier not already a key is added
     * with null and collected, in request order, for logging. An identifier repeated in the
     * request is added and logged once, since its second occurrence already finds the key.
     */
    private static void handleData(Map<String, Object> params, Map<String, Object> returnMap, List<String> dataList, String functionName) {
        Map<String, String> data = (Map<String, String>) returnMap.get(DATA);
        List<String> idNullList = new ArrayList<>(8);
        dataList.stream().forEach(o1 -> {
            if (!data.containsKey(o1)) {
                data.put(o1, null);
                idNullList.add(o1);
            }
        });

        // 记录转换日志
        buildConvertLog(params, idNullList, functionName);
        returnMap.put(DATA, data);
    }

    /**
     * Persists one log record per unmatched identifier in a single save call; the request's trace
     * id and current user are read once and shared by all records.
     */
    private static void buildConvertLog(Map<String, Object> params, List<String> idNullList, String requestMethod) {
        DynamicObject[] migrateLogs = new DynamicObject[idNullList.size()];
        // Ids for all records are allocated in one batch, so ids[i] pairs with idNullList.get(i).
        long[] ids = DB.genLongIds("dmw_easmigrate_log", idNullList.size());
        String traceId = RequestContext.get().getTraceId();
        long userId = RequestContext.get().getCurrUserId();
        for (int i = 0; i < idNullList.size(); i++) {
            DynamicObject tempDyObj = new DynamicObject(EntityMetadataCache.getDataEntityType("dmw_easmigrate_log"));
            // The bill number comes from the entity's coding rule, requested for each record with
            // the new object before its other fields are set.
            String number = CodeRuleServiceHelper.getNumber("dmw_easmigrate_log", tempDyObj, null);
            tempDyObj.set("id", ids[i]);
            tempDyObj.set("billno", number);
            tempDyObj.set(REQUEST_METHOD, requestMethod);
            tempDyObj.set("traceid", traceId);
            tempDyObj.set("createtime", new Date());
            tempDyObj.set(OP_USER, userId);
            // param holds the single unmatched identifier, while param_tag holds the whole request
            // as JSON, so a request with three unmatched ids stores its full params three times.
            tempDyObj.set(PARAM, idNullList.get(i));
            tempDyObj.set("param_tag", JSON.toJSONString(params));
            tempDyObj.set(DETAIL_MSG, ResManager.loadKDString("未查询到对应的转换后数据。", "EASMigrateXhMappingServiceImpl_5", "imsc-dmw-platform", new Object[]{}));
            // The long message receives the unmatched identifier as its argument.
            tempDyObj.set(DETAIL_MSG + "_tag", ResManager.loadKDString("EAS的数据为%s，在星瀚系统中未查询到对应的转换后数据。", "EASMigrateXhMappingServiceImpl_4", "imsc-dmw-platform", new Object[]{idNullList.get(i)}));

            migrateLogs[i] = tempDyObj;
        }
        SaveServiceHelper.save(migrateLogs);
    }
}
