/*
 * Guides the user through setting up one EAS connection record in the isc_database_link entity.
 * Before binding, the form is filled either from the record numbered IMSC_EAS_MIGRATE or from a
 * different record already bound to the dblink field, and buttons and fields are locked to match.
 * Saving validates the input, refuses when in-progress migration projects use the bound link, and
 * writes the form values onto the loaded record or a new one. If the record is not both
 * deploy_state "Y" and state "S", saving then calls the integration service to deploy it. The
 * modify and save buttons switch the form between editing and saved states through field
 * enablement and a page-cache flag. The data-center button reads a list over HTTP from the EAS
 * server and shows it in a modal dialog, whose choice comes back through closedCallBack.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * EAS迁移-引导配置
 *
 */
public class MigrateUserguideEASFormPlugin extends ImbdDymicTplEditPlugin {

    /**
     * Action id that ties the data-center dialog opened in click to the result handled in
     * closedCallBack.
     */
    private final static String SELECT_DC = "select_dc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("savelink", "modifylink", "dblinktest", "data_center", "configguide");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 初始化页面时，动态加载已有连接配置
        DynamicObject linkDynObj = loadDatabaseLink();
        // A missing default record means nothing has been saved yet. In that case only save is
        // offered, and the connection fields stay editable.
        boolean isDataNull = CommonUtils.isNull(linkDynObj);

        // 存在连接配置时修改、测试按钮可用
        this.getView().setEnable(!isDataNull, "modifylink", "dblinktest");
        this.getView().setEnable(isDataNull, "savelink");

