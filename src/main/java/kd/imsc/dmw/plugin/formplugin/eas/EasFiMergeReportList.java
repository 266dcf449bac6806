/*
 * List plugin for the EAS merged-report entity dmw_fi_mergereport_eas. It hides the per-row
 * preview when a row has no attachments, widens the main-org filter, and acts on list operations
 * once they finish. Preview, export and print all read the report's "rptdataattachment" attachment
 * panel through EasReportHelper. Assigning a company and pushing reports open modal forms whose
 * close callbacks carry the keys "modifyreportorg" and "pushmergereport". closedCallBack matches
 * those same keys to notify and refresh the list, so a key changed in one place must be changed in
 * the other.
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
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FormUtil;

/**
 * EAS合并报表-list插件
 *
 */
public class EasFiMergeReportList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // The listener runs for each row the list packages and reads that row's attachnum and
        // fseq; operationKeysList is built once and shared by every call.
        BillList billlist = this.getView().getControl("billlistap");
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add("viewreport");
        billlist.addPackageDataListener(pkEvent -> {
            int attachNum = pkEvent.getRowData().getInt("attachnum");
            // 没有附件时隐藏该操作
            if (attachNum <= 0) {
                // fseq counts from 1 while hideOperateItems takes a 0-based row index, so a row
                // with fseq 3 has its preview hidden at index 2.
                int rowInex = pkEvent.getRowData().getInt("fseq") - 1;
                billlist.hideOperateItems("opcolumn", rowInex, operationKeysList);
            }
        });
    }

    /**
     * 处理重点事件-SetFilterEvent
     * @param e 参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Only an org filter on the orgunitid property is touched. No new filter is built: 0 is
        // appended to the list from getOriginValue, so a selection of [100, 200] becomes [100,
        // 200, 0].
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // 处理"orgunitid"字段的筛选条件
        if (mainOrgQFilter != null && "orgunitid".equals(mainOrgQFilter.getProperty())) {
            // 获取筛选条件的取值
            List<Long> orgIdList = (List<Long>) e.getMainOrgQFilter().getOriginValue();
            // 追加“0”，使组织为空的报表也能查询出来
            orgIdList.add(0L);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The modify-org form must return "success" for the notice and refresh to happen; closing
        // it any other way does nothing. The push form refreshes the list on any close.
        if ("modifyreportorg".equals(actionId) && "success".equals(e.getReturnData())) {
            getView().showSuccessNotification(ResManager.loadKDString("指定报表所属公司成功。", "EasFiMergeReportList_1",
                    "imsc-dmw-platform"));
            getView().invokeOperation("refresh");
        }
        else if ("pushmergereport".equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The event source is cast to AbstractOperate to read the operation key that picks the
        // case below.
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey){
            case "viewreport":
                BillList billList = this.getControl("billlistap");
                // Preview uses the row under focus rather than the checked rows, so it opens a
                // single report.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                // 预览
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_mergereport_eas", "rptdataattachment", this.getView());
                break;
            case "batch_exportzip":
                // 导出本地
                batchExportZip();
                break;
            case "rpt_print":
                // 打印
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                // Attachments of every checked row are fetched from the rptdataattachment panel as
                // one map and handed to the PDF export together with the localized title.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_mergereport_eas", ids, "rptdataattachment", true);
                // 附件中导出pdf文件
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS合并报表", "EasFiMergeReportList_0",
                        "imsc-dmw-platform"), this.getView());
                break;
            case "modifyreportorg":
                // 指定报表所属公司
                // 判断当前登录用户是否有该权限
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(),
                        "dmw", "dmw_fi_mergereport_eas", "4GHTGZ3ZP26W");
                // 是否授权所有组织
                boolean hasPermission = userHasPermOrgs.hasAllOrgPerm();
                // A user without permission on all orgs still passes when the set of permitted
                // orgs for this entity and permission item is not empty.
                if (!userHasPermOrgs.hasAllOrgPerm()) {
                    hasPermission = !CommonUtils.isNull(userHasPermOrgs.getHasPermOrgs());
                }
                if (hasPermission) {
                    // 合并报表明细数据，指定所属公司的数据ids
                    // 选择数据中的“报表所属公司”值不允许进行指定，仅【报表所属公司为空】字段值为“是”的数据允许指定
                    QFilter qFilter = new QFilter("id", "in", this.getSelectedRows().getPrimaryKeyValues());
                    // Only id and isorgnull are queried for the checked rows. The stream below
                    // keeps just the ids whose isorgnull is true.
                    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("dmw_fi_mergereport_eas", String.join(",", "id", "isorgnull"), qFilter.toArray());

                    // The set stays empty when the query finds nothing, which leads to the tip and
                    // early return below.
                    Set<Long> modifyIdSet = new HashSet<>(16);
                    if (!CommonUtils.isNull(dynObjColl)) {
                        // 仅【报表所属公司为空】字段值为“是”的数据允许指定
                        modifyIdSet = dynObjColl.stream().filter(o -> o.getBoolean("isorgnull"))
                                .map(o -> o.getLong("id")).collect(Collectors.toSet());
                    }
                    if (modifyIdSet.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据中的“报表所属公司”值不允许进行指定" +
                                "（仅【报表所属公司为空】字段值为“是”的数据允许指定），请核查。", "EasFiMergeReportList_2", "imsc-dmw-platform"));
                        // Returning here ends afterDoOperation without opening the assign page.
                        return;
                    }
                    // 展示指定组织的页面
                    showModifyReportOrgPage(modifyIdSet);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS合并报表”的“指定报表所属公司”权限，请联系管理员。", "EasFiMergeReportList_3",
                            "imsc-dmw-platform"));
                }
                break;
            case "pushmergereport":
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, Object> customParams = new HashMap<>(16);
                // The checked primary keys go to the confirm form as param_reportpks; the
                // financial-report list sends its keys the same way with type "1".
                customParams.put("param_reportpks", selectIds);
                // 报表类型，1-财务报表，2-合并报表
                customParams.put("reporttype", "2");
                FormShowParameter formShowParameter = FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
                // 设置页面关闭回调事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "pushmergereport"));
                this.getView().showForm(formShowParameter);
                break;
            case "pushreportlog":
                // 合并报表推送日志查看
                List<QFilter> qFilterList = new ArrayList<>(1);
                // 报表类型，1-财务报表，2-合并报表
                qFilterList.add(new QFilter("reporttype", "=", "2"));
                // The push record list opens in a new main tab with only merged-report entries.
                ListShowParameter listShowParameter = FormUtil.listShowParameter("dmw_reportpushrecord", null,
                        ShowType.MainNewTabPage, null, qFilterList);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    // 批量导出压缩文件
    private void batchExportZip() {
        // Loads the checked reports with the fields listed in selectors. One report is exported
        // alone under its own file name. Two or more go into a map from primary key to file name
        // and are exported as a batch under the localized title. When nothing loads, nothing is
        // exported.
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectors = String.join(",", "id", "rptype", "orgunitid", "reportdate", "name", "number", "orgmergename");
        DynamicObject[] reportDynObjs = BusinessDataServiceHelper.load("dmw_fi_mergereport_eas", selectors, qFilter.toArray());
        if (reportDynObjs != null && reportDynObjs.length == 1) {
            String downFileName = EasReportHelper.getFiMergeRptDownFileName(reportDynObjs[0]);
            EasReportHelper.singleRptDataExport(reportDynObjs[0].getPkValue(), downFileName, "dmw_fi_mergereport_eas", "rptdataattachment", this.getView());
        } else if (reportDynObjs != null && reportDynObjs.length > 1) {
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjs.length);
            for (DynamicObject reportDynObj : reportDynObjs) {
                downFileNameMap.put(reportDynObj.getPkValue(), EasReportHelper.getFiMergeRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS合并报表", "EasFiMergeReportList_0",
                    "imsc-dmw-platform"), "dmw_fi_mergereport_eas", "rptdataattachment", this.getView());
        }
    }

    // 展示指定组织的页面
    private void showModifyReportOrgPage(Set<Long> modifyIdSet) {
        // The assign form opens modally in edit status and receives the eligible ids and this
        // entity's form id; its close callback key "modifyreportorg" is the one closedCallBack
        // checks.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_modifyreportorg");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyIds", modifyIdSet);
        parameter.setCustomParam("reportformid", "dmw_fi_mergereport_eas");
        parameter.setCloseCallBack(new CloseCallBack(this, "modifyreportorg"));
        this.getView().showForm(parameter);
    }
}
