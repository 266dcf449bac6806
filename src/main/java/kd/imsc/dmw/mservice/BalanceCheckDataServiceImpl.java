/*
 * Builds the reconciliation data that compares one EAS account balance snapshot against the
 * balances returned by the gl balance service, and saves the result as two check bills.
 * getBalanceCheckData loads the in-progress check bill, reads the stored EAS rows through an AlgoX
 * job, queries the gl balances and enriches them with account and auxiliary-dimension data. It
 * then passes both sides to createCheckDataDetailList. That method walks the EAS rows once and
 * fills two entry collections: one matched by account only and one matched by account plus
 * dimensions. It merges entries that share an account, then returns the account-level bill (billno
 * suffix "-01") and a new dimension-level bill ("-02") for saving. All amount comparisons go
 * through the 20-field triple map from getAmountFieldMap: EAS field, matching xh field, and diff
 * field.
 */
package kd.imsc.dmw.mservice;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.imsc.dmw.entity.BalanceQueryParam;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @Desc: 科目余额核对生成核对数据
 */
public class BalanceCheckDataServiceImpl {
    /**
     * Shared logger; each step of getBalanceCheckData logs its start timestamp and elapsed
     * milliseconds here.
     */
    private static final Log logger =  LogFactory.getLog(BalanceCheckDataServiceImpl.class);
    /**
     * AlgoX session name used when reading the stored EAS balance rows in getEasBalanceDataSet.
     */
    private static final String ALGOX_KEY = "datafetch_dmw_easbalance";