        // 已选择非默认连接配置时，按所选连接配置加载并禁用相关按钮
        DynamicObject linkDataDynObj = (DynamicObject) this.getModel().getValue("dblink");
        // A bound link with any other number is shown read-only: all three buttons are disabled
        // and isDataNull is forced false, so the fields below are locked too.
        if (linkDataDynObj != null && !"IMSC_EAS_MIGRATE".equals(DynamicObjectUtils.getString(linkDataDynObj, "number"))) {
            this.getView().setEnable(false, "savelink", "modifylink", "dblinktest");
            isDataNull = false;
            linkDynObj = linkDataDynObj;
        }
        // Stays null only when there is no default record and no other link is bound. The form
        // then keeps its empty values.
        if (linkDynObj != null) {
            loadDataByIscDatabaseLink(linkDynObj);
        }
        // 设置连接配置相关字段可编辑性
        setLinkFieldEnable(isDataNull);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "savelink":
                // 保存EAS连接配置，并判断是否部署EAS，未部署自动部署
                Object linkNumber = this.getModel().getValue("linknumber");
                Object linkName = this.getModel().getValue("linkname");
                if (StringUtil.isEmpty(linkNumber) || StringUtil.isEmpty(linkName)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("连接编码、连接名称不能为空。",
                        "MigrateUserguideEASFormPlugin_0", "imsc-dmw-platform"));
                    return;
                }
                // 校验EAS连接配置
                if (!checkEASConfig()) {
                    return;
                }
                // 校验是否可以保存
                DynamicObject dblinkDynObj = (DynamicObject) this.getModel().getValue("dblink");
                // The project check runs only when a link is already bound. A brand-new link
                // cannot have projects yet.
                if (dblinkDynObj != null && !this.verifySave(dblinkDynObj.getLong("id"))) {
                    return;
                }
                DynamicObject dataBaseLinkDynObj = dblinkDynObj != null
                    ? BusinessDataServiceHelper.loadSingle(dblinkDynObj.getPkValue(), "isc_database_link") : loadDatabaseLink();
                // Computed from the stored record before its fields are overwritten. For example,
                // deploy_state "Y" with state "F" still triggers deployment; only "Y" together
                // with "S" skips it.
                boolean isDeploy = !"Y".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "deploy_state")) || !"S".equals(DynamicObjectUtils.getString(dataBaseLinkDynObj, "state"));
                // Reuses the bound record, or else the one found by the fixed number, so its id and
                // deploy flags carry over. A new record is created only when none exists.
                DynamicObject linkDynObj = createIscDatabaseLinkByGuide(dataBaseLinkDynObj);
                OperationResult optResult = SaveServiceHelper.saveOperate("isc_database_link", new DynamicObject[] {linkDynObj},
                    OperateOption.create());
                // On failure the method returns before the button and field states change, so the
                // user can correct the values and save again.
                if (!optResult.isSuccess()) {
                    String msg = String.format(
                        ResManager.loadKDString("保存集成云EAS连接配置失败，%s", "MigrateUserguideEASFormPlugin_1", "imsc-dmw-platform"),
                        CommonUtils.getErrDetail(optResult));
                    this.getView().showMessage(msg);
                    return;
                }
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "MigrateUserguideEASFormPlugin_2", "imsc-dmw-platform"));
                if (isDeploy) {
                    Map<String, Object> request = new HashMap<>(4);
                    // The domain URL is passed with "localhost" replaced by this machine's network
                    // address.
                    request.put("ierpUrl", UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()));
                    request.put("number", linkDynObj.getString("number"));
                    // The admin password is sent only in this request.
                    // createIscDatabaseLinkByGuide does not copy it onto the saved record.
                    request.put("password", this.getModel().getValue("adminpassword"));
                    request.put("permissionMode", "PUBLIC");
                    Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "ISCDataCopyService", "deployConnection", new Object[] {request});
                    boolean success = (boolean) result.get("success");
                    // If deployment fails, the record stays saved with its earlier deploy_state,
                    // so the next save tries deployment again. On success a second write stores
                    // deploy_state "Y".
                    if (!success) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("EAS部署失败：%s", "MigrateUserguideEASFormPlugin_3", "imsc-dmw-platform"), result.get("message")));
                    } else {
                        linkDynObj.set("deploy_state", "Y");
                        SaveServiceHelper.update(linkDynObj);
                    }
                }
                // 设置连接配置相关字段不可编辑
                setLinkFieldEnable(false);
                // Binding the saved record means the next save reloads it by primary key and runs
                // verifySave against its projects.
                this.getModel().setValue("dblink", linkDynObj.getPkValue());
                // 保存按钮置灰，修改、测试按钮变为可用
                this.getView().setEnable(false, "savelink");
                this.getView().setEnable(true, "modifylink", "dblinktest");
                // 置为已保存状态
                getPageCache().put("modifylink", "savelink");
                break;
            case "modifylink":
                // 已关联连接配置时，弹出确认弹窗提醒对其他迁移项目的影响；否则直接修改。
                if (this.getModel().getValue("dblink") != null) {
                    String msg = ResManager.loadKDString("修改当前连接配置会影响其他EAS数据迁移项目关联的连接配置，请谨慎确认是否修改？",
                        "MigrateUserguideEASFormPlugin_4", "imsc-dmw-platform");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifylink"));
                } else {
                    // With no bound link, no project can be affected, so editing opens without
                    // asking.
                    modifyLink();
                }
                break;
            case "data_center":
                // 选择EAS数据中心（从EAS侧接口查询）
                HashMap<String, Object> paramMap = new HashMap<>(1);
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The values are read from the data entity. getDataCenterList throws when any of
                // the three is empty, so the dialog never opens with incomplete server details.
                String ip = dataEntity.getString("server_ip");
                String port = dataEntity.getString("server_port");
                String protocal = dataEntity.getString("http_protocal");
                paramMap.put("dc_list", getDataCenterList(protocal, ip, port));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("isc_datacenter_list");
                showParameter.setCustomParams(paramMap);
                showParameter.setCaption(
                    ResManager.loadKDString("数据中心列表", "MigrateUserguideEASFormPlugin_5", "imsc-dmw-platform"));
                showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_DC));
                showParameter.setShowClose(true);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            case "configguide":
                // 打开配置指南
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("dmw_eas_config");
                // Opens the guide as a drawer at the bottom right, without a placeholder.
                parameter.getOpenStyle().setPlaceholder(false);
                parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                parameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result reopens editing. Any other result leaves the form in its saved state.
        if ("modifylink".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            modifyLink();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Reacts only to the data-center dialog. Closing it without a Map result, for example by
        // cancelling, leaves data_center unchanged.
        if (action.equals(SELECT_DC) && data instanceof Map) {
            // 设置数据中心
            this.getModel().setValue("data_center", ((Map<?, ?>) data).get("datacenter"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "server_ip":
                // 服务器地址为IP时，默认修改协议为http
                String serverIp = StringUtil.toString(newValue);
                // The pattern accepts four digit groups joined by dots and does not check their
                // range, so a host name keeps its chosen protocol.
                if (!StringUtil.isEmpty(serverIp) && Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", serverIp)) {
                    this.getModel().setValue("http_protocal", "http");
                }
                break;
            case "http_protocal":
                if ("http".equals(newValue)) {
                    this.getView().showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。",
                        "MigrateUserguideEASFormPlugin_11", "imsc-dmw-platform"));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Copies the stored connection onto the form. dblink is set to the same record's key, so later
     * saves reuse it.
     */
    private void loadDataByIscDatabaseLink(DynamicObject linkDynObj) {
        this.getModel().setValue("linknumber", linkDynObj.getString("number"));
        this.getModel().setValue("linkname", linkDynObj.getString("name"));
        this.getModel().setValue("dblink", linkDynObj.getPkValue());
        this.getModel().setValue("server_ip", linkDynObj.get("server_ip"));
        this.getModel().setValue("server_port", linkDynObj.get("server_port"));
        this.getModel().setValue("http_protocal", linkDynObj.get("http_protocal"));
        this.getModel().setValue("data_center", linkDynObj.get("data_center"));
        this.getModel().setValue("user", linkDynObj.get("user"));
        // 密码用连接数据的newpwd存储
        this.getModel().setValue("newpwd", linkDynObj.get("newpwd"));
        this.getModel().setValue("eas_service", linkDynObj.get("eas_service"));
        this.getModel().setValue("ierp_proxy_user", linkDynObj.get("ierp_proxy_user"));
        this.getModel().setValue("max_tps", linkDynObj.get("max_tps"));
    }


    /**
     * A null argument gets a new record whose id comes from DB.genLongId for the entity's alias.
     * An existing record keeps its id and any fields not set here, such as deploy_state and state.
     * On every save the form values are copied over, and enable "1", status "C" and the current
     * user as creator are applied again.
     */
    private DynamicObject createIscDatabaseLinkByGuide(DynamicObject linkDynObj) {
        if (linkDynObj == null) {
            linkDynObj = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            long pkId = DB.genLongId(linkDynObj.getDynamicObjectType().getAlias());
            linkDynObj.set("id", pkId);
        }
        linkDynObj.set("number", this.getModel().getValue("linknumber"));
        linkDynObj.set("name", this.getModel().getValue("linkname"));
        linkDynObj.set("database_type", "eas");
        linkDynObj.set("dum_link", "0COJ=WU33VQA");
        linkDynObj.set("isv", "kingdee.imsc");
        linkDynObj.set("server_ip", this.getModel().getValue("server_ip"));
        linkDynObj.set("server_port", this.getModel().getValue("server_port"));
        linkDynObj.set("http_protocal", this.getModel().getValue("http_protocal"));
        linkDynObj.set("data_center", this.getModel().getValue("data_center"));
        linkDynObj.set("user", this.getModel().getValue("user"));
        linkDynObj.set("newpwd", this.getModel().getValue("newpwd"));
        linkDynObj.set("eas_service", this.getModel().getValue("eas_service"));
        linkDynObj.set("ierp_proxy_user", this.getModel().getValue("ierp_proxy_user"));
        linkDynObj.set("max_tps", this.getModel().getValue("max_tps"));
        linkDynObj.set("enable", "1");
        linkDynObj.set("status", "C");
        linkDynObj.set("creator", RequestContext.get().getCurrUserId());
        return linkDynObj;
    }

    private void setLinkFieldEnable(boolean isEnable) {
        // Includes adminpassword, so the password field is locked together with the connection
        // fields after a save.
        this.getView().setEnable(isEnable, "server_ip", "server_port", "user", "newpwd", "http_protocal", "data_center",
            "max_tps", "eas_service", "ierp_proxy_user", "adminpassword");
    }

    /**
     * 查询是否有关联的连接配置，有则返回连接配置
     */
    private DynamicObject loadDatabaseLink() {
        // The caller treats a null return as having no default connection.
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
    }

    /**
     * Reverses the saved state set at the end of the save branch in click. The fields and save
     * button become editable, and modify and test are disabled until the next successful save.
     */
    private void modifyLink() {
        // 保存按钮可用，修改、测试按钮置灰，设置连接配置相关字段可编辑
        setLinkFieldEnable(true);
        this.getView().setEnable(true, "savelink");
        this.getView().setEnable(false, "modifylink", "dblinktest");
        // 置为未保存状态
        getPageCache().put("modifylink", "modifylink");
    }

    /**
     * 从EAS侧平台查询数据中心列表
     */
    private List<String> getDataCenterList(String protocal, String ip, String port) {
        // All three parts are needed to build the URL. Without them the user gets a business error
        // instead of a request.
        if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
            throw new DmwBizException(ResManager.loadKDString("请先填写协议、IP、端口，才能选择数据中心。", "MigrateUserguideEASFormPlugin_6", "imsc-dmw-platform"));
        }
        String url = protocal + "://" + ip + ":" + port + "/isc/queryEasInfo/getDataCenterList";
        String s;
        try {
            s = NetUtil.httpRead(url, "UTF-8");
        } catch (Exception ex) {
            // Any read failure is rethrown as a business error carrying only the original message.
            throw new DmwBizException(ex.getMessage());
        }
        // The response body is parsed as a JSON array of strings, one per data center.
        List<String> result = JSON.parseObject(s, TypeReference.LIST_STRING, new Feature[0]);
        return result;
    }

    /**
     * EAS配置校验
     */
    private boolean checkEASConfig() {
        // Every check runs even after one fails, so the user sees all problems at once. The result
        // is true only when none failed.
        boolean flag = true;
        DynamicObject ierpProxyUserDynObj = (DynamicObject) this.getModel().getValue("ierp_proxy_user");
        if (StringUtil.isEmpty(this.getModel().getValue("server_ip")) || (Integer) this.getModel().getValue("server_port") == 0
                || StringUtil.isEmpty(this.getModel().getValue("data_center")) || StringUtil.isEmpty(this.getModel().getValue("user"))
                || ierpProxyUserDynObj == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("服务器IP或域名、服务器端口、数据中心、登录用户、当前账套回调代理用户为必填项。", "MigrateUserguideEASFormPlugin_7", "imsc-dmw-platform"));
            flag = false;
        }
        if (ierpProxyUserDynObj != null) {
            // A proxy user without a username is cleared from the field, so the user has to pick
            // again.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(ierpProxyUserDynObj.getPkValue(), "bos_user", "username");
            if (StringUtil.isEmpty(user.getString("username"))) {
                this.getModel().setValue("ierp_proxy_user", null);
                this.getView().showErrorNotification(ResManager.loadKDString("代理用户无用户名，请重新选择。", "MigrateUserguideEASFormPlugin_8", "imsc-dmw-platform"));
                flag = false;
            }
        }
        DynamicObject dbLinkDynObj = (DynamicObject) this.getModel().getValue("dblink");
        // Mirrors the deploy condition in click: the admin password is required unless the bound
        // link is already deployed ("Y") and in state "S".
        if (!("Y".equals(DynamicObjectUtils.getString(dbLinkDynObj, "deploy_state")) && "S".equals(DynamicObjectUtils.getString(dbLinkDynObj, "state")))) {
            if (StringUtil.isEmpty(this.getModel().getValue("adminpassword"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("EAS管理员密码为必填项。", "MigrateUserguideEASFormPlugin_9", "imsc-dmw-platform"));
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 检查是否有迁移中项目且未全部迁移完成
     *
     * @param bdLinkId 数据库配置id
     */
    private boolean verifySave(long bdLinkId) {
        // Looks only at projects with status E that use this link, loading their numbers and the
        // tree-entry fields the filter below reads.
        QFilter filter = new QFilter("dblink", "=", bdLinkId);
        filter.and(new QFilter("projectstatus", "=", "E"));
        String selectors = String.join(",", "number", "executetype", "migratestatus");
        DynamicObject[] projectDynObjs = BusinessDataServiceHelper.load("dmw_migrateproject_eas", selectors, filter.toArray());
        StringBuilder numberBuilder = new StringBuilder();
        for (DynamicObject projectDynObj : projectDynObjs) {
            DynamicObjectCollection entryentitys = projectDynObj.getDynamicObjectCollection("treeentryentity");
            // A project counts as finished enough when at least one tree entry has executetype "2"
            // and migratestatus "B". For example, entries (2,B) and (1,A) give a count of 1 and
            // pass, while a project with no such entry is listed.
            long count = entryentitys.stream().filter(o -> "2".equals(o.getString("executetype")) && "B".equals(o.getString("migratestatus"))).count();
            if (count <= 0) {
                numberBuilder.append(projectDynObj.getString("number"))
                    .append("，");
            }

        }
        // Every blocking project number is listed, each followed by a full-width comma, in one
        // error notification.
        if (numberBuilder.length() > 0) {
            String msg = String.format(ResManager.loadKDString("存在同一连接配置的迁移中项目：%s请迁移完成后，再修改连接配置。",
                "MigrateUserguideEASFormPlugin_10", "imsc-dmw-platform"), numberBuilder.toString());
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }
}
