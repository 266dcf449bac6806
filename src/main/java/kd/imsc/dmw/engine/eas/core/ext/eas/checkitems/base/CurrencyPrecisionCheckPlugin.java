/*
 * Compares the precision of three EAS currencies with the price and amount precision of their
 * bd_currency counterparts on the platform. A switch maps EAS numbers BB01, BB02 and BB03 to CNY,
 * USD and HKD. judgeIfEqual checks each pair, adding errors and fix rows and filling a shared
 * paramMap. After the loop, paramMap and a fixed map of platform ids are set on the superclass
 * before the log is built.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 核查币种精度校验类
 */
public class CurrencyPrecisionCheckPlugin extends AbstractCheckPlugin {

    private static final String PRICE_PRECISION = "priceprecision";

    private static final String AMT_PRECISION = "amtprecision";

    public CurrencyPrecisionCheckPlugin() {
        super("bd_currency", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        String sql = "select " +
                "a.fid,a.fnumber,a.fname_l2,a.FPRECISION " +
                "from T_BD_Currency as a where a.fnumber in ('BB01','BB02','BB03')";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(service, sql);

        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add(PRICE_PRECISION);
        fieldList.add(AMT_PRECISION);
        // Platform rows are limited to the three target currencies; queryXhData returns one list
        // per field, read by a shared index.
        QFilter filter = new QFilter("number", "in", new String[] {"CNY", "USD", "HKD"});
        Map<String, List<Object>> map = queryXhData(fieldList, filter.toArray());

        // Shared across judgeIfEqual calls: it holds one map of required precisions per currency,
        // and the flag isSupportRepair set to no when a platform currency is missing.
        Map<String, Object> paramMap = new HashMap<>(2);

        for (Map<String, Object> result : resultList) {
            String easNum = (String) result.get("fnumber");
            switch (easNum) {
                case "BB01":
                    judgeIfEqual(result, map, paramMap, "CNY");
                    break;
                case "BB02":
                    judgeIfEqual(result, map, paramMap, "USD");
                    break;
                case "BB03":
                    judgeIfEqual(result, map, paramMap, "HKD");
                    break;
                // Any other EAS number is ignored; the SQL only selects the three listed numbers.
                default:
            }
        }

        Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);
        List<Object> repairIdList = new ArrayList<>(2);
        // Two fixed platform record ids are listed under the isc_value_conver_rule key.
        repairIdList.add(2194203034853076992L);
        repairIdList.add(718026423818011648L);
        errorXhIdMap.put("isc_value_conver_rule", repairIdList);
        setErrorXhIdMap(errorXhIdMap);
        setParamMap(paramMap);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    private void judgeIfEqual(Map<String, Object> result, Map<String, List<Object>> map,
                              Map<String, Object> paramMap, String xhNumber) {
        Object easId = result.get("fid");
        Object easName = result.get("fname_l2");
        Object easNum = result.get("fnumber");
        // Both EAS and platform precisions are parsed as ints; the platform values are cast to
        // String first.
        String  tempPrecision = result.get("fprecision").toString();
        int easPrecision = Integer.parseInt(tempPrecision);
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        List<Object> precisionListXh = map.get("priceprecision");
        List<Object> amtPrecisionListXh = map.get("amtprecision");
        int index = numListXh.indexOf(xhNumber);
        // A missing platform currency gives only an error message, with no fix row, and marks the
        // run as not repairable.
        if (index == -1) {
            String errMsg = String.format(ResManager.loadKDString("星瀚中缺少编码为%s的币种",
                    "CurrencyPrecisionCheckPlugin_1", "imsc-dmw-platform"), xhNumber);
            buildErrMsg(errMsg);
            paramMap.put("isSupportRepair", "no");
            return;
        }
        int xhPrecision = Integer.parseInt((String) precisionListXh.get(index));
        int xhAmtPrecision = Integer.parseInt((String) amtPrecisionListXh.get(index));
        // Only a greater EAS precision fails; equal or lower passes. For BB02 with precision 4
        // against USD price precision 6 and amount precision 2, only the amount side fails, so
        // paramMap gets USD mapped to {amt=4}.
        if(easPrecision > xhPrecision || easPrecision > xhAmtPrecision) {
            String errMsg = String.format(ResManager.loadKDString("EAS编码为%s的币种精度与星瀚不同",
                    "CurrencyPrecisionCheckPlugin_0", "imsc-dmw-platform"), easNum);
            Object temp = paramMap.get(xhNumber);
            // An existing precision map for this currency is reused, so EAS rows mapping to one
            // currency merge their keys, and a later row overwrites the same key.
            Map<String, Integer> precisionMap = temp != null ? (Map<String, Integer>) temp : new HashMap<>(2);
            if (easPrecision > xhPrecision) {
                precisionMap.put("price", easPrecision);
            }
            if (easPrecision > xhAmtPrecision) {
                precisionMap.put("amt", easPrecision);
            }
            paramMap.put(xhNumber, precisionMap);
            buildErrMsg(errMsg);
            buildFixDataList("A", easId, easNum, easName, errMsg);
            buildFixDataList("B", idListXh.get(index), xhNumber, nameListXh.get(index), errMsg);
        }
    }
}
