/*
 * Calls the import checking and status helpers directly, without Launcher. template reads a
 * workbook's sheet names and header fields into an ImportTemplateReadInfoModel and returns its
 * string form, which check passes with a data file to invokePostDataChecker. mapping builds an
 * unsaved dmw_schemefieldmapping for one sheet from compact row specs, for the scheme checks and
 * the unmapped-column alert. rollUp builds an unsaved task with head and entry statuses and
 * returns the status MultiImpTaskHelper derives from them.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.MulImportCheckerProxy;

/** The rules the import jobs rest on: column matching, mapping checks and alerts, task status roll-up. */
class MultiImportRulesTest {
    static final String RES = "src/test/resources/import/";

    /**
     * getAllSheetInfo yields the sheet name list (item1) and the header fields of each sheet
     * (item2). The model's toString form is what the data checker receives.
     */
    static String template(String file) throws Exception {
        try (InputStream in = new FileInputStream(RES + file)) {
            Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> sheets = ImportExcelReadHelper.getAllSheetInfo(in, 0, false);
            ImportTemplateReadInfoModel info = new ImportTemplateReadInfoModel();
            info.setSheetNameList(sheets.item1);
            info.setSheetTemplateMap(sheets.item2);
            return info.toString();
        }
    }

    static BizOperationResult check(String dataFile, String templateInfo) throws IOException {
        try (InputStream in = new FileInputStream(RES + dataFile)) {
            return MulImportCheckerProxy.invokePostDataChecker(in, templateInfo);
        }
    }

    @Test
    void dataFilesMatchTheTemplateBySheetOrderAndHeaderText() throws Exception {
        String info = template("template.xlsx");
        // A file passes when its sheets, in order, and its first-row headers match the template.
        // The data rows themselves are never compared.
        assertTrue(check("data.xlsx", info).getSuccess());
        assertTrue(check("template.xlsx", info).getSuccess(), "data rows don't matter, only sheets and headers");
        assertEquals("上传文件页签名称与模板不一致，请更正后重新上传文件。\r\n", check("data_bad.xlsx", info).getErrorDesc());
        assertEquals("上传文件首行字段与模板不一致，请更正后重新上传文件。\r\n", check("template_bad.xlsx", info).getErrorDesc());
    }

    /**
     * Each spec is "excelColumn/mark/standardField". A "*" mark makes the column required, and an
     * empty third part leaves it unmapped. The -1 limit keeps trailing empty parts, so "备注//"
     * still splits into three parts instead of one.
     */
    static DynamicObject mapping(String importWay, String keyFields, String... rows) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("dmw_schemefieldmapping");
        m.set("mulsheets", "客户");
        m.set("importway", importWay);
        m.set("keyfields", keyFields);
        for (String r : rows) {
            String[] p = r.split("/", -1);
            DynamicObject row = m.getDynamicObjectCollection("entryentity").addNew();
            row.set("excelfield", p[0]);
            row.set("must", "*".equals(p[1]));
            row.set("stdfield", p[2].isEmpty() ? null : p[2]);
        }
        return m;
    }

    @Test
    void mappingChecksAndAlerts() {
        assertTrue(MulImportCheckerProxy.invokeSchemeMidDataCheck("客户", mapping("new", null, "编码/*/number", "备注//")).getSuccess());
        // Errors come in the checker's order, each prefixed with the sheet and ending in CRLF:
        // number mapped by both 编码 and 代码, then the required 名称 left unmapped.
        assertEquals("客户: 标准字段被多列映射：number。\r\n客户: 必录列未映射标准字段：名称。\r\n", MulImportCheckerProxy
                .invokeSchemeMidDataCheck("客户", mapping("new", null, "编码/*/number", "名称/*/", "代码//number")).getErrorDesc());
        // A key list of only commas (",,") counts as no replace key for a non-new import way.
        assertEquals("客户: 导入方式不为新增时，请选择替换主键字段。\r\n", MulImportCheckerProxy
                .invokeSchemeMidDataCheck("客户", mapping("override", ",,", "编码/*/number")).getErrorDesc());
        // A replace key (name) that no Excel column maps to is refused, even though number is
        // mapped.
        assertEquals("客户: 替换主键字段name未映射Excel列。\r\n", MulImportCheckerProxy
                .invokeSchemeMidDataCheck("客户", mapping("overridenew", ",number,name,", "编码/*/number")).getErrorDesc());
        // The alert fails when mapped sheets have unmapped columns. It lists them per sheet joined
        // with "、", without a trailing CRLF.
        BizOperationResult alert = MulImportCheckerProxy.invokeDataAlerter(Collections.singletonList(
                new ImportTargetSchemeInfoModel("bd_customer", "客户", mapping("new", null, "编码/*/number", "备注//", "传真//"))));
        assertFalse(alert.getSuccess());
        assertEquals("以下列未映射标准字段，导入时将被忽略：\r\n客户：备注、传真", alert.getErrorDesc());
    }

    /**
     * Row statuses are added in argument order. The head status is set too, so the rule can keep a
     * terminated head.
     */
    static String rollUp(String head, String... rows) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("dmw_imptask");
        task.set("impstatus", head);
        for (String s : rows) {
            task.getDynamicObjectCollection("entryentity").addNew().set("execstatus", s);
        }
        return MultiImpTaskHelper.getTaskStatusByEntryStatus(task);
    }

    @Test
    void taskStatusRollsUpFromItsRows() {
        // The rolled-up status can differ from the head: any B row gives B even under head D. Rows
        // C, D, E give D; C with E gives C; only E gives A; head E stays E.
        assertEquals("B", rollUp("D", "C", "B", "D"));
        assertEquals("D", rollUp("B", "C", "D", "E"));
        assertEquals("C", rollUp("B", "C", "E"));
        assertEquals("A", rollUp("B", "E"));
        assertEquals("E", rollUp("E", "C", "D"), "a terminated task keeps its status");
    }
}
