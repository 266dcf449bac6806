/*
 * Handles toolbar and hyperlink actions on the migration project list, and opens every page in a
 * new main tab using a user-guide form chosen from the list's bill form id. New and copy check a
 * permission, open the guide and cancel the default action. Clicking a number asks for a "modify"
 * mutex lock before opening in edit status. When the lock is held, showMutexConfirm reads the
 * holder through getLockInfo and raises a "lockedConfirm" dialog. The dialog's JSON custom value
 * (operateKey, entityId, pkvalue) is parsed again in confirmCallBack to choose edit or view
 * status.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.IFormMutexService;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 工具与技术DMW迁移项目 列表插件
 */
public class MigrateProjectListPlugin extends ImbdBdTplListPlugin {

    /**
     * Used only to log an IOException while reading lock info.
     */
    private static final Log log = LogFactory.getLog(MigrateProjectListPlugin.class);

    /**
     * Toolbar item keys registered in registerListener and matched in beforeItemClick.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_COPY = "tblcopy";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both items so their clicks reach beforeItemClick below.
        this.addItemClickListeners(TBL_NEW, TBL_COPY);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (TBL_NEW.equals(itemKey)) {
            // New and copy check the same permission item on dmw_migrateproject before they open
            // anything.
            PermissionHelper.checkPermission(this.getView(), "dmw_migrateproject", "47156aff000000ac");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(this.getUserGuideFormId());
            // No projectid is passed here, unlike copy and edit, so the guide is given no existing
            // project.
            parameter.setCustomParam("openPageForm", this.getUserGuideFormId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            // Cancels the default new action so only the guide tab opens.
            evt.setCancel(true);

        } else if (TBL_COPY.equals(itemKey)) {
            PermissionHelper.checkPermission(this.getView(), "dmw_migrateproject", "47156aff000000ac");
            // Copy needs exactly one selected row. With more than one or with none it only shows a
            // tip, and the default copy is cancelled in every case below.
            if (this.getSelectedRows().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据", "MigrateProjectListPlugin_0", "imsc-dmw-platform", new Object[0]));
            } else if (this.getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "MigrateProjectListPlugin_1", "imsc-dmw-platform", new Object[0]));
            } else {
                // The cast assumes the list's primary key is a Long.
                Long projectId = (Long) this.getSelectedRows().get(0).getPrimaryKeyValue();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(this.getUserGuideFormId());
                // The guide gets the selected project's id together with isCopy set to TRUE.
                parameter.setCustomParam("projectid", projectId);
                parameter.setCustomParam("isCopy", Boolean.TRUE);
                parameter.setCustomParam("openPageForm", this.getUserGuideFormId());
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
            evt.setCancel(true);
        }
    }

    /**
     * Handles only the number column and cancels its default link. It builds lock info from the
     * row's pk, its number, the bill form id and the "modify" operation, then either opens the
     * guide in edit status or asks about the lock.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (!"number".equals(fieldName)) {
            return;
        }
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String pkId = String.valueOf(currentRow.getPrimaryKeyValue());
        MutexLockInfo lockInfo = new MutexLockInfo(pkId, currentRow.getNumber(), null, this.getBillFormId(), "modify", true, "default");
        StringBuilder errMsg = new StringBuilder();
        // When the lock cannot be taken, errMsg holds the text that becomes the confirm message.
        boolean require = MutexHelper.require(this.getView(), lockInfo, errMsg);
        if (!require) {
            this.showMutexConfirm(pkId, errMsg);
            return;
        }
        // The lock is held by this session at this point, so the guide opens editable.
        this.showMigrateUserGuideEditForm(currentRow.getPrimaryKeyValue(), OperationStatus.EDIT);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After markcomplete the list is refreshed so the changed rows show their new state.
        if ("markcomplete".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Acts only on Yes in a "lockedConfirm" dialog raised by showMutexConfirm. An empty custom
     * value falls back to the list's view operation.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && "lockedConfirm".equalsIgnoreCase(callBackId)) {
            String callbackValue = messageBoxClosedEvent.getCustomVaule();
            if (StringUtils.isEmpty(callbackValue)) {
                this.getView().invokeOperation("view");
            } else {
                // Parses the JSON written in showMutexConfirm back into its three keys.
                Map<String, String> map = (Map) SerializationUtils.fromJsonString(callbackValue, Map.class);
                String operationKey = map.get("operateKey");
                String entityId = map.get("entityId");
                String pkValue = map.get("pkvalue");
                // Reads the lock holder again at the time of the answer, keyed by "userid" and
                // "GLOBALSESSION".
                Map<String, String> info = this.getLockInfo(pkValue, entityId, operationKey);
                String lockSessionId = info.get("GLOBALSESSION");
                String lockUserId = info.get("userid");
                OperationStatus operationStatus = OperationStatus.VIEW;
                // Same user in another web session: the other page's lock is removed and the guide
                // opens in EDIT. A different user, or a non-web client, gets VIEW.
                if (String.valueOf(UserServiceHelper.getCurrentUserId()).equals(lockUserId)) {
                    if (RequestContext.get().getGlobalSessionId().equals(lockSessionId)) {
                        this.showMigrateUserGuideEditForm(pkValue, OperationStatus.VIEW);
                    } else if ("web".equals(RequestContext.get().getClient())) {
                        IFormMutexService service = this.getView().getService(IFormMutexService.class);
                        if (service != null) {
                            // Uses the form mutex service to close the page holding the lock.
                            // Without that service, the lock is cleared over the web socket
                            // instead.
                            service.destoryLockingPage(entityId, pkValue, operationKey, true);
                        } else {
                            MutexHelper.clearErrLockByWebSocket(entityId, pkValue, operationKey);
                        }
                        operationStatus = OperationStatus.EDIT;
                    } else {
                        operationStatus = OperationStatus.VIEW;
                    }
                } else {
                    operationStatus = OperationStatus.VIEW;
                }

                this.showMigrateUserGuideEditForm(pkValue, operationStatus);
            }
        }
    }

    /**
     * Opens the guide for a project with the given status. The page id joins the project id, the
     * parent page id and the form id, e.g. 100, "P1" and "dmw_migrateuserguide" give
     * "100P1dmw_migrateuserguide". So the same project opened from the same parent always gets the
     * same page id.
     */
    private void showMigrateUserGuideEditForm(Object id, OperationStatus operationStatus) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(this.getUserGuideFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("projectid", id);
        parameter.setCustomParam("openPageForm", this.getUserGuideFormId());
        parameter.setStatus(operationStatus);
        // Nothing is shown when there is no view.
        if (this.getView() != null) {
            parameter.setPageId(id + this.getView().getFormShowParameter().getParentPageId() + parameter.getFormId());
            this.getView().showForm(parameter);
        }
    }

