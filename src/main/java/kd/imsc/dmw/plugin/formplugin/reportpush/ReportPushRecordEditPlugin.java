/*
 * Edit form logic for one report push record and its grid of push entries. Each packaged row of
 * the "entryentity" grid shows the per-row "signretrypush" operation only when that entry's
 * pushsubstatus is "1" or "4". Clicking a report number opens the linked report bill. Before a
 * "refresh", the record's push status is recomputed from its entries and written back unless the
 * scheduled task named by serviceid is still running. Both retry operations gather eligible entry
 * ids and open the modal "dmw_reportconfirm" form. Closing that form fires "refresh" again, so the
 * status check runs after every retry.
 */
package kd.imsc.dmw.plugin.formplugin.reportpush;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.schedule.api.TaskInfo;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class ReportPushRecordEditPlugin extends AbstractImbdBdEditPlugin implements HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering the package-data listener here puts it in place before any grid row is
        // packaged, so the retry button's visibility is set on first display.
        this.hideOperateItemsByPushSubStatus();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // hyperLinkClick receives link clicks from this grid.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only reporttype "2" changes the organisation caption and shows "orgtreename"; any other
        // value, null included, hides that field.
        boolean isMergeRecord = "2".equals(
                this.getView().getModel().getValue("reporttype"));

        if (isMergeRecord) {
            // 如果是合并记录则组织显示为合并单元
            TextEdit txEdit = this.getView().getControl("orgname");
            txEdit.setCaption(new LocaleString(ResManager.loadKDString("\u5408\u5e76\u5355\u5143",
                    "ReportPushRecordEditPlugin_0", "imsc-dmw-platform", new Object[0])));
        }
        // Runs on every bind, so moving to a record of another type sets the visibility again.
        this.getView().setVisible(isMergeRecord, "orgtreename");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();

        // The computed status is written before the platform refresh runs. For example, if the
        // entries now yield "3" while the header holds "1" and no serviceid is set,
        // isCanceUpdateStatus returns false and "3" is stored.
        if ("refresh".equals(opKey)) {
            long pushRecordId = this.getView().getModel().getDataEntity()
                    .getLong("id");
            String pushStatus = EasReportHelper.getPushStatusByEntryStatus(pushRecordId);
            boolean isCance = this.isCanceUpdateStatus(pushStatus);
            if (!isCance) {
                EasReportHelper.updatePushRecordBillStatus(pushRecordId, pushStatus);
                // Only a computed status of "2" also calls repairEntryStatusByIn; other written
                // values update the header alone.
                if ("2".equals(pushStatus)) {
                    EasReportHelper.repairEntryStatusByIn(pushRecordId);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
        case "retrypush":
            allRetryPush();
            break;
        case "signretrypush":
            signRetryPush();
            break;
        default:

            break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        // Only the "reportnumber" column reacts; its row index is used to read that row's
        // reportid.
        if ("reportnumber".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            this.showRptBillForm(rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // "retrypush" is the action id given to the CloseCallBack in retryPush, so a closed
        // confirm form triggers a refresh and the status recheck in beforeDoOperation.
        if ("retrypush".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void signRetryPush() {
        // Only the grid's current row is retried, regardless of any checkbox selection.
        int selectRowIndex =
                this.getView().getModel().getEntryCurrentRowIndex("entryentity");

        this.retryPush(new int[] {selectRowIndex});
    }

    private void allRetryPush() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // An empty selection is passed on as is, and retryPush then takes every eligible entry.
        int[] selectRows = entryGrid.getSelectRows();
        this.retryPush(selectRows);
    }

    private void retryPush(int[] selectRows) {
        DynamicObjectCollection entryColl =
                this.getView().getModel().getEntryEntity("entryentity");

        List<Long> pushEntryIdList = new ArrayList<>(entryColl.size());
        // When the header pushstatus is "2", no entry is collected, so the tip below is shown and
        // no form opens.
        if (!"2".equals(
                this.getView().getModel().getValue("pushstatus"))) {
            for (DynamicObject entryDynObj : entryColl) {
                // 只取4~计划 或者 1~推送失败的分录，有选中行时仅取选中行
                if (selectRows != null && selectRows.length > 0) {
                    // seq is 1-based while grid indexes are 0-based: an entry with seq 3 matches
                    // selected index 2.
                    int rowIndex = entryDynObj.getInt("seq") - 1;
                    for (int selectRowIndex : selectRows) {
                        if (selectRowIndex == rowIndex) {
                            if ("4"
                                    .equals(entryDynObj.getString("pushsubstatus"))
                                    || "1"
                                            .equals(entryDynObj
                                                    .getString("pushsubstatus"))) {
                                pushEntryIdList.add(entryDynObj.getLong("id"));
                                break;
                            } else {
                                // Once the row matches, the inner loop stops whether or not the
                                // entry was eligible, so each entry is added at most once.
                                break;
                            }

                        }
                    }
                } else {
                    if ("4"
                            .equals(entryDynObj.getString("pushsubstatus"))
                            || "1"
                                    .equals(entryDynObj.getString("pushsubstatus"))) {
                        pushEntryIdList.add(entryDynObj.getLong("id"));
                    }
                }
            }
        }

        // Reached when no selected row is in status "1" or "4", or when the header status blocked
        // collection.
        if (pushEntryIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u63a8\u9001\u72b6\u6001\u4e3a\u8ba1\u5212\u548c\u63a8\u9001\u5931\u8d25\u7684\u6570\u636e\u53ef\u91cd\u65b0\u63a8\u9001\u3002",
                    "ReportPushRecordEditPlugin_1", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // The keys carry the record pk, the eligible entry ids, the bcmmodel fields and reporttype
        // to the confirm form.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("retryPushRecordId",
                this.getView().getModel().getDataEntity().getPkValue());
        customParams.put("retryPushRecordEntryIdList", pushEntryIdList);
        customParams.put("bcmmodelid",
                this.getView().getModel().getValue("bcmmodelid"));
        customParams.put("bcmmodelnumber",
                this.getView().getModel().getValue("bcmmodelnumber"));
        customParams.put("bcmmodelname",
                this.getView().getModel().getValue("bcmmodelname"));
        customParams.put("reporttype",
                this.getView().getModel().getDataEntity().getString("reporttype"));
        FormShowParameter formShowParameter =
                FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
        // The callback sends the form's close back to closedCallBack with action id "retrypush".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "retrypush"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断是否取消更新推送状态字段
     * 
     * @param taskStatus 根据分录状态计算出的推送状态
     * @return true 表示不更新
     */
    private boolean isCanceUpdateStatus(String taskStatus) {
        // Returns false (do update) only when the computed status differs from the stored one or
        // equals "2", and then either the task named by serviceid is in neither RUNNING nor BEGIN
        // (compared ignoring case), or serviceid is empty and the computed status is not "2". With
        // an empty serviceid and a computed "2", the result stays true. taskStatus must not be
        // null, since equals is called on it.
        String oldTaskStatus = (String)this.getView().getModel().getValue("pushstatus");
        boolean isCance = true;
        boolean isExcuting = "2".equals(taskStatus);
        if (!taskStatus.equals(oldTaskStatus) || isExcuting) {
            // 流程号编号
            String serviceId = (String)this.getView().getModel().getValue("serviceid");
            if (StringUtil.isNotEmpty(serviceId)) {
                // The returned TaskInfo is used without a null check.
                TaskInfo taskInfo = ImportServiceManagerHelper.getTaskInfoById(serviceId);
                String serviceStatus = taskInfo.getStatus();
                if (!(StringUtils.equalsIgnoreCase("RUNNING", serviceStatus)
                        || StringUtils.equalsIgnoreCase("BEGIN", serviceStatus))) {
                    isCance = false;
                }
            } else {
                if (!isExcuting) {
                    isCance = false;
                }
            }
        }
        return isCance;
    }

    /**
     * 显示连接的报表单据界面
     * 
     * @param rowIndex 行索引
     */
    private void showRptBillForm(int rowIndex) {
        // 报表单据ID
        Object reportId =
                this.getView().getModel().getValue("reportid", rowIndex);
        BillShowParameter fsp = new BillShowParameter();
        // The report opens in a new main tab, read-only because of OperationStatus.VIEW.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setPkId(reportId);
        // reporttype "1" opens "dmw_fi_report_eas"; any other value, null included, opens
        // "dmw_fi_mergereport_eas".
        String formId = "1".equals(
                this.getView().getModel().getValue("reporttype"))
                        ? "dmw_fi_report_eas" : "dmw_fi_mergereport_eas";
        fsp.setFormId(formId);
        // The page id joins this view's page id with the report id, so each report gets its own
        // page id.
        fsp.setPageId(this.getView().getPageId() + reportId);
        fsp.setStatus(OperationStatus.VIEW);

        this.getView().showForm(fsp);

    }

    /**
     * 根据子分录状态隐藏指定操作项，如果是失败/计划的控制显示，其他的隐藏
     */
    private void hideOperateItemsByPushSubStatus() {
        List<String> operateIdList = new ArrayList<>(1);
        operateIdList.add("signretrypush");
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");

        // Called for each packaged cell; only cells of the "operationcolumnap" operation column
        // are changed.
        entryGrid.addPackageDataListener(pkgEvent -> {
            Object source = pkgEvent.getSource();
            if (source instanceof OperationColumn) {
                String operateColumnKey = ((OperationColumn)source).getKey();
                DynamicObject entryDynObj = pkgEvent.getRowData();
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkgEvent.getFormatValue();
                if ("operationcolumnap".equalsIgnoreCase(operateColumnKey)) {
                    boolean isVisible = "1"
                            .equals(entryDynObj.getString("pushsubstatus"))
                            || "4"
                                    .equals(entryDynObj.getString("pushsubstatus"));
                    for (OperationColItem operationColItem : operationColItems) {
                        // Only items whose key is in operateIdList, i.e. "signretrypush", are
                        // shown or hidden; other items in the column keep their visibility.
                        if (operateIdList.contains(operationColItem.getOperationKey())) {
                            // 如果匹配上要隐藏的按钮则根据 isVisible 为 false 或 true 来隐藏和显示
                            operationColItem.setVisible(isVisible);
                        }
                    }
                }
            }
        });
    }

}
