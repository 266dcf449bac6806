/*
 * Translates EAS bill ids, entry ids and sub-entry ids into generated target ids, and records each
 * pair in the dmw_easidchange entity so that a repeated request returns the same ids. The batch
 * methods stamp the shared bostype, target entity and split mark onto each bill's map and pass it
 * to changeXhId. changeXhId resolves or creates the header id, looks up entry and sub-entry
 * records that are already stored, generates ids for the rest, and builds new records through the
 * head, entry and sub-entry helpers. New records go into one list that is saved in a single call
 * at the end, so an exception thrown while a bill is being handled saves nothing for that bill.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.bostype.bos.BOSUuid;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.MapUtils;

public class EASBillIdChangeServiceImpl {
    private static final Log logger = LogFactory.getLog(EASBillIdChangeServiceImpl.class);

    /**
     * billData maps each EAS bill id to that bill's request map. These maps are modified in place
     * with the header fields and the EAS id before changeXhId receives them, and the results are
     * returned under the same keys.
     */
    public Map<String, Object> batchChangeXhId(Map<String, Object> map) {
        String easBosType = (String) map.get("easBosType");
        String xhEntityType = (String) map.get("xhEntityType");
        String splitMark = (String) map.get("splitMark");
        Map<String, Object> billDatas = (Map<String, Object>) map.get("billData");
        Map<String, Object> response = new HashMap<>(16);
        response.put("easBosType", easBosType);
        response.put("xhEntityType", xhEntityType);
        Map<String, Object> billResponse = new HashMap<>(16);
        for (Map.Entry<String, Object> billData : billDatas.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) billData.getValue();
            String easBillId = billData.getKey();
            value.put("easBosType", easBosType);
            value.put("xhEntityType", xhEntityType);
            value.put("splitMark", splitMark);
            value.put("EASId", easBillId);
            Map<String, Object> changeXhId = changeXhId(value);
            billResponse.put(easBillId, changeXhId);
        }
        response.put("billData", billResponse);
        return response;
    }

    /**
     * List form of the batch call, in which each element must carry its own EASId. Results come
     * back in input order, and a null or empty billData yields an empty list rather than an error.
     */
    public Map<String, Object> batchSplitChangeXhId(Map<String, Object> map) {
        String easBosType = (String) map.get("easBosType");
        String xhEntityType = (String) map.get("xhEntityType");
        List<Map<String, Object>> billDatas = (List<Map<String, Object>>) map.get("billData");

        Map<String, Object> response = new HashMap<>(16);
        response.put("easBosType", easBosType);
        response.put("xhEntityType", xhEntityType);

        String splitMark = (String) map.get("splitMark");
        List<Map<String, Object>> billResponse = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(billDatas)) {
            for (Map<String, Object> billData : billDatas) {
                billData.put("easBosType", easBosType);
                billData.put("xhEntityType", xhEntityType);
                billData.put("splitMark", splitMark);
                String easId = (String) billData.get("EASId");

                Map<String, Object> changeXhId = changeXhId(billData);
                billResponse.add(changeXhId);
            }
        }

        response.put("billData", billResponse);
        return response;
    }

    /**
     * Reads EASId, xhEntityType, an optional splitMark that defaults to "default", and an optional
     * entryList. entryList maps keys to groups, each holding a target entity, a bostype and
     * entryData; entryData maps each entry EAS id to an optional list of sub-entry groups. The
     * result gives the header target id under xhId, and under entryList the entry and sub-entry id
     * mappings keyed by target entity.
     */
    public Map<String, Object> changeXhId(Map<String, Object> map) {
        long start = System.currentTimeMillis();
        String easId = (String) map.get("EASId");
        logger.info("easid结果：" + easId);
        // The bostype is derived from the EAS id itself, so any easBosType in the request map is
        // not read here; an id that cannot be parsed gives an empty string.
        String easBosType = changeBostype(easId);
        // 承接模板名称
        String xhEntityType = (String) map.get("xhEntityType");
        String splitMark = (String) map.get("splitMark");
        if (StringUtil.isEmpty(splitMark)) {
            splitMark = "default";
        }
        Map<String, Object> enrtyMap = (Map<String, Object>) map.get("entryList");
        if (enrtyMap == null) {
            enrtyMap = new HashMap<>(1);
        }
        List<String> easIds = new ArrayList<>(16);
        // As a side effect this fills easIds with every entry and sub-entry id in the request;
        // billEntryDeal later relies on that list.
        Map<String, Map<String, Object>> easIdMidData = getEASMidMapping(enrtyMap, easIds, splitMark);
        Long conParentId = 0L;
        QFilter easParentQfilter = new QFilter("easparentid", "=", easId);
        easParentQfilter.and("conentity", "=", xhEntityType);
        easParentQfilter.and("splitMark", "=", splitMark);
        List<String> entryIds = getEntryId(enrtyMap);
        // When the request has entries, only records whose easentryid is one of those entries can
        // supply the existing header id; without entries, any record for this bill, target entity
        // and split mark can.
        if (CollectionUtils.isNotEmpty(entryIds)) {
            easParentQfilter.and("easentryid", "in", entryIds);
        }
        DynamicObject easParentIdChange = QueryServiceHelper.queryOne("dmw_easidchange", "conparentid", easParentQfilter.toArray());
        // Reusing the stored header id makes repeated calls for the same bill return the same
        // xhId; on the first call for a bill a new global id is generated, and later calls read it
        // back from the saved records.
        if (easParentIdChange != null) {
            conParentId = easParentIdChange.getLong("conparentid");
        } else {
            conParentId = DB.genGlobalLongId();
        }

        Map<String, Object> response1 = new HashMap<>();

        response1.put("EASId", easId);
        // bostype
        response1.put("easBosType", easBosType);
        // 承接模板名称
        response1.put("xhEntityType", xhEntityType);
        // 承接模板id
        response1.put("xhId", conParentId);

        List<DynamicObject> EASIdChangeObjList = new ArrayList<>(16);
        // 主表处理
        billHeadDeal(splitMark, easId, easBosType, xhEntityType, enrtyMap, conParentId, easParentIdChange, EASIdChangeObjList);

        // 分录处理
        Map<String, Map<String, Object>> entryChangeList = new HashMap<>(16);
        // Must run after getEASMidMapping, because it removes stored ids from easIds and uses
        // easIdMidData to decide which entries already exist; it fills entryChangeList and appends
        // new records to the shared list.
        billEntryDeal(splitMark, easId, easBosType, xhEntityType, enrtyMap, easIdMidData, easIds, conParentId, EASIdChangeObjList, entryChangeList);
        response1.put("entryList", entryChangeList);
        // Header, entry and sub-entry records are saved together; when the request contains
        // nothing new the list is empty and nothing is written.
        if (CollectionUtils.isNotEmpty(EASIdChangeObjList)) {
            SaveServiceHelper.save(EASIdChangeObjList.toArray(new DynamicObject[EASIdChangeObjList.size()]));
        }
        long end = System.currentTimeMillis();
        logger.info("RESULT TIME:" + (end - start));
        return response1;
    }

    /**
     * Generates one global id for each request id not found in storage, then walks each entry
     * group. A stored entry keeps its target id, and an error is raised if stored entries in the
     * same group point at different headers; a new entry gets a record under conParentId. Each
     * group's mapping goes into entryChangeList under its target entity, so a later group with the
     * same target entity replaces an earlier one, and the group's sub-entry mappings are merged in
     * under their own target entities.
     */
    private void billEntryDeal(String splitMark, String easId, String easBosType, String xhEntityType, Map<String, Object> enrtyMap, Map<String, Map<String, Object>> easIdMidData,
        List<String> easIds, Long conParentId, List<DynamicObject> EASIdChangeObjList,
        Map<String, Map<String, Object>> entryChangeList) {
        // Stored ids are dropped first so that genGlobalLongIds is asked only for ids that need a
        // new target id; for example, 5 request ids of which 2 are stored give 3 new ids, matched
        // to the remaining ids by position.
        easIds.removeAll(easIdMidData.keySet());
        long[] genGodIds = DB.genGlobalLongIds(easIds.size());
        Map<String, Long> idMapping = new HashMap<>(16);
        for (int i = 0; i < easIds.size(); i++) {
            idMapping.put(easIds.get(i), genGodIds[i]);
        }
        for (Map.Entry<String, Object> entryData : enrtyMap.entrySet()) {
            Map<String, Object> entry = (Map<String, Object>) entryData.getValue();
            Map<String, Map<String, Object>> subMapping = new HashMap<>(16);
            Map<String, Object> entryEASIds = (Map<String, Object>) entry.get("entryData");
            if (entryEASIds == null) {
                entryEASIds = new HashMap<>(1);
            }
            String entryXhEntityType = (String) entry.get("xhEntityType");
            String entryBosType = (String) entry.get("easBosType");
            Map<String, Object> easEntryChange = new HashMap<>(4);
            easEntryChange.put("easBosType", entryBosType);
            easEntryChange.put("xhEntityType", entryXhEntityType);
            Map<String, Object> entryMapping = new HashMap<>(16);
            // billPkSet starts empty for each entry group, so the header consistency check only
            // compares stored entries within one group.
            Set<Long> billPkSet = new HashSet<>(4);
            for (Map.Entry<String, Object> entryEASData : entryEASIds.entrySet()) {
                String entryEASId = entryEASData.getKey();
                String entryEasBosType = changeBostype(entryEASId);
                Long genGodId = idMapping.get(entryEASId);
                Map<String, Object> dbEASEntryIdMap = easIdMidData.get(entryEASId);

                if (dbEASEntryIdMap != null) {
                    Long conEntryId = (Long) dbEASEntryIdMap.get("conentryid");
                    Long queryConParentId = (Long) dbEASEntryIdMap.get("conparentid");
                    // add returns true only for a header id not yet seen, so this throws on the
                    // second distinct header: stored headers 100 then 100 pass, while 100 then 200
                    // throws.
                    if (billPkSet.add(queryConParentId) && billPkSet.size() > 1) {
                        // 报错
                        throw new DmwBizException(
                            String.format(ResManager.loadKDString("数据库已存在该条分录数据，对应单头与此次请求其他分录对应单头不一致。单据id为%s", "EASBillIdChangeServiceImpl_0", "imsc-dmw-platform"),
                                queryConParentId));
                    }
                    // A stored entry is not saved again. Its earlier conentryid is returned
                    // unchanged, and its new sub-entries hang under it.
                    entryMapping.put(entryEASId, conEntryId);
                    genGodId = conEntryId;
                } else {
                    DynamicObject EASIdChangeObj = BusinessDataServiceHelper.newDynamicObject("dmw_easidchange");
                    EASIdChangeObj.set("splitMark", splitMark);
                    EASIdChangeObj.set("easparentid", easId);
                    EASIdChangeObj.set("bostype", easBosType);
                    EASIdChangeObj.set("conentity", xhEntityType);
                    EASIdChangeObj.set("conparentid", conParentId);
                    EASIdChangeObj.set("easentryid", entryEASId);
                    EASIdChangeObj.set("entrybostype", entryEasBosType);
                    EASIdChangeObj.set("conentryentity", entryXhEntityType);
                    EASIdChangeObj.set("conentryid", genGodId);
                    entryMapping.put(entryEASId, genGodId);
                    EASIdChangeObjList.add(EASIdChangeObj);
                }
                // 多层级分录
                subEntryDeal(splitMark, EASIdChangeObjList, subMapping, entryXhEntityType, entryEASData, entryEASId, entryEasBosType, genGodId, idMapping, easIdMidData);
            }
            // The group's entryData maps each entry EAS id to its target id, whether that id was
            // reused or newly generated.
            easEntryChange.put("entryData", entryMapping);
            entryChangeList.put((String) easEntryChange.get("xhEntityType"), easEntryChange);
            for (Map.Entry<String, Map<String, Object>> subEntry : subMapping.entrySet()) {
                entryChangeList.put(subEntry.getKey(), subEntry.getValue());
            }
        }
    }

    /**
     * Handles the sub-entry groups listed under one entry. A stored sub-entry id keeps its
     * conentryid. A new one gets a record whose parent is the entry, both as an EAS id and as the
     * entry's target id genGodId, and whose own id was generated earlier in idMapping. Groups are
     * collected in subMapping by sub-entry target entity, so sub-entries of the same target entity
     * under different entries of one group share a single entryData map.
     */
    private void subEntryDeal(String splitMark, List<DynamicObject> EASIdChangeObjList, Map<String, Map<String, Object>> subMapping, String entryXhEntityType,
        Map.Entry<String, Object> entryEASData, String entryEASId, String entryEasBosType, Long genGodId, Map<String, Long> idMapping, Map<String, Map<String, Object>> easIdMidData) {
        List<Map<String, Object>> subEntryList = (List<Map<String, Object>>) entryEASData.getValue();
        if (subEntryList == null) {
            return;
        }
        for (Map<String, Object> subEntryMap : subEntryList) {
            String subEasBosType = (String) subEntryMap.get("easBosType");
            // 分录对应实体
            String subXhEntityType = (String) subEntryMap.get("xhEntityType");
            // The group for a target entity is created the first time that entity appears and is
            // then always read back from subMapping, so later sub-entry lists of that entity add
            // to the same map.
            Map<String, Object> existingChange = subMapping.get(subXhEntityType);
            if (existingChange == null) {
                Map<String, Object> newChange = new HashMap<>();
                newChange.put("xhEntityType", subXhEntityType);
                newChange.put("easBosType", subEasBosType);
                newChange.put("entryData", new HashMap<>(16));
                subMapping.put(subXhEntityType, newChange);
            }
            Map<String, Object> subChange = subMapping.get(subXhEntityType);
            // subEntryMapping accumulates across this list and is copied in full into the group's
            // entryData after each id; the repeated putAll only rewrites pairs that are already
            // there.
            Map<String, Object> subEntryMapping = new HashMap<>(16);
            List<String> subIdList = (List<String>) subEntryMap.get("subEntryData");
            if (CollectionUtils.isNotEmpty(subIdList)) {
                for (String subId : subIdList) {
                	Map<String, Object> subEntryData = easIdMidData.get(subId);
                    if (subEntryData != null) {
                        Long xhSubId = (Long) subEntryData.get("conentryid");
                        subEntryMapping.put(subId, xhSubId);
                        Map<String, Object> entryData = (Map<String, Object>) subChange.get("entryData");
                        entryData.putAll(subEntryMapping);
                        continue;
                    }
                    DynamicObject subEASIdChange = BusinessDataServiceHelper.newDynamicObject("dmw_easidchange");
                    subEASIdChange.set("splitMark", splitMark);
                    subEASIdChange.set("easparentid", entryEASId);
                    // A sub-entry record stores the entry's bostype and target entity in its
                    // parent fields, in the same way entry records store the header's.
                    subEASIdChange.set("bostype", entryEasBosType);
                    subEASIdChange.set("conentity", entryXhEntityType);
                    subEASIdChange.set("conparentid", genGodId);
                    subEASIdChange.set("easentryid", subId);
                    String subEasBosTypeC = changeBostype(subId);
                    subEASIdChange.set("entrybostype", subEasBosTypeC);
                    subEASIdChange.set("conentryentity", subXhEntityType);
                    Long xhSubId = idMapping.get(subId);
                    subEASIdChange.set("conentryid", xhSubId);
                    subEntryMapping.put(subId, xhSubId);
                    Map<String, Object> entryData = (Map<String, Object>) subChange.get("entryData");
                    entryData.putAll(subEntryMapping);
                    EASIdChangeObjList.add(subEASIdChange);
                }
            }
        }
    }

    /**
     * Decides whether a record for the header alone is needed. When entries are present, no header
     * record is built here, and the header target id is then kept only in conparentid of the entry
     * records.
     */
    private void billHeadDeal(String splitMark, String easId, String easBosType, String xhEntityType, Map<String, Object> enrtyMap, Long conParentId, DynamicObject easParentIdChange,
        List<DynamicObject> EASIdChangeObjList) {
        List<Object> listtwo = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : enrtyMap.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            Map<String, Object> entryDatas = (Map<String, Object>) value.get("entryData");
            if (MapUtils.isNotEmpty(entryDatas)) {
                listtwo.addAll(entryDatas.keySet());
            }
        }
        // Header-only record when the request carries no entry ids
        if (MapUtils.isEmpty(enrtyMap) || CollectionUtils.isEmpty(listtwo)) {
            DynamicObject EASIdChangeObj = BusinessDataServiceHelper.newDynamicObject("dmw_easidchange");
            EASIdChangeObj.set("easparentid", easId);
            EASIdChangeObj.set("conparentid", conParentId);
            EASIdChangeObj.set("bostype", easBosType);
            EASIdChangeObj.set("conentity", xhEntityType);
            EASIdChangeObj.set("splitMark", splitMark);
            // The object is built even when an existing header was found, but it is only added,
            // and so saved, when none was.
            if (easParentIdChange == null) {
                EASIdChangeObjList.add(EASIdChangeObj);
            }
        }
    }

    /**
     * Collects all entry ids and their sub-entry ids into the caller's easIds list, then loads the
     * stored records that have those ids and the same split mark. The records are keyed by EAS
     * entry id and carry their header and target ids. The lookup does not filter by bill or target
     * entity, and if several records share an id, the last one read wins.
     */
    private Map<String, Map<String, Object>> getEASMidMapping(Map<String, Object> enrtyMap, List<String> easIds, String splitMark) {
        for (Map.Entry<String, Object> entry : enrtyMap.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            Map<String, Object> entryEASIds = (Map<String, Object>) value.get("entryData");
            if (MapUtils.isEmpty(entryEASIds)) {
                continue;
            }
            easIds.addAll(entryEASIds.keySet());
            for (Map.Entry<String, Object> subData : entryEASIds.entrySet()) {
                List<Map<String, Object>> subEntryList = (List<Map<String, Object>>) subData.getValue();
                if (CollectionUtils.isEmpty(subEntryList)) {
                    continue;
                }
                for (Map<String, Object> subEntryMap : subEntryList) {
                	List<String> subIdList = (List<String>) subEntryMap.get("subEntryData");
                    if (CollectionUtils.isNotEmpty(subIdList)) {
                        easIds.addAll(subIdList);
                    }
                }
            }
        }
        Map<String, Map<String, Object>> easIdMidData = new HashMap<>(16);
        QFilter qFilter = new QFilter("easentryid", "in", easIds);
        qFilter.and("splitMark", "=", splitMark);
        DynamicObjectCollection easIdChanges = QueryServiceHelper.query("dmw_easidchange", "easentryid,conparentid,conentryid", qFilter.toArray());
        for (DynamicObject easIdChange : easIdChanges) {
            Map<String, Object> dataMap = new HashMap<>(8);
            String easentryid = easIdChange.getString("easentryid");
            Long conParentIdData = easIdChange.getLong("conparentid");
            Long conEntryIdData = easIdChange.getLong("conentryid");
            dataMap.put("easentryid", easentryid);
            dataMap.put("conparentid", conParentIdData);
            dataMap.put("conentryid", conEntryIdData);
            easIdMidData.put(easentryid, dataMap);
        }
        return easIdMidData;
    }

    /**
     * Returns only top-level entry ids, without sub-entry ids; changeXhId uses them to narrow the
     * header lookup.
     */
    private List<String> getEntryId(Map<String, Object> enrtyMap) {
        List<String> easEntryIds = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : enrtyMap.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            Map<String, Object> entryEASIds = (Map<String, Object>) value.get("entryData");
            if (MapUtils.isEmpty(entryEASIds)) {
                continue;
            }
            easEntryIds.addAll(entryEASIds.keySet());
        }
        return easEntryIds;
    }

    /**
     * Reads the bostype embedded in an EAS id through BOSUuid; a parsing failure is logged and
     * yields an empty string rather than an exception, so callers store an empty bostype for such
     * ids.
     */
    public String changeBostype(String easId) {
        String result = "";
        try {
            result = BOSUuid.read(easId).getType().toString();
        } catch (Exception e) {
            logger.error("easid转bostype失败，", e);
        }
        return result;
    }

    public Map<String, String> changeBostypes(List<String> easIds) {
        Map<String, String> results = new HashMap<>(16);
        for (String easId : easIds) {
            String bostype = changeBostype(easId);
            results.put(easId, bostype);
        }
        return results;
    }
}