    /**
     * Picks the dialog for a held lock. The same user in the same session opens in EDIT at once,
     * with no dialog. The same user in another web session gets "try later" and "force kick out"
     * buttons. Anyone else gets "cancel" and "view bill". Yes is then handled in confirmCallBack.
     */
    private void showMutexConfirm(String pkId, StringBuilder errMsg) {
        Map<String, String> info = this.getLockInfo(pkId, this.getBillFormId(), "modify");
        String userId = info.get("userid");
        String lockSessionId = info.get("GLOBALSESSION");
        // Relabels the No and Yes buttons, keyed by each MessageBoxResult value.
        Map<Integer, String> btnNameMaps = new HashMap(2);
        if (StringUtils.equals(userId, String.valueOf(UserServiceHelper.getCurrentUserId()))
                && RequestContext.get().getGlobalSessionId().equals(lockSessionId)) {
            this.showMigrateUserGuideEditForm(pkId, OperationStatus.EDIT);
            return;
        } else if (StringUtils.equals(userId, String.valueOf(UserServiceHelper.getCurrentUserId())) &&
                !RequestContext.get().getGlobalSessionId().equals(lockSessionId) &&
                "web".equals(RequestContext.get().getClient())) {
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("稍后再试", "MigrateProjectListPlugin_2", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("强制踢出", "MigrateProjectListPlugin_3", "imsc-dmw-platform", new Object[0]));
        } else {
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "MigrateProjectListPlugin_4", "imsc-dmw-platform", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据", "MigrateProjectListPlugin_5", "imsc-dmw-platform", new Object[0]));
        }

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("lockedConfirm", this);
        Map<String, String> callbackValue = new HashMap(4);
        callbackValue.put("operateKey", "modify");
        callbackValue.put("entityId", this.getBillFormId());
        callbackValue.put("pkvalue", pkId);
        // The errMsg from MutexHelper.require is the message, and the serialized map travels with
        // the dialog as its custom value.
        this.getView().showConfirm(errMsg.toString(), (String) null, MessageBoxOptions.YesNo, (String) null, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(callbackValue));
    }

    /**
     * Opens a DataMutex, derives the mutex group from the entity and operation, and reads the lock
     * entry for the object id. The finally block always closes the mutex; if reading already
     * failed, a close failure is added as suppressed to that failure. An IOException is logged and
     * rethrown as a DmwBizException.
     */
    private Map<String, String> getLockInfo(String objectId, String entityKey, String operationKey) {
        Map<String, String> lockInfo = null;

        try {
            DataMutex dataMutex = DataMutex.create();
            Throwable primaryException = null;

            try {
                String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
                lockInfo = dataMutex.getLockInfo(String.valueOf(objectId), groupId, entityKey);
            } catch (Throwable ex) {
                primaryException = ex;
                throw ex;
            } finally {
                if (dataMutex != null) {
                    if (primaryException != null) {
                        try {
                            dataMutex.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        dataMutex.close();
                    }
                }

            }

            return lockInfo;
        } catch (IOException ioException) {
            log.error(ioException);
            throw new DmwBizException(ResManager.loadKDString("获取互斥锁信息失败", "MigrateProjectListPlugin_6", "imsc-dmw-platform", new Object[0]), ioException);
        }
    }

    /**
     * The bill form id behind this list view, used as the lock entity.
     */
    private String getBillFormId() {
        return this.getListView().getBillFormId();
    }

    /**
     * Maps the list's bill form: dmw_migrateproject_eas, _nc and _ecc go to
     * dmw_migrateuserguide_eas, _nc and _ecc. Any other id keeps dmw_migrateuserguide.
     */
    private String getUserGuideFormId() {
        String formId = this.getListView().getBillFormId();
        String userGuideFormId = "dmw_migrateuserguide";
        switch (formId) {
            case "dmw_migrateproject_eas":
                userGuideFormId = "dmw_migrateuserguide_eas";
                break;
            case "dmw_migrateproject_nc":
                userGuideFormId = "dmw_migrateuserguide_nc";
                break;
            case "dmw_migrateproject_ecc":
                userGuideFormId = "dmw_migrateuserguide_ecc";
        }

        return userGuideFormId;
    }
}
