/*
 * Answers two migration lookups: the reverse-closing control deadline for each organization in a
 * business scope, and the tracker table name of a bill entity. Both public lookups return a map
 * built by success() or fail(), holding a success flag, a status of "1" or "0", and either a
 * payload or a message.
 */
package kd.imsc.dmw.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * EAS数据迁移服务
 */
public class EASMigrateServiceImpl {

    private static final Log logger = LogFactory.getLog(EASMigrateServiceImpl.class);

    /**
     * 按组织获取反结账控制截止日期
     */
    public Map<String, Object> getControlDateByOrg(String bizScope, List<Long> orgIds) {

        logger.info("微服务迁移反结账控制开始  业务领域：{}", bizScope);
        // Validation runs before any database access; a blank scope, or a null or empty org list,
        // gives a fail map with a localized message and no data key.
        if (StringUtils.isBlank(bizScope)) {
            return fail(ResManager.loadKDString("参数bizScope 为空", "EASMigrateServiceImpl_0", "imsc-dmw-platform", new Object[]{}));
        }

        if (CollectionUtils.isEmpty(orgIds)) {
            return fail(ResManager.loadKDString("参数orgIds 为空", "EASMigrateServiceImpl_1", "imsc-dmw-platform", new Object[]{}));
        }
        // 反结账控制表不存在时返回空数据
        boolean exitsTable = DB.exitsTable(DBRoute.of("imsc"), "t_dmw_migration_control");
        // When the control table is absent the result is success with an empty data map, and the
        // requested org ids are not filled in with nulls as they are below.
        if (!exitsTable) {
            Map<String, Object> returnMap = success();
            returnMap.put("data", new HashMap<String, Object>());
            return returnMap;
        }
        QFilter qFilter = new QFilter("bizscope", "=", bizScope).and("orgs.fbasedataid.id", "in", orgIds);

        DynamicObjectCollection objs = QueryServiceHelper.query("dmw_migration_control", "bizscope,orgs.fbasedataid.id,deadline,id", new QFilter[]{qFilter});
        Map<String, Object> returnMap = success();
        returnMap.put("data", new HashMap<String, String>());
        if (CollectionUtils.isNotEmpty(objs)) {
            // Rows are keyed by org id with the deadline formatted as yyyy-MM-dd; rows sharing an
            // org id go through dealMultiValue.
            Map<Long, String> collect = objs.stream().collect(
                    Collectors.toMap(o2 -> o2.getLong("orgs.fbasedataid.id"), o2 -> DateUtils.format(o2.getDate("deadline"), "yyyy-MM-dd"),
                            (v1, v2) -> dealMultiValue(v1, v2)));
            ((Map<Long, String>) returnMap.get("data")).putAll(collect);
        }
        Map<Long, String> data = (Map<Long, String>) returnMap.get("data");
        // Every requested org id ends up as a key, so for orgIds [1, 2] with a row only for 1 the
        // data is {1: its deadline, 2: null}.
        orgIds.stream().forEach(o -> {
            if (!data.containsKey(o)) {
                data.put(o, null);
            }
        });
        returnMap.put("data", data);

        return returnMap;
    }

    /**
     * get tc表信息
     */
    public Map<String, Object> getBillTcTable(String entityNum) {
        logger.info("get bill tc table ," + entityNum);
        String tcTable = "";
        try {
            // The tracker table comes from the entity's link-set metadata; any exception here is
            // logged and returned as a fail map whose message carries the exception text.
            LinkSetElement element = EntityMetadataCache.getLinkSet(entityNum);
            tcTable = element.getTrackerTable();
        } catch (Exception e) {
            logger.error("查询单据tc表出错", e);
            return fail(String.format(ResManager.loadKDString("查询单据tc表出错,%s", "EASMigrateServiceImpl_2", "imsc-dmw-platform", new Object[]{}), e.getMessage()));
        }
        Map<String, Object> success = success();
        success.put("tctable", tcTable);
        return success;
    }

    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap(2);
        result.put("success", Boolean.TRUE);
        result.put("status", "1");
        return result;
    }

    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap(2);
        result.put("success", Boolean.FALSE);
        result.put("status", "0");
        result.put("message", msg);
        return result;
    }

    /**
     * Merge rule for duplicate org keys: a blank or null first value gives way to the second,
     * otherwise the first is kept.
     */
    private String dealMultiValue(String v1, String v2) {
        if (kd.bos.util.StringUtils.isBlank(v1)) {
            return v2;
        }
        return v1;
    }
}
