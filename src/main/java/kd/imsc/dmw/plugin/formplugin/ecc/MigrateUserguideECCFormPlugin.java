/*
 * Guides the user through setting up the shared integration database link that ECC migration
 * projects use, and manages the save, modify and test buttons. The link record is found by one of
 * two fixed numbers, chosen from the connection type. Its fields are copied into the form, and on
 * save the form is written back to it. Two types, SAP-RFC and SAP-RFC-Proxy, each map to their own
 * form fields and their own dum_link id, so loadDatabaseLink, loadDataByIscDatabaseLink and
 * createIscDatabaseLinkByGuide must keep those mappings in step. The page cache key "modifylink"
 * records whether the last action was a save or a modify.
 */
package kd.imsc.dmw.plugin.formplugin.ecc;

import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * ECC数据迁移用户引导表单插件
 */
public class MigrateUserguideECCFormPlugin extends ImbdDymicTplEditPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("savelink", "modifylink", "dblinktest", "configguide");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        boolean isDataNull;
        // 加载连接配置
        DynamicObject linkDynObj = loadDatabaseLink();
        // isDataNull is true when no standard link record exists yet. Then only save is enabled
        // and the link fields stay editable so the user can create it.
        isDataNull = CommonUtils.isNull(linkDynObj);
        this.getView().setEnable(!isDataNull, "modifylink", "dblinktest");
        this.getView().setEnable(isDataNull, "savelink");

        // 加载模型里的数据连接
        DynamicObject linkDataDynObj = (DynamicObject) this.getModel().getValue("dblink");
        // A dblink whose number is neither standard number is a link chosen elsewhere. For it, all
        // three buttons are disabled, the fields are locked, and that link's data is shown instead
        // of the standard one.
        if (linkDataDynObj != null &&
                !"IMSC_ECC_MIGRATE".equals(DynamicObjectUtils.getString(linkDataDynObj, "number")) &&
                !"IMSC_ECC_AGENT_MIGRATE".equals(DynamicObjectUtils.getString(linkDataDynObj, "number"))) {
            this.getView().setEnable(false, "savelink", "modifylink", "dblinktest");
            isDataNull = false;
            linkDynObj = linkDataDynObj;
        }

        // 加载连接
        if (linkDynObj != null) {
            loadDataByIscDatabaseLink(linkDynObj);
        }

        // 设置字段是否可编辑
        setLinkFieldEnable(isDataNull);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "savelink":
                Object databaseType = this.getModel().getValue("databasetype");
                Object linkNumber = this.getModel().getValue("linknumber");
                Object linkName = this.getModel().getValue("linkname");
                // The common fields are always required, and the proxy fields are required only
                // for SAP-RFC-Proxy. The SAP-RFC fields are not checked, so SAP-RFC with an empty
                // server_ip passes this check.
                if (StringUtil.isEmpty(databaseType) || StringUtil.isEmpty(linkNumber) ||
                        StringUtil.isEmpty(linkName) ||
                        ("SAP-RFC-Proxy".equals(databaseType) && (
                                StringUtil.isEmpty(this.getModel().getValue("proxyserver_ip")) ||
                                        (int) this.getModel().getValue("proxyserver_port") <= 0 ||
                                        StringUtil.isEmpty(this.getModel().getValue("user")) ||
                                        StringUtil.isEmpty(this.getModel().getValue("newpwd")) ||
                                        StringUtil.isEmpty(this.getModel().getValue("sql_database")) ||
                                        StringUtil.isEmpty(this.getModel().getValue("http_protocal"))))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("连接方式、连接编码、连接名称、服务器IP或域名、服务器端口、登录用户、登录密码、SAP名称、HTTP协议不能为空。",
                            "MigrateUserguideECCFormPlugin_0", "imsc-dmw-platform"));
                    return;
                }

                // 保存连接
                DynamicObject dblinkDynObj = (DynamicObject) this.getModel().getValue("dblink");
                // Before an existing link is overwritten, each project with projectstatus "E" that
                // points at it is checked.
                if (dblinkDynObj != null) {
                    QFilter filter = new QFilter("dblink", "=", dblinkDynObj.getLong("id"));
                    filter.and(new QFilter("projectstatus", "=", "E"));
                    String selectors = String.join(",", "number", "executetype", "migratestatus");
                    DynamicObject[] projectDynObjs = BusinessDataServiceHelper.load("dmw_migrateproject_ecc", selectors, filter.toArray());
                    StringBuilder numberBuilder = new StringBuilder();
                    for (DynamicObject projectDynObj : projectDynObjs) {
                        // 统计执行类型为2且迁移状态为B的分录数量
                        long count = projectDynObj.getDynamicObjectCollection("treeentryentity").stream()
                                .filter(o -> "2".equals(o.getString("executetype")) && "B".equals(o.getString("migratestatus")))
                                .count();
                        // A project blocks the save when none of its tree entries has executetype
                        // "2" together with migratestatus "B". For example, entries (2,B) and
                        // (1,A) give a count of 1, so the project does not block, while a project
                        // with no entries gives 0 and does block.
                        if (count <= 0) {
                            // Blocking numbers are joined with a full-width comma, trailing one
                            // included, for example "P1，P2，", and placed into the %s of the
                            // message.
                            numberBuilder.append(projectDynObj.getString("number")).append("，");
                        }
                    }
                    if (numberBuilder.length() > 0) {
                        String msg = String.format(ResManager.loadKDString("存在同一连接配置的迁移中项目：%s请迁移完成后，再修改连接配置。",
                                "MigrateUserguideECCFormPlugin_1", "imsc-dmw-platform"), numberBuilder.toString());
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }
                // When the standard link record already exists it is updated in place; otherwise a
                // new one is built with a pre-generated id.
                DynamicObject linkDynObj = createIscDatabaseLinkByGuide();
                // On failure the error detail is shown and the method returns, so the buttons and
                // field locks keep their state from before the click.
                OperationResult optResult = SaveServiceHelper.saveOperate("isc_database_link", new DynamicObject[]{linkDynObj}, OperateOption.create());
                if (!optResult.isSuccess()) {
                    String msg = String.format(ResManager.loadKDString("保存集成云SAP连接配置失败，%s",
                            "MigrateUserguideECCFormPlugin_2", "imsc-dmw-platform"), CommonUtils.getErrDetail(optResult));
                    this.getView().showMessage(msg);
                    return;
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "MigrateUserguideECCFormPlugin_3", "imsc-dmw-platform"));
                setLinkFieldEnable(false);

                // 保存连接后，更新数据连接以及连接按钮的状态
                this.getModel().setValue("dblink", linkDynObj.getPkValue());
                this.getView().setEnable(false, "savelink");
                this.getView().setEnable(true, "modifylink", "dblinktest");
                // The page cache records that the last action was a save; modifyLink overwrites
                // the same key.
                this.getPageCache().put("modifylink", "savelink");
                break;
            case "modifylink":
                // 修改连接，有dblink则提示，不存在只能保存最新的。
                if (this.getModel().getValue("dblink") != null) {
                    String msg = ResManager.loadKDString("修改当前连接配置会影响其他ECC数据迁移项目关联的连接配置，请谨慎确认是否修改？",
                            "MigrateUserguideECCFormPlugin_4", "imsc-dmw-platform");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifylink"));
                    return;
                }

                modifyLink();
                break;
            case "configguide":
                // 打开集成云配置指引界面
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("dmw_ecc_config");
                // The config guide opens as a bottom-right page drawer rather than in a
                // placeholder.
                parameter.getOpenStyle().setPlaceholder(false);
                parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                parameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
                this.getView().showForm(parameter);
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
        // Only a Yes result for the "modifylink" callback unlocks the fields; any other result
        // leaves the form locked.
        if ("modifylink".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            modifyLink();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so one row's new value drives each case below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "proxyserver_ip":
                String serverIp = StringUtil.toString(newValue);
                if (!StringUtil.isEmpty(serverIp) && Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", serverIp)) {
                    // 服务器ip的情况，http协议
                    this.getModel().setValue("http_protocal", "http");
                }
                break;
            case "http_protocal":
                if ("http".equals(newValue)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。",
                                    "MigrateUserguideECCFormPlugin_5", "imsc-dmw-platform"));
                }
                break;
            case "databasetype":
                // Clearing dblink first means loadDatabaseLink picks the standard number from the
                // new type alone; switching to SAP-RFC-Proxy, for instance, looks up
                // IMSC_ECC_AGENT_MIGRATE. If no record matches, the form keeps its previous field
                // values.
                this.getModel().setValue("dblink", null);
                DynamicObject linkDynObj = loadDatabaseLink();
                if (linkDynObj != null) {
                    loadDataByIscDatabaseLink(linkDynObj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据数据库连接信息，显示到数据迁移引导界面
     *
     * @param linkDynObj 数据库连接信息
     */
    private void loadDataByIscDatabaseLink(DynamicObject linkDynObj) {
        // The generic attr1 to attr6 slots hold the SAP client, system number, language, pool
        // capacity, peak limit and router. This mapping must mirror createIscDatabaseLinkByGuide,
        // or saved values would reload into the wrong fields.
        this.getModel().setValue("dblink", linkDynObj.getPkValue());
        this.getModel().setValue("databasetype", linkDynObj.get("database_type"));
        this.getModel().setValue("linknumber", linkDynObj.getString("number"));
        this.getModel().setValue("linkname", linkDynObj.getString("name"));
        String dumLinkId = DynamicObjectUtils.getStrPkValue(linkDynObj, "dum_link");
        if ("0Z=EDQWTK34Y".equals(dumLinkId)) {
            this.getModel().setValue("server_ip", linkDynObj.get("server_ip"));
            this.getModel().setValue("sapclient", linkDynObj.get("attr1"));
            this.getModel().setValue("sapclientsysnr", linkDynObj.get("attr2"));
            this.getModel().setValue("sapclientlang", linkDynObj.get("attr3"));
            this.getModel().setValue("sapclientuser", linkDynObj.get("user"));
            this.getModel().setValue("sapnewpwd", linkDynObj.get("newpwd"));
            this.getModel().setValue("sappool_capacity", linkDynObj.get("attr4"));
            this.getModel().setValue("sappeak_limit", linkDynObj.get("attr5"));
            this.getModel().setValue("saprouter", linkDynObj.get("attr6"));
        } else if ("381V34W0TMWR".equals(dumLinkId)) {
            this.getModel().setValue("proxyserver_ip", linkDynObj.get("server_ip"));
            this.getModel().setValue("proxyserver_port", linkDynObj.get("server_port"));
            this.getModel().setValue("sql_database", linkDynObj.get("sql_database"));
            this.getModel().setValue("http_protocal", linkDynObj.get("http_protocal"));
            this.getModel().setValue("user", linkDynObj.get("user"));
            this.getModel().setValue("newpwd", linkDynObj.get("newpwd"));
        }
        // max_tps is copied for every link type, outside the dum_link branches.
        this.getModel().setValue("max_tps", linkDynObj.get("max_tps"));
    }

    /**
     * 根据用户引导在表单上配置的连接信息，创建好数据库连接
     *
     * @return 数据库连接信息
     */
    private DynamicObject createIscDatabaseLinkByGuide() {
        DynamicObject linkDynObj = loadDatabaseLink();
        if (linkDynObj == null) {
            linkDynObj = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            // The id is generated from the entity's table alias before saving, so the primary key
            // is already known when the click handler sets dblink after the save.
            long pkId = DB.genLongId(linkDynObj.getDynamicObjectType().getAlias());
            linkDynObj.set("id", pkId);
        }
        // The cast assumes databasetype holds a String value.
        String databaseType = (String) this.getModel().getValue("databasetype");
        linkDynObj.set("database_type", databaseType);
        linkDynObj.set("number", this.getModel().getValue("linknumber"));
        linkDynObj.set("name", this.getModel().getValue("linkname"));
        linkDynObj.set("isv", "kingdee.imsc");
        linkDynObj.set("enable", "1");
        linkDynObj.set("status", "C");
        linkDynObj.set("creator", RequestContext.get().getCurrUserId());
        linkDynObj.set("max_tps", this.getModel().getValue("max_tps"));

        // Only the fields of the selected type are written and the other type's fields are left
        // untouched. A type other than these two gets no dum_link.
        if ("SAP-RFC".equals(databaseType)) {
            linkDynObj.set("dum_link", "0Z=EDQWTK34Y");
            linkDynObj.set("server_ip", this.getModel().getValue("server_ip"));
            linkDynObj.set("attr1", this.getModel().getValue("sapclient"));
            linkDynObj.set("attr2", this.getModel().getValue("sapclientsysnr"));
            linkDynObj.set("attr3", this.getModel().getValue("sapclientlang"));
            linkDynObj.set("user", this.getModel().getValue("sapclientuser"));
            linkDynObj.set("newpwd", this.getModel().getValue("sapnewpwd"));
            linkDynObj.set("attr4", this.getModel().getValue("sappool_capacity"));
            linkDynObj.set("attr5", this.getModel().getValue("sappeak_limit"));
            linkDynObj.set("attr6", this.getModel().getValue("saprouter"));
        } else if ("SAP-RFC-Proxy".equals(databaseType)) {
            linkDynObj.set("dum_link", "381V34W0TMWR");
            linkDynObj.set("server_ip", this.getModel().getValue("proxyserver_ip"));
            linkDynObj.set("server_port", this.getModel().getValue("proxyserver_port"));
            linkDynObj.set("sql_database", this.getModel().getValue("sql_database"));
            linkDynObj.set("http_protocal", this.getModel().getValue("http_protocal"));
            linkDynObj.set("user", this.getModel().getValue("user"));
            linkDynObj.set("newpwd", this.getModel().getValue("newpwd"));
        }
        return linkDynObj;
    }

    /**
     * 设置界面数据连接相关字段可编辑
     *
     * @param isEnable 是否可编辑
     */
    private void setLinkFieldEnable(boolean isEnable) {
        // The list covers the fields of both connection types; the buttons are switched separately
        // by the callers.
        this.getView().setEnable(isEnable,
                "databasetype", "http_protocal", "max_tps", "newpwd", "proxyserver_ip", "proxyserver_port",
                "server_ip", "sapclient", "sapclientlang", "sapclientsysnr", "sapclientuser", "sapnewpwd",
                "sappeak_limit", "sappool_capacity", "saprouter", "sql_database", "user");
    }

    /**
     * 加载数据库连接配置
     */
    private DynamicObject loadDatabaseLink() {
        DynamicObject dbLinkDynObj = (DynamicObject) this.getModel().getValue("dblink");
        // The agent number is used when the current link's dum_link is the proxy id or the form
        // type is SAP-RFC-Proxy; otherwise IMSC_ECC_MIGRATE is used. Callers treat a null result
        // as no standard link existing yet.
        String dumLinkId = DynamicObjectUtils.getStrPkValue(dbLinkDynObj, "dum_link");
        String nubmer = "IMSC_ECC_MIGRATE";
        String databaseType = (String) this.getModel().getValue("databasetype");
        if ("381V34W0TMWR".equals(dumLinkId) || "SAP-RFC-Proxy".equals(databaseType)) {
            nubmer = "IMSC_ECC_AGENT_MIGRATE";
        }
        // The lookup filters on number alone, so the chosen fixed number decides which
        // isc_database_link record is loaded.
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", nubmer).toArray());
    }

    /**
     * 修改连接信息
     */
    private void modifyLink() {
        // Modifying unlocks the fields and save, and disables modify and test until the next
        // successful save reverses this.
        setLinkFieldEnable(true);
        this.getView().setEnable(true, "savelink");
        this.getView().setEnable(false, "modifylink", "dblinktest");
        this.getPageCache().put("modifylink", "modifylink");
    }
}
