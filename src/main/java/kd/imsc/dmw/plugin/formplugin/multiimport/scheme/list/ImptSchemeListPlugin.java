/*
 * Drives the import scheme list. It limits rows to the user's own or shared schemes. It rejects
 * export of more than one scheme and downloads the files the export returns. It routes toolbar
 * clicks three ways: import opens a scheme import dialog, new opens the scheme guide page, and
 * create-task opens a new import task tab for one enabled scheme. The guide and import dialogs are
 * opened with a close callback whose action id closedCallBack checks, refreshing the list when the
 * child returns true.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.utils.FileUtils;

public class ImptSchemeListPlugin extends AbstractListPlugin {

    /**
     * 方案向导标识
     */
    private static final String SCHEME_GUIDE = "scheme_guide";
    /**
     * 方案标识
     */
    private static final String SCHEME_IMPORT = "scheme_import";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤只能看到自己的方案,以及共享出来的方案
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        filter.or("shared", "=", "1");
        e.addCustomQFilter(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only export is checked here; zero or one selected row goes through, while two or more
        // cancel the operation before it runs.
        if ("tblexport".equals(operateKey)) {
            int size = operate.getListSelectedData().size();
            if (size > 1) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("暂不支持多个方案导出，请选择一个方案执行导出。",
                    "ImptSchemeListPlugin_0", "imsc-dmw-platform"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("share".equals(operateKey) || "private".equals(operateKey)) {
            //共享/私有
            boolean success = args.getOperationResult().isSuccess();
            BillList billList = (BillList)this.getView().getControl("billlistap");
            //重新加载列表数据
            if (success) {
                billList.refresh();
                this.getView().showSuccessNotification("share".equals(operateKey)
                    ? ResManager.loadKDString("共享成功", "ImptSchemeListPlugin_1", "imsc-dmw-platform")
                    : ResManager.loadKDString("取消共享成功", "ImptSchemeListPlugin_9", "imsc-dmw-platform"));
            }
            // 刷新单据状态列显示
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                billList.refresh();
            }
        } else if ("newone".equals(operateKey)) {
            // 不弹提示框
            args.getOperationResult().setShowMessage(false);
        } else if ("tblexport".equals(operateKey)) {
            // The export operation reports its output through the option variable "e_r"; when it
            // is absent nothing was produced and no message is shown.
            if (!operate.getOption().containsVariable("e_r")) {
                // 无文件，不需要下载
                return;
            }
            String result = operate.getOption().getVariableValue("e_r");
            if (StringUtils.isEmpty(result)) {
                getView()
                    .showTipNotification(ResManager.loadKDString("方案导出失败，请联系开发人员查看。", "ImptSchemeListPlugin_2", "imsc-dmw-platform"));
                return;
            }
            // The value is parsed as a JSON array of strings, each used as a file URL; an empty
            // string and an empty array both end in the same failure tip.
            List<String> resultArray = JSON.parseArray(result, String.class);
            if (resultArray == null || resultArray.isEmpty()) {
                getView()
                    .showTipNotification(ResManager.loadKDString("方案导出失败，请联系开发人员查看。", "ImptSchemeListPlugin_2", "imsc-dmw-platform"));
                return;
            }
            // 增加下载权限
            for(String url : resultArray) {
                // Registration comes before the download for each URL, keyed by this list's form
                // id and the app id of the shown form, giving one download per URL.
                FileUtils.addDownloadPermission(((ListView)getView()).getBillFormId(), url,
                    getView().getFormShowParameter().getServiceAppId());
                getView().download(url);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // 一键导入
        if ("tblimport".equals(operationKey)) {
            // Same permission check as for new schemes; when denied, the method returns without
            // cancelling the click.
            boolean hasPermission = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_6", "imsc-dmw-platform"));
                return;
            }
            // The SCHEME_IMPORT action id ties the dialog's close back to closedCallBack;
            // cancelling afterwards stops the default toolbar handling of this item.
            CloseCallBack closeCallBack = new CloseCallBack(this, SCHEME_IMPORT);
            MultiImpSchemeHelper.openMultiImportScheme(getView(), closeCallBack);
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // Selected rows are read once and only used by the create-task branch.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if ("createtask".equals(operationKey)) {
            // 创建任务
            createTask(selectedRows);
            return;
        }
        if ("newone".equals(operationKey)){
            // 新增
            boolean hasPermission = PermissionHelper.hasPermission("dmw_impscheme", "47156aff000000ac");
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“导入方案详情”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_6", "imsc-dmw-platform"));
                return;
            }
            // No scheme id is passed, so the guide receives only the operation key as "option".
            showGuidePage(OperationStatus.ADDNEW, operationKey, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Ignores closes from other dialogs and closes with no return data; only a returned true
        // shows the toast and re-runs the refresh operation.
        if ((!SCHEME_GUIDE.equals(event.getActionId()) && !SCHEME_IMPORT.equals(event.getActionId())) || event.getReturnData() == null) {
            return;
        }
        if ((boolean)event.getReturnData()) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString(" 保存成功。", "ImptSchemeListPlugin_3", "imsc-dmw-platform"));
            this.getView().invokeOperation("refresh");
        }
    }

    private void createTask(ListSelectedRowCollection selectedRows) {
        // A null selection returns silently, while an empty one prompts the user; the permission
        // check runs before the single-row check, so a user without it never sees the multi-row
        // message.
        if (selectedRows == null) {
            return;
        }
        if (selectedRows.isEmpty()) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImptSchemeListPlugin_8", "imsc-dmw-platform"));
            return;
        }
        // 增加创建任务权限控制
        boolean hasPermission = PermissionHelper.hasPermission("dmw_imptask", "47156aff000000ac");
        if (!hasPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“导入任务”的“新增”权限，请联系管理员。", "ImptSchemeListPlugin_7", "imsc-dmw-platform"));
            return;
        }
        // 判断勾选多条数据
        if (selectedRows.size() > 1) {
            this.getView()
                .showMessage(ResManager.loadKDString("只能选择一条方案创建任务。", "ImptSchemeListPlugin_4", "imsc-dmw-platform"));
            return;
        }
        // Only the "enable" field is loaded for the one selected scheme; "0" blocks task creation,
        // and any other value proceeds.
        Long primaryKeyId = (Long)selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject data = BusinessDataServiceHelper.loadSingle(primaryKeyId, "dmw_impscheme",
            "enable");
        String enable = data.getString("enable");
        if ("0".equals(enable)) {
            this.getView().showMessage(ResManager.loadKDString("数据已禁用，无法创建任务。", "ImptSchemeListPlugin_5", "imsc-dmw-platform"));
            return;
        }
        // 跳转到导入任务新增界面
        showNewTaskPage(primaryKeyId);
    }

    private void showNewTaskPage(Long schemeId) {
        if (schemeId == null) {
            return;
        }
        getView().showForm(showForm(schemeId));
    }

    /**
     * Builds the task page parameters with the scheme id as the single custom param "scheme"; no
     * close callback is attached, so closing the task page does not reach closedCallBack.
     */
    private BillShowParameter showForm(Long schemeId) {
        // 打开导入任务新增界面
        Map<String, Object> params = new HashMap<>(1);
        params.put("scheme", schemeId);
        return ShowFormHelper.showForm("dmw_imptask", null, null, ShowType.MainNewTabPage,
            OperationStatus.ADDNEW, params);
    }

    private void showGuidePage(OperationStatus option, String operationKey, Long schemeId) {
        // A missing status or an empty key opens nothing.
        if (option == null || StringUtils.isEmpty(operationKey)) {
            return;
        }
        FormShowParameter showForm = showForm(option, operationKey, schemeId, SCHEME_GUIDE);
        getView().showForm(showForm);
    }

    /**
     * Optional params are added only when present, so "option" and "s_g_id" may be absent; the
     * close callback carries formPage as the action id that closedCallBack later matches.
     */
    private FormShowParameter showForm(OperationStatus option, String operationKey, Long schemeId, String formPage) {
        // 打开导入向导界面
        Map<String, Object> params = new HashMap<>(1);
        if (!StringUtils.isEmpty(operationKey)) {
            params.put("option", operationKey);
        }
        if (schemeId != null) {
            params.put("s_g_id", schemeId);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, formPage);
        return ShowFormHelper.showFrom("dmw_importschemeguide", closeCallBack, ShowType.MainNewTabPage,
            option, params);
    }
}
