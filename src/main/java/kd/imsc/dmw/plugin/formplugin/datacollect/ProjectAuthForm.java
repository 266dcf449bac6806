/*
 * Runs the task assignment popup, which must be opened from another form and edits rows pairing a
 * report organization with a single report owner. On save it drops untouched empty rows, clears
 * the changed flag and passes the project detail id from the custom parameters to the save
 * operation as JSON. A successful save notifies the parent view and closes this one. After the
 * taskpermission operation succeeds, a confirm box leads to confirmCallBack, which grants the
 * owners access for their organizations. Closing with unsaved changes is cancelled and replaced by
 * a confirm whose "close" answer is also handled in confirmCallBack.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 任务分配页面表单插件
 */
public class ProjectAuthForm extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener {

    /**
     * Cancels opening when no parent form id is set, so the form only opens as a child of another
     * page; afterDoOperation relies on that parent when it notifies the parent view.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    /**
     * Registers this plugin as the F7 listener of the report owner field, so beforeF7Select is
     * called for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, "reportorid");
    }

    /**
     * Only the report owner field is changed here, and its list then allows one user per row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("reportorid".equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // 设置非多选
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * The title is replaced only when the parent is the project detail form; other parents keep
     * the title from the form definition.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isFromDetail =
            "dmw_projectdetail".equals(this.getView().getFormShowParameter().getParentFormId());
        if (isFromDetail) {
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增任务分配", "ProjectAuthForm_7",
                "imsc-dmw-platform", new Object[0])));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        if ("save".equals(key)) {
            DynamicObjectCollection entryColl = this.getModel()
                .getEntryEntity("entryentity");
            List<Integer> rowIndexList = new ArrayList<>(entryColl.size());
            // A row counts as empty when neither organization nor owner is set, each read as
            // primary key 0; seq is 1-based, so seq 3 becomes row index 2.
            for (DynamicObject entryDynObj : entryColl) {
                if (DynamicObjectUtils.getPkValue(entryDynObj, "reportorgid") == 0L
                    && DynamicObjectUtils.getPkValue(entryDynObj, "reportorid") == 0L) {
                    rowIndexList.add(entryDynObj.getInt("seq") - 1);
                }
            }
            // Empty rows are deleted only if at least one row has data; for example 3 rows with
            // row 2 empty removes index 1, while 3 empty rows are all kept.
            if (!rowIndexList.isEmpty() && rowIndexList.size() != entryColl.size()) {
                // 未修改的空数据行不保存
                this.getModel()
                    .deleteEntryRows("entryentity", rowIndexList.stream().mapToInt(Integer::valueOf).toArray());
            }

            // 重置数据变更标记，避免关闭时弹出确认框
            this.getModel().setDataChanged(false);

            // 将任务详情id传入操作参数
            Object obj = CommonUtils.getCustomParamValue(this.getView(), "projectdetailid");
            // The id is serialized to JSON so the operation receives it as a string variable.
            operate.getOption().setVariableValue("projectdetailid", SerializationUtils.toJsonString(obj));
        }

    }



    /**
     * Both branches act only when an operation result exists and reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        if (isSuccess && ("save".equals(key))) {
            this.getView().getParentView()
                .showSuccessNotification(
                    ResManager.loadKDString("任务分配成功。", "ProjectAuthForm_0", "imsc-dmw-platform", new Object[0]));
            // The notification goes to the parent view because this view closes right after.
            this.getView().close();
        } else if (isSuccess && ("taskpermission".equals(key))) {
            String tips = ResManager.loadKDString("将给通过预置角色给分录中所有“提报负责人”授予对应提报组织“数据提报”菜单权限，是否确认操作。", "ProjectAuthForm_1",
                "imsc-dmw-platform", new Object[0]);
            // The callback id taskpermission routes the user's answer to confirmCallBack.
            this.getView()
                .showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("taskpermission", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if (kd.imsc.dmw.utils.StringUtils.equals("taskpermission", key) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObjectCollection entryData = this.getModel().getEntryEntity("entryentity");
            Map<Long, List<Long>> userOrgInfo = new HashMap<>(8);
            Map<Long, Boolean> orgs = new HashMap<>(8);
            for (DynamicObject rowData : entryData) {
                // Rows missing either the organization or the owner are skipped and grant nothing.
                if (rowData.getDynamicObject("reportorgid") == null || rowData.getDynamicObject("reportorid") == null) {
                    continue;
                }
                Long orgId = (Long) rowData.getDynamicObject("reportorgid").getPkValue();
                Long userId = (Long) rowData.getDynamicObject("reportorid").getPkValue();
                // Groups organization ids per owner; rows (org A, user U) and (org B, user U) give
                // U -> [A, B], and a repeated pair adds the same org to that list twice.
                userOrgInfo.computeIfAbsent(userId, k -> new ArrayList<>()).add(orgId);
                // Each organization appears once in this map, always mapped to FALSE.
                orgs.put(orgId, Boolean.FALSE);
            }
            // The grant uses the role id given here as a constant; its boolean result picks a
            // success or a tip notification below.
            boolean assignResult = PermissionServiceHelper.roleAssignUserOrg("3RU2WV2ALFCE",
                userOrgInfo, orgs, true);
            String tips = null;
            if (assignResult) {
                tips = ResManager.loadKDString("快速授权成功。", "ProjectAuthForm_2", "imsc-dmw-platform", new Object[0]);
            } else {
                tips = ResManager.loadKDString("快速授权失败。", "ProjectAuthForm_3", "imsc-dmw-platform", new Object[0]);
            }
            if (assignResult) {
                this.getView().showSuccessNotification(tips);
            } else {
                this.getView().showTipNotification(tips);
            }
        } else if (kd.imsc.dmw.utils.StringUtils.equals("close", key) && e.getResult() == MessageBoxResult.Yes) {
            // 手动关闭表单，避免取消关闭确认框
            this.getModel().setDataChanged(false);
            // With the changed flag already cleared, beforeClosed does not prompt again during
            // this close.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel model = this.getModel();
        // Prompts only when the close asks for a change check and the model has unsaved changes.
        if (e.isCheckDataChange() && this.getModel().getDataChanged()) {
            // 向客户端发送确认框并由ConfirmCallBackListener处理回调
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("close", this);
            // 设置确认框点击不同按钮的事件响应
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Maps button result values to custom labels: Cancel returns to editing and Yes leaves
            // the form.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "ProjectAuthForm_4", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "ProjectAuthForm_5", "imsc-dmw-platform", new Object[0]));
            IFormView view = this.getView();
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否直接关闭？", "ProjectAuthForm_6",
                "imsc-dmw-platform", new Object[0]);
            // The close is cancelled here; the form is really closed in confirmCallBack when the
            // user picks Yes, and Cancel leaves it open for editing.
            e.setCancel(true);
            view.showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }
}
