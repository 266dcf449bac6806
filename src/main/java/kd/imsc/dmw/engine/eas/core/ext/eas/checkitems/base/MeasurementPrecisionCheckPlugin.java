/*
 * Compares the quantity precision of six EAS measurement units with the precision of their
 * bd_measureunits counterparts on the platform. A switch maps the upper-case EAS numbers CM, G,
 * KG, M, MM and TON to cm, g, kg, m, mm and t. judgeIfEqual checks each pair, adding errors and
 * fix rows and filling paramMap with the required precision per platform number. paramMap and a
 * fixed id map are then set on the superclass before the log is built.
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
 * 核查计量单位精度校验类
 */
public class MeasurementPrecisionCheckPlugin extends AbstractCheckPlugin {

    private static final String PRECISION = "precision";

    public MeasurementPrecisionCheckPlugin() {
        super("bd_measureunits", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        String sql = "select " +
                "a.fid,a.fnumber,a.fname_l2,a.fqtyprecision  " +
                "from T_BD_MeasureUnit as a where a.fnumber in ('CM','G','KG','M','MM','TON') ";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(service, sql);

        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add(PRECISION);
        // Platform units are limited to the lower-case numbers that the switch maps to.
        QFilter filter = new QFilter("number", "in", new String[] {"cm", "g", "kg", "m", "mm", "t"});
        Map<String, List<Object>> map = queryXhData(fieldList, filter.toArray());

        Map<String, Object> paramMap = new HashMap<>(8);

        for (Map<String, Object> result : resultList) {
            String easNum = (String) result.get("fnumber");
            switch (easNum) {
                case "CM":
                    judgeIfEqual(result, map, paramMap, "cm");
                    break;
                case "G":
                    judgeIfEqual(result, map, paramMap, "g");
                    break;
                case "KG":
                    judgeIfEqual(result, map, paramMap, "kg");
                    break;
                case "M":
                    judgeIfEqual(result, map, paramMap, "m");
                    break;
                case "MM":
                    judgeIfEqual(result, map, paramMap, "mm");
                    break;
                case "TON":
                    judgeIfEqual(result, map, paramMap, "t");
                    break;
                // Numbers outside the six are ignored.
                default:
            }
        }
        Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);
        List<Object> repairIdList = new ArrayList<>(2);
        repairIdList.add(1855901196817073152L);
        repairIdList.add(2194211528578723840L);
        errorXhIdMap.put("isc_value_conver_rule", repairIdList);
        setErrorXhIdMap(errorXhIdMap);
        setParamMap(paramMap);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    private void judgeIfEqual(Map<String, Object> result, Map<String, List<Object>> map, Map<String, Object> paramMap,
                              String xhNumber) {
        Object easId = result.get("fid");
        Object easName = result.get("fname_l2");
        Object easNum = result.get("fnumber");
        String  tempPrecision = result.get("fqtyprecision").toString();
        int easPrecision = Integer.parseInt(tempPrecision);
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        List<Object> precisionListXh = map.get("precision");
        int index = numListXh.indexOf(xhNumber);
        // A missing platform unit also gets a side B fix row with empty id and name, carrying only
        // the platform number, and isSupportRepair is set to no.
        if (index == -1) {
            String errMsg = String.format(ResManager.loadKDString("星瀚中缺少编码为%s的计量单位",
                    "MeasurementPrecisionCheckPlugin_1", "imsc-dmw-platform"), xhNumber);
            buildErrMsg(errMsg);
            buildFixDataList("B", "", xhNumber, "", errMsg);
            paramMap.put("isSupportRepair", "no");
            return;
        }
        int xhPrecision = Integer.parseInt((String) precisionListXh.get(index));
        // Only a greater EAS precision fails. For KG with precision 4 against platform kg
        // precision 2, paramMap gets kg mapped to 4 and both sides get fix rows; EAS precision 2
        // or lower would pass.
        if(easPrecision > xhPrecision) {
            String errMsg = String.format(ResManager.loadKDString("EAS编码为%s的计量单位精度与星瀚不同",
                    "MeasurementPrecisionCheckPlugin_0", "imsc-dmw-platform"), easNum);
            // The value is a plain integer, not a nested map as for currencies; a later row for
            // the same unit overwrites it.
            paramMap.put(xhNumber, easPrecision);
            buildErrMsg(errMsg);
            buildFixDataList("A", easId, easNum, easName, errMsg);
            buildFixDataList("B", idListXh.get(index), xhNumber, nameListXh.get(index), errMsg);
        }
    }
}
