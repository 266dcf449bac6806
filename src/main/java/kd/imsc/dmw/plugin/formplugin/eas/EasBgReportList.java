/*
 * List of EAS budget reports that hides the view-report action for rows without attachments and
 * runs the view, ZIP export and PDF print operations. A package-data listener added in initialize
 * does the hiding row by row. afterDoOperation takes the current row for viewing and the selected
 * rows for export and print, and passes their primary keys to EasReportHelper with the
 * dmw_bgreport_eas entity and the rptdataattachment field.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;

public class EasBgReportList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // eas预算报表
        BillList billlist = this.getControl("billlistap");
        // These are the operation keys to hide, and the same one-item list is reused for every
        // row.
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add("viewreport");

        billlist.addPackageDataListener(pkEvent -> {
            int attachNum = pkEvent.getRowData().getInt("attachnum");
            // A count of zero or below both mean there is no report to view.
            if (attachNum <= 0) {
                // 这里获取当前行号
                int rowInex = pkEvent.getRowData().getInt("fseq") -1;
                billlist.hideOperateItems("opcolumn", rowInex, operationKeysList);
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case "viewreport":
                // 查看报表
                BillList billList = (BillList) getControl("billlistap");
                // Viewing uses only the row the list gives as currently selected, even when
                // several rows are ticked.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_bgreport_eas", "rptdataattachment", getView());
                break;
            case "batch_exportzip":
                // 批量导出报表数据为zip
                batchExportZip();
                break;
            case "rpt_print":
                // pdf
                Object[]  ids = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_bgreport_eas", ids, "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS预算报表", "EasBgReportList_0", "imsc-dmw-platform", new Object[0]), getView());
                break;
            default:
                break;
        }
    }

    /**
     * 批量导出为zip文件报表数据
     */
    private void batchExportZip() {
        // Records are loaded with just the fields named below, and getBgRptDownFileName builds
        // each download name from one of these loaded objects.
        Object[]  ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectors = String.join(",", "id", "bgschemename", "bgschemenumber",
                "orgunitid", "name", "number");
        DynamicObject[] reportDynObjs = BusinessDataServiceHelper.load("dmw_bgreport_eas", selectors, qFilter.toArray());
        // A single record is exported alone under its own name. Two or more go through
        // batchRptDataExport with a map from primary key to name. When nothing loads, nothing is
        // exported.
        if (reportDynObjs != null && reportDynObjs.length == 1) {
            String downFileName = EasReportHelper.getBgRptDownFileName(reportDynObjs[0]);
            EasReportHelper.singleRptDataExport(reportDynObjs[0].getPkValue(), downFileName,
                    "dmw_bgreport_eas", "rptdataattachment", getView());
        } else if (reportDynObjs != null && reportDynObjs.length > 1) {
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjs.length);
            for (DynamicObject reportDynObj : reportDynObjs) {
                downFileNameMap.put(reportDynObj.getPkValue(), EasReportHelper.getBgRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS预算报表",
                            "EasBgReportList_0", "imsc-dmw-platform", new Object[0]),
                    "dmw_bgreport_eas", "rptdataattachment", getView());
        }
    }
}
