/*
 * Finds tax rates that appear on the source system's document entry lines but are missing from the
 * target system's bd_taxrate data, and flags each one for repair. The distinct rates are read from
 * an external database through a paged query. The target's rates come from queryXhData. Both sides
 * are rounded to scale 10 before comparing. Missing rates are stored in the param map under
 * "lack_tax", the key TaxRateRepairPlugin reads back. Each missing rate also gets an error message
 * and a fix-data row whose number and name match what that repair plugin creates.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class TaxRateCheckPlugin extends AbstractCheckPlugin {
    private static final Log logger = LogFactory.getLog(TaxRateCheckPlugin.class);

    public TaxRateCheckPlugin() {
        super("bd_taxrate", "");
    }

    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);

        // UNION, rather than UNION ALL, removes duplicates across the thirteen entry tables, so
        // each distinct rate comes back once. A null rate can still come back as a single row; the
        // loop below skips it.
        String sql = "SELECT ftaxrate from( select FTaxRate FROM T_SM_PurRequestEntry " +
                "UNION SELECT FTaxRate FROM T_SM_PURORDEREntry " +
                "UNION SELECT FTaxRate FROM T_SM_PURRETURNSENTRY " +
                "UNION SELECT FTaxRate FROM T_SM_PurContractEntry " +
                "UNION SELECT FTaxRate FROM T_SM_SUBCONTRACTORDERENTRY " +
                "UNION SELECT FTaxRate FROM T_SD_SaleContractEntry " +
                "UNION SELECT FTaxRate FROM T_SD_SaleOrderEntry " +
                "UNION SELECT FTaxRate FROM T_SD_SaleReturnsEntry " +
                "UNION SELECT FTaxRate FROM T_IM_PurInWarehsEntry " +
                "UNION SELECT FTaxRate FROM T_IM_SaleIssueEntry " +
                "UNION SELECT FTaxRate FROM T_IM_TransferOrderBillEntry " +
                "UNION SELECT ftaxrate FROM T_AP_OtherBillentry " +
                "UNION SELECT ftaxrate FROM T_AR_OtherBillentry" +
                ") as result";

        // Counts the same distinct rates that sql returns, so both strings must list exactly the
        // same tables in the same way.
        String countSql = "SELECT COUNT(1) as c FROM (SELECT FTaxRate FROM T_SM_PurRequestEntry " +
                "UNION SELECT FTaxRate FROM T_SM_PURORDEREntry " +
                "UNION SELECT FTaxRate FROM T_SM_PURRETURNSENTRY " +
                "UNION SELECT FTaxRate FROM T_SM_PurContractEntry " +
                "UNION SELECT FTaxRate FROM T_SM_SUBCONTRACTORDERENTRY " +
                "UNION SELECT FTaxRate FROM T_SD_SaleContractEntry " +
                "UNION SELECT FTaxRate FROM T_SD_SaleOrderEntry " +
                "UNION SELECT FTaxRate FROM T_SD_SaleReturnsEntry " +
                "UNION SELECT FTaxRate FROM T_IM_PurInWarehsEntry " +
                "UNION SELECT FTaxRate FROM T_IM_SaleIssueEntry " +
                "UNION SELECT FTaxRate FROM T_IM_TransferOrderBillEntry " +
                "UNION SELECT ftaxrate FROM T_AP_OtherBillentry " +
                "UNION SELECT ftaxrate FROM T_AR_OtherBillentry" +
                ") AS combined_result";
        // Rows are keyed by the lower-case column name "ftaxrate", which is the key read in the
        // comparison loop.
        List<Map<String, Object>> resultList = executePageQuery(service, sql, countSql);

        // 发起苍穹查询
        Set<String> fieldList = new HashSet<>(3);
        fieldList.add("taxrate");
        // An empty filter array adds no conditions, so every taxrate value in the target is
        // returned, grouped by field name.
        Map<String, List<Object>> map = queryXhData(fieldList, new QFilter[]{});
        List<Object> taxListXhTemp = map.get("taxrate");

        Set<BigDecimal> taxSetXh = new HashSet<>(taxListXhTemp.size());
        Map<String, Object> paramMap = new HashMap<>(2);

        List<BigDecimal> lackTaxList = new ArrayList<>(8);
        for (Object tax : taxListXhTemp) {
            // BigDecimal.equals and hashCode take scale into account. For example, 13 and 13.00
            // would not match in a HashSet, but both become 13.0000000000 here. Going through
            // String.valueOf accepts whatever numeric type the query returns.
            BigDecimal num = new BigDecimal(String.valueOf(tax)).setScale(10, RoundingMode.HALF_UP);
            taxSetXh.add(num);
        }

        for (Map<String, Object> result : resultList) {
            // The source side is rounded to the same scale 10 so that it compares equal to the
            // target set.
            BigDecimal tempTax = (BigDecimal) result.get("ftaxrate");
            if (tempTax == null) {
                continue;
            }
            BigDecimal tax = tempTax.setScale(10, RoundingMode.HALF_UP);
            if (!taxSetXh.contains(tax)) {
                lackTaxList.add(tax);
            }
        }

        if (!lackTaxList.isEmpty()) {
            paramMap.put("lack_tax", lackTaxList);
            // The param map is set only when at least one rate is missing.
            setParamMap(paramMap);

            String nameTemp = ResManager.loadKDString("增值税", "TaxRateRepairPlugin_1", "imsc-dmw-platform", new Object[0]);
            for (BigDecimal lackTax : lackTaxList) {
                // Strips the scale-10 padding for display: 13.0000000000 becomes "13" and
                // 6.5000000000 becomes "6.5". toPlainString keeps a value such as 10 from printing
                // as 1E+1.
                String taxValue = lackTax.stripTrailingZeros().toPlainString();
                // The message is filled with the unstripped scale-10 form, for example
                // 13.0000000000.
                String errMsg = ResManager.loadKDString("星瀚中缺少值为（%s）的税率，请一键修复创建或手工创建", "TaxRateCheckPlugin_0", "imsc-dmw-platform", lackTax.toString());
                buildErrMsg(errMsg);
                // Produces the same number ("V13") and name (the VAT prefix followed by "13%")
                // that TaxRateRepairPlugin sets on the record it creates for that rate.
                buildFixDataList("B", null, "V" + taxValue, nameTemp + taxValue + "%", errMsg);
            }

        }

        // Runs on every call, including when nothing is missing.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }


}