    /**
     * @Desc: 科目余额核对生成核对数据服务接口
     */
    public String getBalanceCheckData(String billId, String checkcurrencynumber, String xhorgid, String xhbooktypeid,
                                      String xhperiodtypeid, String xhperiodnumber, String xhcurrencyid) {
        // Result payload returned as a JSON string: "rows" holds the saved primary keys and
        // "errors" holds a message. "errors" is empty when everything succeeded.
        JSONObject resultJson = new JSONObject();
        long begin = System.currentTimeMillis();
        logger.info("getBalanceCheckData->begin " + begin);
        String msg = "";
        try {
            // Every parameter except billId must be non-empty. billId is only parsed below, so a
            // malformed id fails with a NumberFormatException, which reaches the generic catch and
            // is reported as a stack trace.
            if (StringUtil.isEmpty(checkcurrencynumber) || StringUtil.isEmpty(xhorgid) || StringUtil.isEmpty(xhbooktypeid)
                    || StringUtil.isEmpty(xhperiodtypeid) || StringUtil.isEmpty(xhperiodnumber) || StringUtil.isEmpty(xhcurrencyid)) {
                throw new KDBizException(ResManager.loadKDString("核对币种、星瀚的组织、星瀚的账簿类型、星瀚的期间类型、星瀚的会计期间、星瀚的币种不能为空。",
                        "BalanceCheckDataServiceImpl_6", "imsc-dmw-platform"));
            }
            // 获取科目余额核对数据
            DynamicObject checkDataDynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(billId)),
                    "dmw_balancecheckdata");
            // The bill must already exist. Its header supplies the EAS org, book type and period
            // used to locate the EAS rows, plus the account conversion JSON.
            if (checkDataDynObj == null) {
                throw new KDBizException(ResManager.loadKDString("EAS科目余额核对数据未生成进行中的数据，请检查数据。",
                        "BalanceCheckDataServiceImpl_0", "imsc-dmw-platform"));
            }
            // 获取EAS科目余额数据集
            long begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->getEasBalanceDataSet->begin " + begin1);
            // Fails with a KDBizException when no finished EAS data exists or a fetch is still
            // running, so nothing is queried or saved in those cases.
            DataSet easBalanceDataSet = getEasBalanceDataSet(billId, checkcurrencynumber, checkDataDynObj);
            logger.info("getBalanceCheckData->getEasBalanceDataSet->end " + (System.currentTimeMillis() - begin1));
            // 查询星瀚科目余额表
            begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->queryGlBalanceByService->begin " + begin1);
            // Raw gl balance rows as JSON-decoded maps. Each row carries account and assgrp ids,
            // which the next two lookups turn into names, numbers and dimension maps.
            List<Map<String, Object>> glBalanceDataList = queryGlBalanceByService(xhorgid, xhbooktypeid, xhperiodtypeid, xhperiodnumber, xhcurrencyid);
            logger.info("getBalanceCheckData->queryGlBalanceByService->end " + (System.currentTimeMillis() - begin1));
            // 获取核算维度map
            Map<String, Tuple<String, Map<String, String>>> assistMap = getAssistMap(glBalanceDataList);
            // 获取科目信息
            Map<String, Map<String, Object>> accountInfoMap = getAccountInfoMap(glBalanceDataList);
            // 获取星瀚的科目余额数据
            begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->getGlBalanceDataList->begin " + begin1);
            // assistMap and accountInfoMap must be built first because this conversion joins them
            // onto every gl row. The result also adds the "seq" key that the matching step uses to
            // track which xh rows were consumed.
            List<Map<String, Object>> balanceDataList = getGlBalanceDataList(glBalanceDataList, assistMap, accountInfoMap);
            logger.info("getBalanceCheckData->getGlBalanceDataList->end " + (System.currentTimeMillis() - begin1));
            // 创建对账数据
            begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->createCheckDataDetailList->begin " + begin1);
            // Returns the two bills: first the new dimension-level bill, then the modified
            // original bill. An empty list skips the save entirely.
            List<DynamicObject> billList = createCheckDataDetailList(easBalanceDataSet, balanceDataList, accountInfoMap, checkDataDynObj);
            logger.info("getBalanceCheckData->createCheckDataDetailList->end " + (System.currentTimeMillis() - begin1));
            // Stays empty unless the save succeeds, so callers see no ids when the save reports
            // errors.
            List<Object> pkIdList = new ArrayList<>(16);
            if (!billList.isEmpty()) {
                // Both bills are saved in one operation. Either the whole result is reported as
                // success with ids, or only the error detail is returned.
                OperationResult optResult = SaveServiceHelper.saveOperate("dmw_balancecheckdata",
                        billList.toArray(new DynamicObject[billList.size()]), CommonUtils.getOperateOption(true));
                // A failed save is not thrown; its detail becomes the "errors" value while "rows"
                // stays an empty list.
                if (!optResult.isSuccess()) {
                    msg = CommonUtils.getErrDetail(optResult);
                } else {
                    pkIdList = optResult.getSuccessPkIds();
                }
            }
            // Written only when no exception occurs, so an error response may lack the "rows" key
            // entirely.
            resultJson.put("rows", pkIdList);
        } catch (KDBizException ex) {
            // Business errors, such as validation, missing period, an unmapped dimension or EAS
            // status problems, are returned as their plain message.
            msg = ex.getMessage();
        } catch (Exception e) {
            // Any other failure is returned with its full stack trace as the "errors" text and is
            // also logged at info level.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            msg = sw.toString();
            logger.info(msg);
        }
        // Always present, even on success, where it is the empty string.
        resultJson.put("errors", msg);
        logger.info("getBalanceCheckData->end " + (System.currentTimeMillis() - begin));
        return resultJson.toJSONString();
    }

    /**
     * @Desc: 创建科目余额对账明细
     */
    private List<DynamicObject> createCheckDataDetailList(DataSet easBalanceDataSet,
                                                          List<Map<String, Object>> balanceDataList, Map<String, Map<String, Object>> accountInfoMap,
                                                          DynamicObject checkDataDynObj) throws IOException {
        // 生成核对数据
        // 科目核算维度相同的id
        Map<String, List<Integer>> accountMergeSeqMap = new HashMap<>(16);
        // Merge maps: the key is an account number (for dimension matching, account number + "_" +
        // xh assgrpjson), and the value lists the entry seqs created for that key. Any key with
        // more than one seq is later merged into a group.
        Map<String, List<Integer>> assgrpMergeSeqMap = new HashMap<>(16);

        // Seqs of the gl rows that were paired with at least one EAS row, kept separately per
        // level. Rows missing from these sets are later added as xh-only entries.
        Set<Integer> accountXhMatchSeqSet = new HashSet<>(16);
        Set<Integer> assgrpXhMatchSeqSet = new HashSet<>(16);

        // Maps each EAS amount field to its xh field and diff field. It drives every summing and
        // diffing loop below.
        Map<String, List<String>> fieldMap = getAmountFieldMap();

        // Optional JSON list of conversion rules. Each rule may carry srcacctnum/taracctnum,
        // srcasst/tarasst and srcassgrpnumber/tarassgrpnumber. When the JSON is absent, no
        // conversion happens and accounts are matched by identical numbers.
        String accountconverjson = checkDataDynObj.getString("accountconverjson_tag");

        List<LinkedHashMap<String, String>> accountConvertList = new ArrayList<>(16);
        if (StringUtil.isNotEmpty(accountconverjson)) {
            accountConvertList = (List<LinkedHashMap<String, String>>) JSONUtils.cast(accountconverjson, List.class);
        }

        // The dimension-level bill starts as a copy of the original header. Entry properties and
        // properties without an alias are skipped, so only stored header fields are copied and the
        // entry collection starts fresh.
        DataEntityPropertyCollection propertyColl = checkDataDynObj.getDynamicObjectType().getProperties();
        // 按科目、核算项目核对的单据
        DynamicObject billAssgrpDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_balancecheckdata");
        for (IDataEntityProperty property : propertyColl) {
            if (property instanceof EntryProp) {
                continue;
            }
            if (!StringUtil.isNotEmpty(property.getAlias())) {
                continue;
            }
            billAssgrpDynObj.set(property.getName(), checkDataDynObj.get(property));
        }
        // 按照科目核对
        DynamicObjectCollection accountCheckEntryColl = checkDataDynObj.getDynamicObjectCollection("entryentity");
        // Existing entries of the original bill are discarded so that a rerun replaces rather than
        // appends previous results.
        accountCheckEntryColl.clear();
        // 按照科目、核算项目核对
        DynamicObjectCollection accountAssgrpCheckEntryColl = billAssgrpDynObj.getDynamicObjectCollection("entryentity");
        // The new bill's entry collection is cleared as well. Seq numbering in both collections
        // relies on starting from size 0.
        accountAssgrpCheckEntryColl.clear();
        try {
            // Each EAS row produces at least one entry at each level: either paired with matching
            // gl rows or as an EAS-only row with zero xh amounts.
            while (easBalanceDataSet.hasNext()) {
                Row easBalanceRow = easBalanceDataSet.next();
                String easAccountNumer = easBalanceRow.getString("entryentity.accountnumber");
                String convertAccountNumber = easAccountNumer;
                List<Map<String, String>> destAccountConvertList = new ArrayList<>(16);
                if (!CommonUtils.isNull(accountConvertList)) {
                    // Only the first rule whose srcacctnum equals the EAS account decides the xh
                    // account number. The matching rules are also passed on to dimension matching.
                    // For example, a rule srcacctnum "1002" → taracctnum "1002.01" makes EAS
                    // account 1002 match gl rows with account number 1002.01.
                    destAccountConvertList = accountConvertList.stream().filter(o -> easAccountNumer.equals(o.get("srcacctnum"))).collect(Collectors.toList());
                    if (!CommonUtils.isNull(destAccountConvertList)) {
                        convertAccountNumber = destAccountConvertList.get(0).get("taracctnum");
                    }
                }
                String convertXhAccountNumber = convertAccountNumber;
                // All gl rows for the converted account number; several rows appear when the
                // account has balances under different dimension combinations.
                List<Map<String, Object>> xhAccountDataList = balanceDataList.stream()
                        .filter(o -> convertXhAccountNumber.equals(o.get("accountnumber"))).collect(Collectors.toList());
                matchBalanceByAccount(xhAccountDataList, easBalanceRow, fieldMap, accountCheckEntryColl, accountMergeSeqMap,
                        accountXhMatchSeqSet);
                List<Map<String, Object>> xhAssgrapDataList = balanceDataList.stream()
                        .filter(o -> convertXhAccountNumber.equals(o.get("accountnumber"))).collect(Collectors.toList());
                // The same account filter is applied again for the dimension level, which then
                // narrows the rows by comparing dimension values.
                matchBalanceByAccountAssgrp(xhAssgrapDataList, easBalanceRow, accountAssgrpCheckEntryColl, destAccountConvertList,
                        assgrpMergeSeqMap, assgrpXhMatchSeqSet);
            }
        } finally {
            // The AlgoX result set is closed even when matching throws, for example on an unmapped
            // dimension.
            easBalanceDataSet.close();
        }
        // 新增星瀚科目数据无EAS科目数据
        List<Map<String, Object>> accountXhDataList = balanceDataList.stream()
                .filter(o -> !accountXhMatchSeqSet.contains((Integer) o.get("seq"))).collect(Collectors.toList());
        // gl rows never paired with an EAS row at account level become xh-only entries.
        // setBalanceCheckDataMap marks them as row differences because the EAS side is null.
        if (!CommonUtils.isNull(accountXhDataList)) {
            for (Map<String, Object> balanceDataMap : accountXhDataList) {
                Map<String, Object> checkDataMap = new HashMap<>(100);
                // Seq is the 1-based position at insertion time and serves as the entry's identity
                // in the merge maps. It must be taken before addNew increases the size.
                int seq = accountCheckEntryColl.size() + 1;
                checkDataMap.put("seq", seq);
                setBalanceCheckDataMap(checkDataMap, null, balanceDataMap, false);
                DynamicObject entryDynObj = accountCheckEntryColl.addNew();
                for (Map.Entry<String, Object> mapEntry : checkDataMap.entrySet()) {
                    entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                }
                String xhAccountNumer = (String) balanceDataMap.get("accountnumber");
                // xh-only entries join the same merge list as the EAS-paired entry for that
                // account number, so they end up in one merge group with it.
                List<Integer> seqList = accountMergeSeqMap.get(xhAccountNumer);
                if (CommonUtils.isNull(seqList)) {
                    seqList = new ArrayList<>(16);
                    accountMergeSeqMap.put(xhAccountNumer, seqList);
                }
                seqList.add(seq);
            }
        }
        // 科目合并
        List<List<Integer>> accountMergeList = accountMergeSeqMap.values().stream().filter(o -> o.size() > 1).collect(Collectors.toList());
        // Every account with two or more entries gets a shared mergegroupno, numbered from 1000
        // upward, and recomputed group-level diff and flag values.
        setMergeGroupNo(accountCheckEntryColl, fieldMap, accountMergeList, true);
        // Collapses entries within each group that share the same EAS/xh account pair into one
        // entry, then recomputes the group flags without assigning new group numbers.
        setMergeAccount(accountCheckEntryColl, fieldMap, accountMergeList);
        // 新增星瀚科目数据无EAS科目、核算明细数据
        List<Map<String, Object>> assgrpXhDataList = balanceDataList.stream()
                .filter(o -> !assgrpXhMatchSeqSet.contains((Integer) o.get("seq"))).collect(Collectors.toList());
        // gl rows whose dimensions matched no EAS row become xh-only entries at the dimension
        // level. They are not added to assgrpMergeSeqMap, so they never join a merge group.
        if (!CommonUtils.isNull(assgrpXhDataList)) {
            for (Map<String, Object> balanceDataMap : assgrpXhDataList) {
                Map<String, Object> checkDataMap = new HashMap<>(100);
                checkDataMap.put("seq", accountAssgrpCheckEntryColl.size() + 1);
                setBalanceCheckDataMap(checkDataMap, null, balanceDataMap, true);
                DynamicObject entryDynObj = accountAssgrpCheckEntryColl.addNew();
                for (Map.Entry<String, Object> mapEntry : checkDataMap.entrySet()) {
                    entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                }
            }
        }
        // 核算明细合并
        List<List<Integer>> assgrpMergeList = assgrpMergeSeqMap.values().stream().filter(o -> o.size() > 1).collect(Collectors.toList());
        // The dimension level only gets group numbers and flags; unlike the account level, its
        // entries are not collapsed.
        setMergeGroupNo(accountAssgrpCheckEntryColl, fieldMap, assgrpMergeList, true);

        // Order matters to the caller only in that both bills are saved together; the dimension
        // bill is added first.
        List<DynamicObject> billList = new ArrayList<>(2);
        // 按账户、核算项目核对
        billAssgrpDynObj.set("billno", checkDataDynObj.get("billno") + "-02");
        billAssgrpDynObj.set("srcbillid", checkDataDynObj.get("id"));
        // A fresh id makes the copied header a separate bill, and srcbillid links it back to the
        // original.
        billAssgrpDynObj.set("id", BalanceCheckDataHelper.genLongId("t_dmw_balancecheckdata"));
        billAssgrpDynObj.set("iscontainassgrp", true);
        // 执行状态-已执行
        billAssgrpDynObj.set("excutestatus", "2");
        // The bill is flagged as having differences when any entry has isrowdiff set. The cast
        // assumes every entry has that flag filled, which each creation path here does.
        billAssgrpDynObj.set("isdiff", accountAssgrpCheckEntryColl
                .stream().anyMatch(o -> (Boolean) o.get("isrowdiff")));
        billList.add(billAssgrpDynObj);
        // 按照科目核对
        checkDataDynObj.set("billno", checkDataDynObj.get("billno") + "-01");
        checkDataDynObj.set("iscontainassgrp", false);
        checkDataDynObj.set("excutestatus", "2");
        checkDataDynObj.set("isdiff", accountCheckEntryColl.stream().anyMatch(o -> (Boolean) o.get("isrowdiff")));
        billList.add(checkDataDynObj);

        return billList;
    }

    /**
     * @Desc: 调用星瀚余额查询服务
     */
    private List<Map<String, Object>> queryGlBalanceByService(String xhorgid, String xhbooktypeid, String xhperiodtypeid,
                                                              String xhperiodNumber, String xhcurrencyid) throws IOException {
        // The parameters were checked as non-empty but are parsed here, so non-numeric ids raise
        // NumberFormatException.
        BalanceQueryParam param = new BalanceQueryParam();
        param.setOrgId(Long.parseLong(xhorgid));
        param.setBookTypeId(Long.parseLong(xhbooktypeid));
        param.setCurrencyId(Long.parseLong(xhcurrencyid));
        // 查询会计期间id
        QFilter filter = new QFilter("periodtype", "=", Long.parseLong(xhperiodtypeid));
        filter.and("number", "=", xhperiodNumber);
        // The period id is resolved from its type and number. At most one key is requested, so if
        // several periods match, the first returned is used.
        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("bd_period", filter.toArray(), null, 1);
        // A missing period stops the whole run with a message naming the period number.
        if (CommonUtils.isNull(pkList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在会计期间编码为：%s的会计期间数据，请检查数据。",
                    "BalanceCheckDataServiceImpl_1", "imsc-dmw-platform"), xhperiodNumber));
        }
        param.setPeriodId(Long.parseLong(pkList.get(0).toString()));
        param.setSpecialAccount(false);
        // Special accounts are excluded and assgrp is requested, so the service returns balances
        // split by dimension combination.
        param.addSelector("assgrp");
        param.getSelector().addAll(Arrays.asList("beginfor",
                "beginlocal", "debitfor", "debitlocal", "creditfor", "creditlocal", "yeardebitfor", "yeardebitlocal", "yearcreditfor",
                "yearcreditlocal", "endfor", "endlocal", "org", "org.number", "booktype", "booktype.number", "period", "period.number",
                "account", "currency", "currency.number", "assgrp"));
        // Grouping keys define one output row per account, dimension combination, period,
        // currency, org and book type. That is why one account can yield several rows.
        List<String> groupList = Arrays.asList("account", "assgrp", "period", "period.number",
                "currency", "currency.number", "currency.name", "org", "org.number", "booktype", "booktype.number");
        param.getGroupBy().addAll(groupList);
        logger.info("queryGlBalanceByService->BalanceQueryParam " + param.toString());
        // The parameter object is passed as its string form to the gl BalanceService. The result
        // is a JSON string.
        String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance",
                new Object[]{param.toString()});
        // Each element is expected to carry at least "account" and "assgrp", which getAssistMap
        // and getAccountInfoMap parse with Long.parseLong.
        return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
    }

    /**
     * @Desc: 获取星瀚科目余额数据
     */
    private List<Map<String, Object>> getGlBalanceDataList(List<Map<String, Object>> dataList,
                                                            Map<String, Tuple<String, Map<String, String>>> assistMap,
                                                            Map<String, Map<String, Object>> accountInfoMap) throws IOException {
        // Schema of the enriched gl rows. The helper fills these columns, and each becomes a key
        // of the returned maps. The Integer type of "seq" matters because callers cast it to
        // Integer.
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("seq",DataType.IntegerType));
        fieldList.add(new Field("account",DataType.LongType));
        fieldList.add(new Field("accountnumber",DataType.StringType));
        fieldList.add(new Field("accountname",DataType.StringType));
        fieldList.add(new Field("accountdc",DataType.IntegerType));
        fieldList.add(new Field("assgrp",DataType.LongType));
        fieldList.add(new Field("assgrpjson",DataType.StringType));
        fieldList.add(new Field("assgrpname",DataType.StringType));
        fieldList.add(new Field("beginfor",DataType.BigDecimalType));
        fieldList.add(new Field("beginlocal",DataType.BigDecimalType));
        fieldList.add(new Field("booktype",DataType.LongType));
        fieldList.add(new Field("booktype.number",DataType.StringType));
        fieldList.add(new Field("debitfor",DataType.BigDecimalType));
        fieldList.add(new Field("debitlocal",DataType.BigDecimalType));
        fieldList.add(new Field("creditfor",DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal",DataType.BigDecimalType));
        fieldList.add(new Field("currency",DataType.LongType));
        fieldList.add(new Field("currency.number",DataType.StringType));
        fieldList.add(new Field("currency.name",DataType.StringType));
        fieldList.add(new Field("endfor",DataType.BigDecimalType));
        fieldList.add(new Field("endlocal",DataType.BigDecimalType));
        fieldList.add(new Field("org",DataType.LongType));
        fieldList.add(new Field("org.number",DataType.StringType));
        fieldList.add(new Field("period",DataType.BigDecimalType));
        fieldList.add(new Field("period.number",DataType.BigDecimalType));
        fieldList.add(new Field("yeardebitfor",DataType.BigDecimalType));
        fieldList.add(new Field("yeardebitlocal",DataType.BigDecimalType));
        fieldList.add(new Field("yearcreditfor",DataType.BigDecimalType));
        fieldList.add(new Field("yearcreditlocal",DataType.BigDecimalType));
        // The helper combines the raw rows with dimension names/JSON and account number, name and
        // dc to produce the dataset.
        DataSet dataSet = BalanceCheckDataHelper.getGlBalanceDataSet(fieldList, dataList, assistMap, accountInfoMap);
        logger.info("getGlBalanceDataList->dataList " + dataList.size());
        List<Map<String, Object>> balanceDataList = new ArrayList<>(16);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Copies every schema column into a plain map, so the dataset can be closed and
                // the rows filtered repeatedly in memory.
                Map<String, Object> rowData = new HashMap<>(fieldList.size());
                for (Field field : fieldList) {
                    rowData.put(field.getName(), row.get(field.getName()));
                }
                balanceDataList.add(rowData);
            }
            logger.info("getGlBalanceDataList->balanceDataList " + balanceDataList.size());
        } finally {
            // Closed in finally so the dataset is released even if a column read fails.
            dataSet.close();
        }
        return balanceDataList;
    }

    /**
     * @Desc: 获取获取科目信息
     */
    private Map<String, Map<String, Object>> getAccountInfoMap(List<Map<String, Object>> glBalanceDataList) throws IOException{
        Map<String, Map<String, Object>> accountInfoMap = new HashMap<>(16);
        // 查询科目基础数据
        Set<Long> accountIdSet = glBalanceDataList.stream().map(o -> Long.parseLong(o.get("account").toString())).collect(Collectors.toSet());
        // Looks up only the accounts that appear in the gl rows.
        QFilter filter = new QFilter("id", "in", accountIdSet);
        // Only leaf accounts are loaded; rows for other account ids get no number, name or dc from
        // this map.
        filter.and("isleaf", "=", "1");
        DynamicObjectCollection accountColl = QueryServiceHelper.query("bd_accountview",
                "id,number,name,dc", filter.toArray());
        for (DynamicObject accountDynObj : accountColl) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("accountnumber", accountDynObj.getString("number"));
            map.put("accountname", accountDynObj.getString("name"));
            // dc is stored as an int. setBalanceCheckDataMap uses it as a ±multiplier and to
            // choose the debit or credit side.
            map.put("accountdc", Integer.parseInt(accountDynObj.getString("dc")));
            // Keyed by the id as a string, so lookups must also use the string form of the account
            // id.
            accountInfoMap.put(accountDynObj.getString("id"), map);
        }
        return accountInfoMap;
    }

    /**
     * @Desc: 获取核算专用的map
     */
    private Map<String, Tuple<String, Map<String, String>>> getAssistMap(List<Map<String, Object>> glBalanceDataList) throws IOException {
        Map<String, Tuple<String, Map<String, String>>> assistMap = new HashMap<>(16);
        // 核算维度类型
        Set<Long> assgrpIdSet = glBalanceDataList.stream().map(o -> Long.parseLong(o.get("assgrp").toString())).collect(Collectors.toSet());

        // All dimension types are loaded without a filter and scanned for every value below. Cost
        // grows with types × values per assgrp.
        DynamicObjectCollection asstActItemColl = QueryServiceHelper.query("bd_asstacttype",
                "valuetype,valuesource,flexfield,assistanttype,name,number", null);
        // 获取核算项目值
        DynamicObjectCollection assGrpValueColl = QueryServiceHelper.query("gl_assist",
                "assvals,id", new QFilter("id", "in", assgrpIdSet).toArray());
        // One builder is reused for all assgrp records and reset per record.
        StringBuilder assgrpNameBuilder = new StringBuilder();
        for (DynamicObject assGrpValueDynObj : assGrpValueColl) {
            // 处理json处理
            Map<String, Object> assValsMap = (Map<String, Object>) JSONUtils.cast(
                    assGrpValueDynObj.getString("assvals"), Map.class);
            assgrpNameBuilder.setLength(0);
            // key:核算项目number，value:核算项目值number
            Map<String, String> asstActTypeMap = new HashMap<>(16);
            // assvals maps each flexfield key to a raw value, which is either a literal or the id
            // of a base-data record.
            for (Entry<String, Object> mapEntry : assValsMap.entrySet()) {
                String key = mapEntry.getKey();
                String flexfieldValue = mapEntry.getValue().toString();
                for (DynamicObject actItemDynObj : asstActItemColl) {
                    // Each matching type adds "typeName:" to the display name. A type whose
                    // base-data lookup below finds nothing leaves a dangling "typeName:" in the
                    // name.
                    if (key.equals(actItemDynObj.getString("flexfield"))) {
                        assgrpNameBuilder.append(actItemDynObj.getString("name")).append(":");
                        String valuetype = actItemDynObj.getString("valuetype");
                        // Value type "3" keeps the raw value as the value number. Other types
                        // resolve the id in the type's valuesource entity. Example: flexfield f1 =
                        // "1001" for a type named Customer, number C01, whose record has number
                        // C-9 and name Alpha, gives {C01: C-9} and the name "Customer:C-9 Alpha;".
                        if ("3".equals(valuetype)) {
                            asstActTypeMap.put(actItemDynObj.getString("number"), flexfieldValue);
                            assgrpNameBuilder.append(flexfieldValue).append(";");
                        } else {
                            // One query per dimension value; the value must parse as a long id.
                            DynamicObjectCollection dynColl = QueryServiceHelper.query(
                                    actItemDynObj.getString("valuesource"),
                                    "number,name",
                                    new QFilter("id", "=", Long.valueOf(Long.parseLong(flexfieldValue))).toArray());
                            if (!CommonUtils.isNull(dynColl)) {
                                asstActTypeMap.put(actItemDynObj.getString("number"),
                                        dynColl.get(0).getString("number"));
                                assgrpNameBuilder.append(dynColl.get(0).getString("number")).append(" ")
                                        .append(dynColl.get(0).getString("name")).append(";");
                            }
                        }
                    }
                }
            }
            // assgrp records where no dimension resolved are left out of the map, so their gl rows
            // get no dimension name or JSON from the helper.
            if (!asstActTypeMap.isEmpty()) {
                assistMap.put(assGrpValueDynObj.getString("id"), new Tuple<String, Map<String, String>>(
                        assgrpNameBuilder.toString(), asstActTypeMap));
            }
        }
        return assistMap;
    }

    /**
     * @Desc: 获取EAS余额触发数据集
     */
    private DataSet getEasBalanceDataSet(String billId, String checkcurrencynumber, DynamicObject checkDataDynObj) {
        // 获取EAS科目余额数据集
        JobSession job = AlgoX.createSession(ALGOX_KEY);
        // Collects the select list from metadata: aliased header fields by name, and aliased entry
        // fields as "entry.field", for example "entryentity.accountnumber". This is the prefix the
        // matching code reads.
        List<String> fieldKeyList = new ArrayList<>(16);
        // 查询EAS科目余额属性
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("dmw_easbalance");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty propertity : properties) {
            if (propertity instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) propertity;
                DataEntityPropertyCollection entryPros = entryProp.getDynamicCollectionItemPropertyType()
                        .getProperties();
                for (IDataEntityProperty pro : entryPros) {
                    if (StringUtil.isNotEmpty(pro.getAlias())) {
                        fieldKeyList.add(String.join(".", propertity.getName(), pro.getName()));
                    }
                }
            } else {
                if (StringUtil.isNotEmpty(propertity.getAlias())) {
                    fieldKeyList.add(propertity.getName());
                }
            }
        }
        String easorgnumber = checkDataDynObj.getString("easorgnumber");
        String booktypenumber = checkDataDynObj.getString("booktypenumber");
        String periodnumber = checkDataDynObj.getString("periodnumber");
        // 字段
        String selectFields = String.join(",", fieldKeyList);
        // The same filter is used for the status probe and the actual read. The currency condition
        // on the entry keeps only rows in the requested check currency.
        QFilter qFilter = new QFilter("easorgnumber", "=", easorgnumber);
        qFilter.and(new QFilter("booktypenumber", "=", booktypenumber));
        qFilter.and(new QFilter("periodnumber", "=", periodnumber));
        qFilter.and(new QFilter("entryentity.currencyfornumber", "=", checkcurrencynumber));
        // Probes a single header for its execution status before starting the AlgoX job.
        DynamicObjectCollection balanceDynColl = QueryServiceHelper.query("dmw_easbalance", "excutestatus",
                qFilter.toArray(), null, 1);
        // No record, or status "0" or "3", is reported as "EAS balances not fetched". Status "1"
        // gets its own "still running" message. Any other status proceeds to read the data.
        if (!CommonUtils.isNull(balanceDynColl) && !"0".equals(balanceDynColl.get(0).getString("excutestatus"))
                && !"3".equals(balanceDynColl.get(0).getString("excutestatus"))) {
            String excuteStatus = balanceDynColl.get(0).getString("excutestatus");
            if ("1".equals(excuteStatus)) {
                throw new KDBizException(ResManager.loadKDString("EAS科目余额数据当前在获取执行中，请稍后再试。",
                        "BalanceCheckDataServiceImpl_3", "imsc-dmw-platform"));
            }
            // Reads the stored EAS rows through AlgoX; the helper commits the job and returns a
            // DataSet that the caller iterates and closes.
            DataSetX balanceDataSetX = job.fromInput(
                    new OrmInput("dmw_easbalance", "dmw_easbalance", selectFields, qFilter.toArray()));
            return BalanceCheckDataHelper.jobSessionCommit(job, balanceDataSetX);
        } else {
            throw new KDBizException(ResManager.loadKDString("未成功获取到EAS科目余额数据，请先获取科目余额数据。",
                    "BalanceCheckDataServiceImpl_2", "imsc-dmw-platform"));
        }
    }

    /**
    * @Desc: 按照科目匹配
     */
    private void matchBalanceByAccount(List<Map<String, Object>> xhAccountDataList, Row easBalanceRow,
                                       Map<String, List<String>> fieldMap,
                                       DynamicObjectCollection accountCheckEntryColl, Map<String, List<Integer>> accountMergeSeqMap,
                                       Set<Integer> accountXhMatchSeqSet) {
        // With gl rows for the account, exactly one entry is written for this EAS row. It combines
        // the EAS amounts with the summed xh amounts of all those rows.
        if (!CommonUtils.isNull(xhAccountDataList)) {
            List<Map<String, Object>> checkDataList = new ArrayList<>(xhAccountDataList.size());
            Map<String, Object> checkDataDetailMap;
            // Every row builds a full check map against the same EAS row. Only the first map is
            // kept; the others supply their xh amounts.
            for (Map<String, Object> xhAccountMap : xhAccountDataList) {
                checkDataDetailMap = new HashMap<>(100);
                setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, xhAccountMap, false);
                checkDataList.add(checkDataDetailMap);
                // Marks each gl row as consumed at account level, so it is not added again as an
                // xh-only entry.
                accountXhMatchSeqSet.add((Integer) xhAccountMap.get("seq"));
            }
            // The first map becomes the entry. It keeps the first gl row's account name and
            // currency text.
            checkDataDetailMap = checkDataList.get(0);
            int accountSeq = accountCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", accountSeq);
            int count = checkDataList.size();
            Map<String, Object> xhAccountMap;
            String xhAmountField;
            // Adds each xh amount of the other rows into the first map. Example: EAS enddebitfor
            // 100 and two gl rows with xhenddebitfor 60 and 40 give xh 100.
            for (int i = 1; i < count; i++) {
                xhAccountMap = checkDataList.get(i);
                for (Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                   xhAmountField = fieldMapEntry.getValue().get(0);
                   checkDataDetailMap.put(xhAmountField, ((BigDecimal)checkDataDetailMap.get(xhAmountField))
                           .add((BigDecimal) xhAccountMap.get(xhAmountField)));
                }
            }
            String diffAmountField;
            // Diffs are recomputed as EAS minus the summed xh, because the first map's diffs only
            // reflected the first gl row. In the example, 100 − 100 = 0.
            for (Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                xhAmountField = fieldMapEntry.getValue().get(0);
                diffAmountField = fieldMapEntry.getValue().get(1);
                checkDataDetailMap.put(diffAmountField, ((BigDecimal)checkDataDetailMap.get(fieldMapEntry.getKey()))
                        .subtract((BigDecimal) checkDataDetailMap.get(xhAmountField)));
            }
            String easAmountField;
            // isallzero holds only if every EAS and xh amount is zero; isrowdiff is set when any
            // diff is nonzero. The loop stops early once both outcomes are known.
            boolean isAllZero = true;
            boolean isRowDiff = false;
            for (Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                xhAmountField = fieldMapEntry.getValue().get(0);
                easAmountField = fieldMapEntry.getKey();
                diffAmountField = fieldMapEntry.getValue().get(1);
                if (BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(easAmountField)) != 0
                        || BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(xhAmountField)) != 0) {
                    isAllZero = false;
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(diffAmountField)) != 0) {
                    isRowDiff = true;
                }
                if (!isAllZero && isRowDiff){
                    break;
                }
            }
            checkDataDetailMap.put("isallzero", isAllZero);
            checkDataDetailMap.put("isrowdiff", isRowDiff);
            DynamicObject entryDynObj = accountCheckEntryColl.addNew();
            for (Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
            // The entry is recorded under the xh account number, so xh-only rows for the same
            // account join its merge list.
            String xhAccountNumer = (String)xhAccountDataList.get(0).get("accountnumber");
            List<Integer> seqList = accountMergeSeqMap.get(xhAccountNumer);
            if (CommonUtils.isNull(seqList)) {
                seqList = new ArrayList<>(16);
                accountMergeSeqMap.put(xhAccountNumer, seqList);
            }
            seqList.add(Integer.valueOf(accountSeq));
        } else {
            // No gl rows for the converted account: the entry carries only EAS amounts with zero
            // xh values, and setBalanceCheckDataMap flags it as a row difference.
            Map<String, Object> checkDataDetailMap = new HashMap<>(100);
            int accountSeq = accountCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", accountSeq);
            setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, null, false);
            DynamicObject entryDynObj = accountCheckEntryColl.addNew();
            for (Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
            // EAS-only entries are keyed by the EAS account number, the unconverted one, in the
            // merge map.
            String easAccountNumer = easBalanceRow.getString("entryentity.accountnumber");
            List<Integer> seqList = accountMergeSeqMap.get(easAccountNumer);
            if (CommonUtils.isNull(seqList)) {
                seqList = new ArrayList<>(16);
                accountMergeSeqMap.put(easAccountNumer, seqList);
            }
            seqList.add(Integer.valueOf(accountSeq));
        }
    }

    /**
    * @Desc: 按照科目、核算项目匹配
     */
    private void matchBalanceByAccountAssgrp(List<Map<String, Object>> xhAssgrapDataList, Row easBalanceRow,
                                             DynamicObjectCollection accountAssgrpCheckEntryColl,
                                             List<Map<String, String>> destAccountConvertList,
                                             Map<String, List<Integer>> assgrpMergeSeqMap,
                                             Set<Integer> assgrpXhMatchSeqSet) throws IOException {
        // Stays false unless some gl row matched on all dimensions; false triggers the EAS-only
        // entry at the end.
        boolean isMatch = false;
        if (!CommonUtils.isNull(xhAssgrapDataList)) {
            String assgrpTag = easBalanceRow.getString("entryentity.assgrp_tag");
            // EAS dimensions as dimension type number → value number, decoded from the row's
            // assgrp_tag JSON.
            Map<String, String> easAsstActTypeMap = getEasAsstActTypeMap(assgrpTag);
            Map<String, String> xhAsstActTypeMap;
            int allCount;
            int matchCount;
            String convertAssgrpNumber;
            String convertAssgrpValue;
            Map<String, Object> checkDataDetailMap;
            for (Map<String, Object> balanceDataMap : xhAssgrapDataList) {
                String xhAccountNumer = (String)balanceDataMap.get("accountnumber");
                String assgrpjson = (String) balanceDataMap.get("assgrpjson");
                xhAsstActTypeMap = new HashMap<>(16);
                // A gl row without dimension JSON has an empty map. It matches only when the EAS
                // row has no dimensions, or when every converted dimension number is empty.
                if (StringUtil.isNotEmpty(assgrpjson)) {
                    xhAsstActTypeMap = (Map<String, String>) JSONUtils.cast(assgrpjson, Map.class);
                }
                // Any unmapped dimension on either side aborts the whole generation with the
                // collected message, not just this row.
                String msg = verifyAsstActTypeConvert(easAsstActTypeMap, xhAsstActTypeMap, destAccountConvertList);
                if (msg.length() > 0) {
                    throw new KDBizException(msg);
                }
                // A match needs every EAS dimension to find a counterpart. An EAS row with no
                // dimensions gives allCount 0, so every gl row of the account matches it.
                allCount = easAsstActTypeMap.size();
                matchCount = 0;
                for (Entry<String, String> mapEntry : easAsstActTypeMap.entrySet()) {
                    convertAssgrpNumber = mapEntry.getKey();
                    convertAssgrpValue = mapEntry.getValue();
                    // Dimension number and value are converted by the account's conversion rules.
                    // A rule with empty srcasst applies to any dimension, and the first qualifying
                    // rule wins.
                    if (!CommonUtils.isNull(destAccountConvertList)) {
                        List<Map<String, String>> signAssgrpConverNumbertList = destAccountConvertList.stream()
                                .filter(o -> (StringUtil.isEmpty(o.get("srcasst")) || mapEntry.getKey()
                                        .equals(o.get("srcasst"))) && StringUtil.isNotEmpty(o.get("tarasst")))
                                .collect(Collectors.toList());
                        if (!CommonUtils.isNull(signAssgrpConverNumbertList)) {
                            convertAssgrpNumber = signAssgrpConverNumbertList.get(0).get("tarasst");
                            // The value is converted only by rules that have a non-empty
                            // tarassgrpnumber. Example: EAS {DEPT: D01} with a rule srcasst DEPT,
                            // tarasst DEPT2 and no target value becomes DEPT2 = D01, which then
                            // matches a gl row with DEPT2 = D01.
                            List<Map<String, String>> signAssgrpConvertValueList = signAssgrpConverNumbertList
                                    .stream()
                                    .filter(o -> (StringUtil.isEmpty(o.get("srcassgrpnumber"))
                                            || mapEntry.getValue().equals(o.get("srcassgrpnumber")))
                                            && StringUtil.isNotEmpty(o.get("tarassgrpnumber")))
                                    .collect(Collectors.toList());
                            if (!CommonUtils.isNull(signAssgrpConvertValueList)) {
                                convertAssgrpValue = signAssgrpConvertValueList.get(0).get("tarassgrpnumber");
                            }
                        }
                    }
                    // Scans the gl dimensions for one with the converted number and value; the
                    // first hit counts the EAS dimension as matched.
                    boolean isAssgrpMatch = false;
                    for (Entry<String, String> xhmapEntry : xhAsstActTypeMap.entrySet()) {
                        if (StringUtil.isNotEmpty(convertAssgrpNumber)) {
                            isAssgrpMatch = xhmapEntry.getKey().equals(convertAssgrpNumber)
                                    && xhmapEntry.getValue().equals(convertAssgrpValue);
                        } else {
                            // An empty converted number matches any gl dimension, but only if the
                            // gl map has at least one entry, since the check sits inside the loop.
                            isAssgrpMatch = true;
                        }
                        if (isAssgrpMatch) {
                            matchCount++;
                            break;
                        }
                    }
                }
                // Each fully matching gl row gets its own entry, so one EAS row can create several
                // dimension-level entries.
                if (allCount == matchCount) {
                    isMatch = true;
                    checkDataDetailMap = new HashMap<>(100);
                    int assgrpSeq = accountAssgrpCheckEntryColl.size() + 1;
                    checkDataDetailMap.put("seq", assgrpSeq);
                    setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, balanceDataMap, true);
                    DynamicObject entryDynObj = accountAssgrpCheckEntryColl.addNew();
                    for (Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                        entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                    }
                    // Groups entries by xh account number plus the raw gl dimension JSON, so EAS
                    // rows mapping onto the same gl combination fall into one merge group.
                    List<Integer> seqList = assgrpMergeSeqMap.get(xhAccountNumer + "_" + assgrpjson);
                    if (CommonUtils.isNull(seqList)) {
                        seqList = new ArrayList<>(16);
                        assgrpMergeSeqMap.put(xhAccountNumer + "_" + assgrpjson, seqList);
                    }
                    seqList.add(assgrpSeq);
                    // Marks the gl row as consumed at dimension level, so it is not later added as
                    // an xh-only row.
                    assgrpXhMatchSeqSet.add((Integer) balanceDataMap.get("seq"));
                }
            }
        }
        // No gl row matched on every dimension: the EAS row is kept alone with zero xh amounts and
        // gets no merge-map key.
        if (!isMatch) {
            Map<String, Object> checkDataDetailMap = new HashMap<>(100);
            int assgrpSeq = accountAssgrpCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", assgrpSeq);
            setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, null, true);
            DynamicObject entryDynObj = accountAssgrpCheckEntryColl.addNew();
            for (Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    /**
     * @Desc: 赋值值到需要比较的核对数据Map上
     */
    private void setBalanceCheckDataMap(Map<String, Object> checkDataMap, Row easBalanceRow,
                                        Map<String, Object> balanceDataMap, boolean isContainAssgrp) {
        // EAS科目余额
        BigDecimal yeardebitbeginfor = BigDecimal.ZERO;
        // Every EAS amount defaults to zero, so a missing EAS row (null) leaves only xh values and
        // the diffs become their negatives.
        BigDecimal yeardebitbeginlocal = BigDecimal.ZERO;
        BigDecimal yearcreditbeginfor = BigDecimal.ZERO;
        BigDecimal yearcreditbeginlocal = BigDecimal.ZERO;
        BigDecimal begindeditfor = BigDecimal.ZERO;
        BigDecimal begindeditlocal = BigDecimal.ZERO;
        BigDecimal begincreditfor = BigDecimal.ZERO;
        BigDecimal begincreditlocal = BigDecimal.ZERO;
        BigDecimal debitfor = BigDecimal.ZERO;
        BigDecimal debitlocal = BigDecimal.ZERO;
        BigDecimal creditfor = BigDecimal.ZERO;
        BigDecimal creditlocal = BigDecimal.ZERO;
        BigDecimal yeardebitfor = BigDecimal.ZERO;
        BigDecimal yeardebitlocal = BigDecimal.ZERO;
        BigDecimal yearcreditfor = BigDecimal.ZERO;
        BigDecimal yearcreditlocal = BigDecimal.ZERO;
        BigDecimal enddebitfor = BigDecimal.ZERO;
        BigDecimal enddebitlocal = BigDecimal.ZERO;
        BigDecimal endcrebitfor = BigDecimal.ZERO;
        BigDecimal endcrebitlocal = BigDecimal.ZERO;
        // 星瀚科目余额
        BigDecimal xhyeardebitbeginfor = BigDecimal.ZERO;
        // xh amounts default to zero for the EAS-only case. The begin and end values are filled on
        // just one side, debit or credit, according to dc.
        BigDecimal xhyeardebitbeginlocal = BigDecimal.ZERO;
        BigDecimal xhyearcreditbeginfor = BigDecimal.ZERO;
        BigDecimal xhyearcreditbeginlocal = BigDecimal.ZERO;
        BigDecimal xhbegindeditfor = BigDecimal.ZERO;
        BigDecimal xhbegindeditlocal = BigDecimal.ZERO;
        BigDecimal xhbegincreditfor = BigDecimal.ZERO;
        BigDecimal xhbegincreditlocal = BigDecimal.ZERO;
        BigDecimal xhdebitfor = BigDecimal.ZERO;
        BigDecimal xhdebitlocal = BigDecimal.ZERO;
        BigDecimal xhcreditfor = BigDecimal.ZERO;
        BigDecimal xhcreditlocal = BigDecimal.ZERO;
        BigDecimal xhyeardebitfor = BigDecimal.ZERO;
        BigDecimal xhyeardebitlocal = BigDecimal.ZERO;
        BigDecimal xhyearcreditfor = BigDecimal.ZERO;
        BigDecimal xhyearcreditlocal = BigDecimal.ZERO;
        BigDecimal xhenddebitfor = BigDecimal.ZERO;
        BigDecimal xhenddebitlocal = BigDecimal.ZERO;
        BigDecimal xhendcrebitfor = BigDecimal.ZERO;
        BigDecimal xhendcrebitlocal = BigDecimal.ZERO;

        if (easBalanceRow != null) {
            checkDataMap.put("easaccountnumber", easBalanceRow.get("entryentity.accountnumber"));
            checkDataMap.put("easaccountname", easBalanceRow.get("entryentity.accountname"));
            // Dimension tag and name are copied only for dimension-level entries; account-level
            // entries leave these fields unset.
            if (isContainAssgrp) {
                checkDataMap.put("easassgrp_tag", easBalanceRow.get("entryentity.assgrp_tag"));
                checkDataMap.put("easassgrpname", easBalanceRow.get("entryentity.assgrpname"));
            }
            checkDataMap.put("currencyfornumber", easBalanceRow.get("entryentity.currencyfornumber"));
            checkDataMap.put("currencyforname", easBalanceRow.get("entryentity.currencyforname"));

            // The casts assume the dataset returns BigDecimal for these columns. A null value
            // would pass the cast and fail later in subtract or compareTo.
            yeardebitbeginfor = (BigDecimal) easBalanceRow.get("entryentity.yeardebitbeginfor");
            yeardebitbeginlocal = (BigDecimal) easBalanceRow.get("entryentity.yeardebitbeginlocal");
            yearcreditbeginfor = (BigDecimal) easBalanceRow.get("entryentity.yearcreditbeginfor");
            yearcreditbeginlocal = (BigDecimal) easBalanceRow.get("entryentity.yearcreditbeginlocal");

            begindeditfor = (BigDecimal) easBalanceRow.get("entryentity.begindeditbalancefor");
            begindeditlocal = (BigDecimal) easBalanceRow.get("entryentity.begindeditbalancelocal");
            begincreditfor = (BigDecimal) easBalanceRow.get("entryentity.begincreditbalancefor");
            begincreditlocal = (BigDecimal) easBalanceRow.get("entryentity.begincreditbalancelocal");

            debitfor = (BigDecimal) easBalanceRow.get("entryentity.debitfor");
            debitlocal = (BigDecimal) easBalanceRow.get("entryentity.debitlocal");
            creditfor = (BigDecimal) easBalanceRow.get("entryentity.creditfor");
            creditlocal = (BigDecimal) easBalanceRow.get("entryentity.creditlocal");

            yeardebitfor = (BigDecimal) easBalanceRow.get("entryentity.yeardebitfor");
            yeardebitlocal = (BigDecimal) easBalanceRow.get("entryentity.yeardebitlocal");
            yearcreditfor = (BigDecimal) easBalanceRow.get("entryentity.yearcreditfor");
            yearcreditlocal = (BigDecimal) easBalanceRow.get("entryentity.yearcreditlocal");

            enddebitfor = (BigDecimal) easBalanceRow.get("entryentity.enddebitbalancefor");
            enddebitlocal = (BigDecimal) easBalanceRow.get("entryentity.enddebitbalancelocal");
            endcrebitfor = (BigDecimal) easBalanceRow.get("entryentity.endcrebitbalancefor");
            endcrebitlocal = (BigDecimal) easBalanceRow.get("entryentity.endcrebitbalancelocal");
        }
        // EAS
        checkDataMap.put("yeardebitbeginfor", yeardebitbeginfor);
        // EAS amounts are always written, so every entry has all 20 EAS fields, zero or real. The
        // merge loops read them without null checks.
        checkDataMap.put("yeardebitbeginlocal", yeardebitbeginlocal);
        checkDataMap.put("yearcreditbeginfor", yearcreditbeginfor);
        checkDataMap.put("yearcreditbeginlocal", yearcreditbeginlocal);
        checkDataMap.put("begindeditfor", begindeditfor);
        checkDataMap.put("begindeditlocal", begindeditlocal);
        checkDataMap.put("begincreditfor", begincreditfor);
        checkDataMap.put("begincreditlocal", begincreditlocal);
        checkDataMap.put("debitfor", debitfor);
        checkDataMap.put("debitlocal", debitlocal);
        checkDataMap.put("creditfor", creditfor);
        checkDataMap.put("creditlocal", creditlocal);
        checkDataMap.put("yeardebitfor", yeardebitfor);
        checkDataMap.put("yeardebitlocal", yeardebitlocal);
        checkDataMap.put("yearcreditfor", yearcreditfor);
        checkDataMap.put("yearcreditlocal", yearcreditlocal);
        checkDataMap.put("enddebitfor", enddebitfor);
        checkDataMap.put("enddebitlocal", enddebitlocal);
        checkDataMap.put("endcrebitfor", endcrebitfor);
        checkDataMap.put("endcrebitlocal", endcrebitlocal);
        // XH
        if (balanceDataMap != null) {
            // The xh account number and name come from the enriched gl row, which may differ from
            // the EAS account after conversion.
            checkDataMap.put("accountnumber", balanceDataMap.get("accountnumber"));
            checkDataMap.put("accountname", balanceDataMap.get("accountname"));
            if (isContainAssgrp) {
                checkDataMap.put("assgrp_tag", balanceDataMap.get("assgrpjson"));
                checkDataMap.put("assgrpname", balanceDataMap.get("assgrpname"));
            }
            // 处理显示多个币种合并的情况
            String currencyNumber = (String)balanceDataMap.get("currency.number");
            // When both sides are present, the currency is shown as "EAS,xh". Example: "USD" and
            // "USD" become "USD,USD".
            if (StringUtil.isNotEmpty(checkDataMap.get("currencyfornumber"))) {
                currencyNumber = checkDataMap.get("currencyfornumber") + "," + currencyNumber;
            }
            String currencyName = (String)balanceDataMap.get("currency.name");
            if (StringUtil.isNotEmpty(checkDataMap.get("currencyforname"))) {
                currencyName = checkDataMap.get("currencyforname") + "," + currencyName;
            }
            checkDataMap.put("currencyfornumber", currencyNumber);
            checkDataMap.put("currencyforname", currencyName);
            // 设置金额
            BigDecimal endfor = (BigDecimal) balanceDataMap.get("endfor");
            BigDecimal endlocal = (BigDecimal) balanceDataMap.get("endlocal");
            xhyeardebitfor = (BigDecimal) balanceDataMap.get("yeardebitfor");
            xhyeardebitlocal = (BigDecimal) balanceDataMap.get("yeardebitlocal");
            xhyearcreditfor = (BigDecimal) balanceDataMap.get("yearcreditfor");
            xhyearcreditlocal = (BigDecimal) balanceDataMap.get("yearcreditlocal");

            // dc selects the side of the xh begin and end balances. A value of 1 goes to the debit
            // fields and any other value to the credit fields.
            int dc = ((Integer) balanceDataMap.get("accountdc")).intValue();
            // 借-贷
            BigDecimal amount = endfor.subtract(xhyeardebitfor.subtract(xhyearcreditfor).multiply(new BigDecimal(dc)));
            // The xh year-begin balance is derived as end minus the year's net movement times dc.
            // Example: dc 1, end 500, year debit 300, year credit 100 gives 500 − 200 = 300 on the
            // debit side. dc −1 with the same numbers gives 500 − (−200) = 700 on the credit side.
            BigDecimal amountLoc = endlocal.subtract(xhyeardebitlocal.subtract(xhyearcreditlocal).multiply(new BigDecimal(dc)));
            if (dc == 1) {
                xhyeardebitbeginfor = amount;
                xhyeardebitbeginlocal = amountLoc;
            } else {
                xhyearcreditbeginfor = amount;
                xhyearcreditbeginlocal = amountLoc;
            }

            BigDecimal beginfor = (BigDecimal) balanceDataMap.get("beginfor");
            BigDecimal beginlocal = (BigDecimal) balanceDataMap.get("beginlocal");
            // The gl service returns a single begin balance, placed on debit or credit by the same
            // dc rule.
            if (dc == 1) {
                xhbegindeditfor = beginfor;
                xhbegindeditlocal = beginlocal;
            } else {
                xhbegincreditfor = beginfor;
                xhbegincreditlocal = beginlocal;
            }

            xhdebitfor = (BigDecimal) balanceDataMap.get("debitfor");
            xhdebitlocal = (BigDecimal) balanceDataMap.get("debitlocal");
            xhcreditfor = (BigDecimal) balanceDataMap.get("creditfor");
            xhcreditlocal = (BigDecimal) balanceDataMap.get("creditlocal");

            // The end balance is split by dc so it lines up with the EAS enddebit/endcrebit
            // fields.
            if (dc == 1) {
                xhenddebitfor = endfor;
                xhenddebitlocal = endlocal;
            } else {
                xhendcrebitfor = endfor;
                xhendcrebitlocal = endlocal;
            }
        }
        // xh amounts are always written, zeros included, for the same reason as the EAS ones.
        checkDataMap.put("xhyeardebitbeginfor", xhyeardebitbeginfor);
        checkDataMap.put("xhyeardebitbeginlocal", xhyeardebitbeginlocal);
        checkDataMap.put("xhyearcreditbeginfor", xhyearcreditbeginfor);
        checkDataMap.put("xhyearcreditbeginlocal", xhyearcreditbeginlocal);
        checkDataMap.put("xhbegindeditfor", xhbegindeditfor);
        checkDataMap.put("xhbegindeditlocal", xhbegindeditlocal);
        checkDataMap.put("xhbegincreditfor", xhbegincreditfor);
        checkDataMap.put("xhbegincreditlocal", xhbegincreditlocal);

        checkDataMap.put("xhdebitfor", xhdebitfor);
        checkDataMap.put("xhdebitlocal", xhdebitlocal);
        checkDataMap.put("xhcreditfor", xhcreditfor);
        checkDataMap.put("xhcreditlocal", xhcreditlocal);

        checkDataMap.put("xhyeardebitfor", xhyeardebitfor);
        checkDataMap.put("xhyeardebitlocal", xhyeardebitlocal);
        checkDataMap.put("xhyearcreditfor", xhyearcreditfor);
        checkDataMap.put("xhyearcreditlocal", xhyearcreditlocal);
        checkDataMap.put("xhenddebitfor", xhenddebitfor);
        checkDataMap.put("xhenddebitlocal", xhenddebitlocal);
        checkDataMap.put("xhendcrebitfor", xhendcrebitfor);
        checkDataMap.put("xhendcrebitlocal", xhendcrebitlocal);
        // 计算差异金额
        BigDecimal diffyeardebitbeginfor = yeardebitbeginfor.subtract(xhyeardebitbeginfor);
        // Each diff is EAS minus xh for the same field, so a positive value means the EAS side is
        // larger.
        BigDecimal diffyeardebitbeginlocal = yeardebitbeginlocal.subtract(xhyeardebitbeginlocal);
        BigDecimal diffyearcreditbeginfor = yearcreditbeginfor.subtract(xhyearcreditbeginfor);
        BigDecimal diffyearcreditbeginlocal = yearcreditbeginlocal.subtract(xhyearcreditbeginlocal);

        BigDecimal diffbegindeditfor = begindeditfor.subtract(xhbegindeditfor);
        BigDecimal diffbegindeditlocal = begindeditlocal.subtract(xhbegindeditlocal);
        BigDecimal diffbegincreditfor = begincreditfor.subtract(xhbegincreditfor);
        BigDecimal diffbegincreditlocal = begincreditlocal.subtract(xhbegincreditlocal);

        BigDecimal diffdebitfor = debitfor.subtract(xhdebitfor);
        BigDecimal diffdebitlocal = debitlocal.subtract(xhdebitlocal);
        BigDecimal diffcreditfor = creditfor.subtract(xhcreditfor);
        BigDecimal diffcreditlocal = creditlocal.subtract(xhcreditlocal);

        BigDecimal diffyeardebitfor = yeardebitfor.subtract(xhyeardebitfor);
        BigDecimal diffyeardebitlocal = yeardebitlocal.subtract(xhyeardebitlocal);
        BigDecimal diffyearcreditfor = yearcreditfor.subtract(xhyearcreditfor);
        BigDecimal diffyearcreditlocal = yearcreditlocal.subtract(xhyearcreditlocal);

        BigDecimal diffenddebitfor = enddebitfor.subtract(xhenddebitfor);
        BigDecimal diffenddebitlocal = enddebitlocal.subtract(xhenddebitlocal);
        BigDecimal diffendcrebitfor = endcrebitfor.subtract(xhendcrebitfor);
        BigDecimal diffendcrebitlocal = endcrebitlocal.subtract(xhendcrebitlocal);
        // EAS科目余额-星瀚科目余额
        checkDataMap.put("diffyeardebitbeginfor", diffyeardebitbeginfor);
        checkDataMap.put("diffyeardebitbeginlocal", diffyeardebitbeginlocal);
        checkDataMap.put("diffyearcreditbeginfor", diffyearcreditbeginfor);
        checkDataMap.put("diffyearcreditbeginlocal", diffyearcreditbeginlocal);
        checkDataMap.put("diffbegindeditfor", diffbegindeditfor);
        checkDataMap.put("diffbegindeditlocal", diffbegindeditlocal);
        checkDataMap.put("diffbegincreditfor", diffbegincreditfor);
        checkDataMap.put("diffbegincreditlocal", diffbegincreditlocal);
        checkDataMap.put("diffdebitfor", diffdebitfor);
        checkDataMap.put("diffdebitlocal", diffdebitlocal);
        checkDataMap.put("diffcreditfor", diffcreditfor);
        checkDataMap.put("diffcreditlocal", diffcreditlocal);
        checkDataMap.put("diffyeardebitfor", diffyeardebitfor);
        checkDataMap.put("diffyeardebitlocal", diffyeardebitlocal);
        checkDataMap.put("diffyearcreditfor", diffyearcreditfor);
        checkDataMap.put("diffyearcreditlocal", diffyearcreditlocal);
        checkDataMap.put("diffenddebitfor", diffenddebitfor);
        checkDataMap.put("diffenddebitlocal", diffenddebitlocal);
        checkDataMap.put("diffendcrebitfor", diffendcrebitfor);
        checkDataMap.put("diffendcrebitlocal", diffendcrebitlocal);
        // 差异是否全为0
        boolean isDiffAllZero = diffyeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && diffbegindeditfor.compareTo(BigDecimal.ZERO) == 0
                && diffbegindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffbegincreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffbegincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffdebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffdebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffcreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffenddebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffenddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffendcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffendcrebitlocal.compareTo(BigDecimal.ZERO) == 0;
        // 是否全为0
        boolean isAllZero = yeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && yeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && yearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && yearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && begindeditfor.compareTo(BigDecimal.ZERO) == 0
                && begindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && begincreditfor.compareTo(BigDecimal.ZERO) == 0
                && begincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && debitfor.compareTo(BigDecimal.ZERO) == 0
                && debitlocal.compareTo(BigDecimal.ZERO) == 0
                && creditfor.compareTo(BigDecimal.ZERO) == 0
                && creditlocal.compareTo(BigDecimal.ZERO) == 0
                && yeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && yeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && yearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && yearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && enddebitfor.compareTo(BigDecimal.ZERO) == 0
                && enddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && endcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && endcrebitlocal.compareTo(BigDecimal.ZERO) == 0

                && xhyeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && xhbegindeditfor.compareTo(BigDecimal.ZERO) == 0
                && xhbegindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhbegincreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhbegincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhdebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhdebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhcreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhenddebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhenddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhendcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhendcrebitlocal.compareTo(BigDecimal.ZERO) == 0;

        // One-sided entries are always differences. Two-sided entries differ only when some diff
        // is nonzero. If both sides are null, the flag stays false.
        boolean isRowDiff = false;
        if (easBalanceRow == null && balanceDataMap != null || easBalanceRow != null && balanceDataMap == null) {
            isRowDiff = true;
        } else if (easBalanceRow != null && balanceDataMap != null) {
            // 是否差异行
            isRowDiff = !isDiffAllZero;
        }
        // 是否行差异
        checkDataMap.put("isrowdiff", isRowDiff);
        // 金额是否全为0
        checkDataMap.put("isallzero", isAllZero);
    }

    /**
    * @Desc: 获取EAS核算维度map
     */
    private Map<String, String> getEasAsstActTypeMap(String easAssgrpTag) throws IOException {
        // Returns an empty map for an empty or blank tag, which the matcher treats as "no
        // dimensions".
        Map<String, String> easAsstActTypeMap = new HashMap<>(16);
        if (StringUtil.isNotEmpty(easAssgrpTag)) {
            Map<String, Object> easAssgrpMap = (Map<String, Object>) JSONUtils.cast(easAssgrpTag, Map.class);
            if (!CommonUtils.isNull(easAssgrpMap)) {
                // The tag holds an "asstActType" map from each key to its dimension type number;
                // every other key holds that dimension's value number.
                Map<String, String> asstActTypeMap = (Map<String, String>) easAssgrpMap.get("asstActType");
                for (Entry<String, Object> mapEntry : easAssgrpMap.entrySet()) {
                    // The type map itself is skipped. Each remaining key is renamed to its type
                    // number, for example {"asstActType":{"k1":"DEPT"},"k1":"D01"} becomes {DEPT:
                    // D01}.
                    if ("asstActType".equals(mapEntry.getKey())){
                        continue;
                    }
                    // 核算项目编码:核算项目值编码
                    easAsstActTypeMap.put(asstActTypeMap.get(mapEntry.getKey()), mapEntry.getValue().toString());
                }
            }
        }
        return easAsstActTypeMap;
    }

    /**
     * @Desc: 核算维度转换
     */
    private String verifyAsstActTypeConvert(Map<String, String> easAsstActTypeMap,
                                            Map<String, String> xhAsstActTypeMap,
                                            List<Map<String, String>> destAccountConvertList) {
        // 核算项目EAS:科目EAS
        Map<String, Set<String>> easAssgrpNumberMap = new HashMap<>(16);

        // Checks are made only when conversion rules exist for the account; with no rules,
        // dimensions are compared by raw numbers and no message is produced.
        for (Entry<String, String> mapEntry : easAsstActTypeMap.entrySet()) {
            if (!CommonUtils.isNull(destAccountConvertList)) {
                // 判断核算项目是否配置转换
                boolean isExistSrcasst = destAccountConvertList.stream()
                        .filter(o -> mapEntry.getKey().equals(o.get("srcasst"))).count() > 0;
                // An EAS dimension that no rule names as srcasst is reported, together with every
                // source account number in the rules.
                if (!isExistSrcasst) {
                    Set<String> easAccountNumberSet = easAssgrpNumberMap.get(mapEntry.getKey());
                    if (CommonUtils.isNull(easAccountNumberSet)) {
                        easAccountNumberSet = new HashSet<>(16);
                        easAssgrpNumberMap.put(mapEntry.getKey(), easAccountNumberSet);
                    }
                    // The account list in the message gathers all srcacctnum values of the rules,
                    // not only those for this dimension.
                    easAccountNumberSet.addAll(destAccountConvertList.stream()
                            .map(o -> o.get("srcacctnum")).collect(Collectors.toSet()));
                }
            }
        }
        StringBuilder msgBuilder = new StringBuilder();
        // Each unmapped EAS dimension adds one message; the messages are concatenated without
        // separators.
        if (!easAssgrpNumberMap.isEmpty()) {
            for (Entry<String, Set<String>> mapEntry : easAssgrpNumberMap.entrySet()) {
                msgBuilder.append(String.format(ResManager.loadKDString(
                        "EAS会计科目%1$s的核算维度:%2$s，未配置映射关系，请检查数据。",
                        "BalanceCheckDataServiceImpl_4", "imsc-dmw-platform"),
                        String.join("、", mapEntry.getValue()), mapEntry.getKey()));
            }
        }
        // 核算项目星瀚:科目星瀚
        Map<String, Set<String>> xhAssgrpNumberMap = new HashMap<>(16);
        // gl dimensions are checked the same way, against tarasst, and reported with the target
        // account numbers.
        for (Entry<String, String> xhmapEntry : xhAsstActTypeMap.entrySet()) {
            if (!CommonUtils.isNull(destAccountConvertList)) {
                // 判断核算项目是否配置转换
                boolean isExistSrcasst = destAccountConvertList.stream()
                        .filter(o -> xhmapEntry.getKey().equals(o.get("tarasst"))).count() > 0;
                if (!isExistSrcasst) {
                    Set<String> xhAccountNumberSet = xhAssgrpNumberMap.get(xhmapEntry.getKey());
                    if (CommonUtils.isNull(xhAccountNumberSet)) {
                        xhAccountNumberSet = new HashSet<>(16);
                        xhAssgrpNumberMap.put(xhmapEntry.getKey(), xhAccountNumberSet);
                    }
                    xhAccountNumberSet.addAll(destAccountConvertList.stream()
                            .map(o -> o.get("taracctnum")).collect(Collectors.toSet()));
                }
            }
        }
        if (!xhAssgrpNumberMap.isEmpty()) {
            for (Entry<String, Set<String>> mapEntry : xhAssgrpNumberMap.entrySet()) {
                msgBuilder.append(String.format(ResManager.loadKDString(
                        "星瀚会计科目%1$s的核算维度:%2$s，未配置映射关系，请检查数据。",
                        "BalanceCheckDataServiceImpl_5", "imsc-dmw-platform"),
                        String.join("、", mapEntry.getValue()), mapEntry.getKey()));
            }
        }
        // An empty string means every dimension is mapped; the caller throws when the string is
        // non-empty.
        return msgBuilder.toString();
    }

    /**
     * @Desc: 获取科目特殊字段配置
     */
    private Map<String, List<String>> getAmountFieldMap() {
        // Twenty EAS amount fields, each paired with its xh counterpart (index 0) and diff field
        // (index 1). HashMap iteration order is unspecified, and no loop depends on it.
        Map<String, List<String>> fieldMap = new HashMap<>(20);
        fieldMap.put("yeardebitbeginfor", Arrays.asList("xhyeardebitbeginfor", "diffyeardebitbeginfor"));
        fieldMap.put("yeardebitbeginlocal", Arrays.asList("xhyeardebitbeginlocal", "diffyeardebitbeginlocal"));
        fieldMap.put("yearcreditbeginfor", Arrays.asList("xhyearcreditbeginfor", "diffyearcreditbeginfor"));
        fieldMap.put("yearcreditbeginlocal", Arrays.asList("xhyearcreditbeginlocal", "diffyearcreditbeginlocal"));
        fieldMap.put("begindeditfor", Arrays.asList("xhbegindeditfor", "diffbegindeditfor"));
        fieldMap.put("begindeditlocal", Arrays.asList("xhbegindeditlocal", "diffbegindeditlocal"));
        fieldMap.put("begincreditfor", Arrays.asList("xhbegincreditfor", "diffbegincreditfor"));
        fieldMap.put("begincreditlocal", Arrays.asList("xhbegincreditlocal", "diffbegincreditlocal"));
        fieldMap.put("debitfor", Arrays.asList("xhdebitfor", "diffdebitfor"));
        fieldMap.put("debitlocal", Arrays.asList("xhdebitlocal", "diffdebitlocal"));
        fieldMap.put("creditfor", Arrays.asList("xhcreditfor", "diffcreditfor"));
        fieldMap.put("creditlocal", Arrays.asList("xhcreditlocal", "diffcreditlocal"));
        fieldMap.put("yeardebitfor", Arrays.asList("xhyeardebitfor", "diffyeardebitfor"));
        fieldMap.put("yeardebitlocal", Arrays.asList("xhyeardebitlocal", "diffyeardebitlocal"));
        fieldMap.put("yearcreditfor", Arrays.asList("xhyearcreditfor", "diffyearcreditfor"));
        fieldMap.put("yearcreditlocal", Arrays.asList("xhyearcreditlocal", "diffyearcreditlocal"));
        fieldMap.put("enddebitfor", Arrays.asList("xhenddebitfor", "diffenddebitfor"));
        fieldMap.put("enddebitlocal", Arrays.asList("xhenddebitlocal", "diffenddebitlocal"));
        fieldMap.put("endcrebitfor", Arrays.asList("xhendcrebitfor", "diffendcrebitfor"));
        fieldMap.put("endcrebitlocal", Arrays.asList("xhendcrebitlocal", "diffendcrebitlocal"));
        return fieldMap;
    }

    /**
    * @Desc: 科目合并
     */
    private void setMergeAccount(DynamicObjectCollection accountCheckEntryColl, Map<String, List<String>> fieldMap,
                                 List<List<Integer>> mergeList) {
        // Nothing to collapse when no account had more than one entry.
        if (mergeList.isEmpty()) {
            return;
        }
        for (List<Integer> seqList : mergeList) {
            // Entries are found by their seq, so seqs must stay unique within the collection while
            // merging.
            List<DynamicObject> mergeCheckDataDetailList = accountCheckEntryColl
                    .stream().filter(o -> seqList.contains(o.get("seq"))).collect(Collectors.toList());
            // Within one account group, entries sharing the same EAS and xh account pair are
            // collapsed. An absent number is concatenated as "null", so EAS-only and xh-only
            // entries stay in separate keys.
            Map<Object, List<DynamicObject>> groupMap = mergeCheckDataDetailList
                    .stream().collect(Collectors.groupingBy(o -> o.get("easaccountnumber")+"_"+o.get("accountnumber")));
            List<Integer> mergeSeqList = new ArrayList<>(seqList.size());
            for (Entry<Object, List<DynamicObject>> entry : groupMap.entrySet()) {
                // Only keys with duplicates are collapsed into their first entry; single entries
                // keep their seq unchanged.
                if (entry.getValue().size() > 1) {
                    // 相同科目EAS、星瀚取第一个作为标准
                    DynamicObject checkEntryDynObj = entry.getValue().get(0) ;
                    int count = entry.getValue().size();
                    String easAmountField;
                    String xhAmountField;
                    String diffAmountField;
                    for (int i = 1; i < count; i++) {
                        DynamicObject entryDynObj = entry.getValue().get(i);
                        for (Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                            // EAS的行
                            if (StringUtil.isNotEmpty(entry.getValue().get(0).getString("easaccountnumber"))) {
                                // The first entry decides which side is summed: if it has an EAS
                                // account, the EAS amounts are added up; otherwise the xh amounts
                                // are. The other side keeps the first entry's values.
                                easAmountField = mapEntry.getKey();
                                checkEntryDynObj.set(easAmountField, ((BigDecimal) checkEntryDynObj
                                        .get(easAmountField)).add((BigDecimal) entryDynObj.get(easAmountField)));
                            } else {
                                xhAmountField = mapEntry.getValue().get(0);
                                checkEntryDynObj.set(xhAmountField, ((BigDecimal) checkEntryDynObj
                                        .get(xhAmountField)).add((BigDecimal) entryDynObj.get(xhAmountField)));
                            }
                        }
                    }
                    for (Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                        easAmountField = fieldMapEntry.getKey();
                        xhAmountField = fieldMapEntry.getValue().get(0);
                        diffAmountField = fieldMapEntry.getValue().get(1);
                        checkEntryDynObj.set(diffAmountField, ((BigDecimal)checkEntryDynObj.get(easAmountField))
                                .add((BigDecimal) checkEntryDynObj.get(xhAmountField)));
                    }
                    // Flags are recomputed on the collapsed entry with the same early-exit rule
                    // used in matchBalanceByAccount.
                    boolean isAllZero = true;
                    boolean isRowDiff = false;
                    for (Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                        xhAmountField = fieldMapEntry.getValue().get(0);
                        easAmountField = fieldMapEntry.getKey();
                        diffAmountField = fieldMapEntry.getValue().get(1);
                        if (BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(easAmountField)) != 0
                                || BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(xhAmountField)) != 0){
                            isAllZero = false;
                        }
                        if (BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(diffAmountField)) != 0) {
                            isRowDiff = true;
                        }
                        if (!isAllZero && isRowDiff){
                            break;
                        }
                    }
                    checkEntryDynObj.set("isallzero", isAllZero);
                    checkEntryDynObj.set("isrowdiff", isRowDiff);
                    // All duplicates, the first one included, are removed, and the first is
                    // re-added at the end of the collection, so merged entries move after the
                    // untouched ones.
                    accountCheckEntryColl.removeAll(entry.getValue());
                    accountCheckEntryColl.add(checkEntryDynObj);
                    mergeSeqList.add((Integer) checkEntryDynObj.get("seq"));
                } else {
                    // Singletons keep their seq so that the group recomputation below still
                    // includes them.
                    mergeSeqList.add((Integer) entry.getValue().get(0)
                            .get("seq"));
                }
            }
            List<List<Integer>> list = new ArrayList<>(1);
            list.add(mergeSeqList);
            // Group totals and flags are recomputed over the survivors. With false, existing group
            // numbers are kept, except when only one entry remains, in which case its group
            // marking is cleared.
            setMergeGroupNo(accountCheckEntryColl, fieldMap, list, false);
        }
    }

    /**
    * @Desc: 设置相同科目分录归属的合并组
     */
    private void setMergeGroupNo(DynamicObjectCollection checkEntryColl, Map<String, List<String>> fieldMap,
                                 List<List<Integer>> mergeList, boolean isSetGroupNo) {
        // An empty list leaves the entries untouched.
        if (mergeList.isEmpty()) {
            return;
        }
        // Group numbers restart at 1000 on every call and go up by one per group, so they are
        // unique only within a collection for one call.
        int mergegroupno = 1000;
        for (List<Integer> seqList : mergeList) {
            List<DynamicObject> mergeCheckEntryList = checkEntryColl
                    .stream().filter(o -> seqList.contains(o.get("seq"))).collect(Collectors.toList());
            // 合并字段值
            Map<String, BigDecimal> amountMap = new HashMap<>(16);
            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                // With true, every member is stamped with the group number and ismerge "1". With
                // false, only a group reduced to one entry is reset to an empty group number and
                // ismerge "0".
                if (isSetGroupNo) {
                    mergeCheckEntryDynObj.set("mergegroupno", mergegroupno);
                    mergeCheckEntryDynObj.set("ismerge", "1");
                } else {
                    if (seqList.size() == 1) {
                        mergeCheckEntryDynObj.set("mergegroupno", "");
                        mergeCheckEntryDynObj.set("ismerge", "0");
                    }
                }
                // The group total for each field adds up the EAS amounts of all members, stored
                // under the xh field name as key. Example: members with EAS 100 and 0 give a total
                // of 100.
                for (Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                    // 合并金额
                    if (!amountMap.containsKey(mapEntry.getValue().get(0))) {
                        amountMap.put(mapEntry.getValue().get(0), (BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey()));
                    } else {
                        amountMap.put(mapEntry.getValue().get(0), amountMap.get(mapEntry.getValue().get(0))
                                .add((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey())));
                    }
                }
            }
            boolean isDiffAllZero = true;
            boolean isAllZero = true;
            boolean isRowDiff = false;
            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                for (Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                    // Each member's diff becomes the group's EAS total minus that member's own xh
                    // amount. In the example, members with xh 0 and 100 get diffs 100 and 0.
                    mergeCheckEntryDynObj.set(mapEntry.getValue().get(1), amountMap.get(mapEntry.getValue()
                            .get(0)).subtract((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(0))));
                    if (((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(1))).compareTo(BigDecimal.ZERO) != 0){
                        isDiffAllZero = false;
                    }
                    if (((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(0))).compareTo(BigDecimal.ZERO) != 0
                            || ((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey())).compareTo(BigDecimal.ZERO) != 0) {
                        // 存在一个所有字段不为0
                        isAllZero = false;
                    }
                }
                String easaccountnumber = (String) mergeCheckEntryDynObj.get("easaccountnumber");
                String accountnumber = (String) mergeCheckEntryDynObj.get("accountnumber");
                // One-sided members force a row difference; two-sided members take the group-wide
                // diff result. The value left after the last member is checked applies to the
                // whole group.
                if (StringUtil.isEmpty(easaccountnumber) && StringUtil.isNotEmpty(accountnumber)
                        || StringUtil.isNotEmpty(easaccountnumber) && StringUtil.isEmpty(accountnumber)) {
                    isRowDiff = true;
                } else if (StringUtil.isNotEmpty(easaccountnumber) && StringUtil.isNotEmpty(accountnumber)) {
                    isRowDiff = !isDiffAllZero;
                }
            }
            // Every member gets the same isrowdiff and isallzero, so a group is shown consistently
            // as differing or not, and as all-zero or not.
            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                // 单个科目不难看其金额是否全部为0，为了方便显示多科目整合后赋值
                mergeCheckEntryDynObj.set("isrowdiff", isRowDiff);
                mergeCheckEntryDynObj.set("isallzero", isAllZero);
            }
            mergegroupno++;
        }
    }

}
