/*
 * List plugin for the EAS merged budget report entity "dmw_mergebgreport_eas". While the list is
 * built, each row without attachments loses its "viewreport" action, and the main-org filter also
 * admits rows whose org id is 0. After an operation runs, afterDoOperation routes by operation
 * key: export report attachments, print them as PDF, view one row's attachment, or open a modal
 * that assigns the report company. That modal passes "modifyreportorg" as its callback key, so
 * closedCallBack can show a success message and refresh the list when it closes with "success".
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * EAS合并预算报表-列表插件
 *
 */
public class EasMergeBgReportList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // 没有附件的行隐藏“查看报表”操作
        BillList billlist = this.getView().getControl("billlistap");
        // Created once and reused for every row, because each hidden row hides the same single
        // operation key.
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add("viewreport");
        // The listener runs as each row's data is packaged, so the check is made row by row
        // against that row's own "attachnum".
        billlist.addPackageDataListener(pkEvent -> {
            int attachNum = pkEvent.getRowData().getInt("attachnum");
            if(attachNum <= 0){
                // "fseq" counts from 1 while hideOperateItems takes a 0-based row index, e.g. fseq
                // 3 hides the actions on row index 2.
                int rowInex = pkEvent.getRowData().getInt("fseq") - 1;
                billlist.hideOperateItems("opcolumn",rowInex,operationKeysList);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 支持查询【报表所属公司】为空的数据【业务数据作为公共数据时，“业务组织”是会写0】
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // Applies only when the main-org filter is on "orgunitid". The cast below assumes the
        // filter's original value is a mutable List<Long>.
        if(mainOrgQFilter !=null && "orgunitid".equals(mainOrgQFilter.getProperty())){ // 在列表操作组织过滤值中追加公共数据（0）
            List<Long> orgIdList = (List<Long>) e.getMainOrgQFilter().getOriginValue(); // 解析列表操作组织（权限作用字段）
            orgIdList.add(0L);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id must match the key given to CloseCallBack in showModifyReportOrgPage, and
        // only the exact return value "success" leads to the notification and refresh.
        if("modifyreportorg".equals(actionId) && "success".equals(e.getReturnData())){ // 指定报表所属公司回调
            this.getView().showSuccessNotification(ResManager.loadKDString("指定报表所属公司成功。", "EasMergeBgReportList_1", "imsc-dmw-platform",  new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // Keys not listed here fall through and do nothing.
        switch (operateKey) {
            case "batch_exportzip":
                this.batchExportZip();
                break;
            case "rpt_print":
                // Collects the "rptdataattachment" attachments of every selected row, keyed per
                // bill, and the helper turns them into a PDF under the report title.
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_mergebgreport_eas", ids,"rptdataattachment",true);
                EasReportHelper.exportRptDataToPdf(attachments,ResManager.loadKDString("EAS合并预算报表", "EasMergeBgReportList_0", "imsc-dmw-platform",  new Object[0]),this.getView());
                break;
            case "viewreport": // 行级独立的普通附件（自身附件）查看
                BillList billList = this.getControl("billlistap");
                // Uses the row whose operation column was clicked, not the whole selection, so one
                // attachment set is opened.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_mergebgreport_eas", "rptdataattachment", this.getView());
                break;
            case "modifyreportorg":
                // Fetches the orgs where the current user holds this permission item for the
                // entity in app "dmw".
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "dmw", "dmw_mergebgreport_eas", "4GHTGZ3ZP26W");
                // 是否有【EAS合并预算报表】的【指定报表所属公司】的操作权限
                boolean hasPermission = userHasPermOrgs.hasAllOrgPerm(); // 是否全部组织权限
                if(!userHasPermOrgs.hasAllOrgPerm()) { // 没有全部组织权限
                    hasPermission = !CommonUtils.isNull(userHasPermOrgs.getHasPermOrgs()); // 且有部分组织权限
                }
                if(hasPermission){
                    // Reads "isorgnull" for the selected ids, and only flagged rows are kept. For
                    // example, if 3 rows are selected and 1 is flagged, the modal gets that 1 id;
                    // if none is flagged, only the tip is shown.
                    QFilter qFilter = new QFilter("id", QCP.in, this.getSelectedRows().getPrimaryKeyValues());
                    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("dmw_mergebgreport_eas", String.join(",","id", "isorgnull"), qFilter.toArray());
                    Set<Long> modifyIdSet = new HashSet<>(16);
                    if(!CommonUtils.isNull(dynObjColl)){
                        modifyIdSet = dynObjColl.stream().filter(o -> o.getBoolean("isorgnull")).map(o -> o.getLong("id")).collect(Collectors.toSet());
                    }
                    if(modifyIdSet.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据中的“报表所属公司”值不允许进行指定（仅【报表所属公司为空】字段值为“是”的数据允许指定），请核查。", "EasMergeBgReportList_2", "imsc-dmw-platform",  new Object[0]));
                    }else{
                        this.showModifyReportOrgPage(modifyIdSet);
                    }
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS合并预算报表”的“指定报表所属公司”权限，请联系管理员。", "EasMergeBgReportList_3", "imsc-dmw-platform",  new Object[0]));
                }
                break;
        }
    }

    /**
     * 导出所选报表附件：单条直接下载，多条打包为压缩包
     */
    private void batchExportZip() {
        // Loads the selected reports with the fields the helper needs to build each download name.
        // A single report is downloaded directly, several reports are packed into one archive
        // named after the report title, and an empty or null result does nothing.
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        String selectors = String.join(",", "id", "orgtreename", "bgschemename", "bgschemenumber", "rptype", "orgunitid", "name", "number","orgmergename");
        DynamicObject[] reportDynObjs = BusinessDataServiceHelper.load("dmw_mergebgreport_eas", selectors, qFilter.toArray());
        if (reportDynObjs != null && 1 == reportDynObjs.length) { // 单个下载
            String downFileName = EasReportHelper.getMergeBgRptDownFileName(reportDynObjs[0]);
            EasReportHelper.singleRptDataExport(reportDynObjs[0].getPkValue(), downFileName, "dmw_mergebgreport_eas", "rptdataattachment", this.getView());
        } else if (reportDynObjs != null && 1 < reportDynObjs.length) { // 多个下载
            // Maps each primary key to its download file name, sized to the number of loaded
            // reports.
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjs.length);
            for (DynamicObject reportDynObj : reportDynObjs) {
                downFileNameMap.put(reportDynObj.getPkValue(), EasReportHelper.getMergeBgRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS合并预算报表", "EasMergeBgReportList_0", "imsc-dmw-platform", new Object[0]), "dmw_mergebgreport_eas", "rptdataattachment", this.getView());
        }
    }

    /**
     * 指定报表所属公司
     * @param modifyIdSet 指定单据ids
     */
    private void showModifyReportOrgPage(Set<Long> modifyIdSet) {
        // Opens the company-assignment form modally in edit mode. The eligible ids and this
        // report's form id are passed as custom params, and the callback key "modifyreportorg"
        // routes the close back to closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_modifyreportorg");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyIds", modifyIdSet);
        parameter.setCustomParam("reportformid", "dmw_mergebgreport_eas");
        parameter.setCloseCallBack(new CloseCallBack(this, "modifyreportorg"));
        this.getView().showForm(parameter);
    }

}
