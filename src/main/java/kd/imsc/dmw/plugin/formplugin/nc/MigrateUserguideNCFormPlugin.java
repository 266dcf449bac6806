/*
 * Drives a guide page that sets up a dedicated database connection for NC data migration. It finds
 * the connection record whose number matches the chosen database type, shows that record in the
 * form, lets the user edit it and saves it back as an "isc_database_link" record. beforeBindData
 * and propertyChanged both call loadDatabaseLink to find the record and loadDataByIscDatabaseLink
 * to copy it into the fields. setFieldVisibleByDatabaseType then shows only the fields for oracle,
 * sqlserver or DB2. The savelink and modifylink buttons switch the form between a read-only state
 * (save off, modify and test on) and an edit state (the reverse), and setLinkFieldEnable locks or
 * unlocks the connection fields to match.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import java.util.EventObject;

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
 * @description NC迁移数据导航表单插件-迁移配置代码引导
 */
public class MigrateUserguideNCFormPlugin extends ImbdDymicTplEditPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("savelink", "modifylink", "dblinktest", "configguide");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 加载集成云连接
        DynamicObject linkDynObj = this.loadDatabaseLink();

        // 设置连接配置相关字段是否可编辑
        boolean isDataNull = CommonUtils.isNull(linkDynObj);
        // When no dedicated link exists for the current number, only savelink is enabled so the
        // user can create one. When a link exists, modify and test are enabled and save stays off
        // until modifylink is pressed.
        getView().setEnable(!isDataNull, "modifylink", "dblinktest");
        getView().setEnable(isDataNull, "savelink");

        // 判断是否为非迁移专用编码的数据连接
        DynamicObject linkDataDynObj = (DynamicObject)getModel().getValue("dblink");
        String linkNumber = DynamicObjectUtils.getString(linkDataDynObj, "number");
        // A bound dblink whose number is none of the three dedicated numbers was chosen elsewhere.
        // All three buttons are disabled and that link's data is shown instead of the dedicated
        // one. For example, a dblink numbered "X" leaves every button off and fills the fields
        // from "X".
        if (linkDataDynObj != null && !"IMSC_NC_MIGRATE_ORACLE".equals(linkNumber) && !"IMSC_NC_MIGRATE_SQLSERVER".equals(linkNumber) && !"IMSC_NC_MIGRATE_DB2".equals(linkNumber)){
            getView().setEnable(false, "savelink", "modifylink", "dblinktest");;

            linkDynObj = linkDataDynObj;
            // Forcing false here makes setLinkFieldEnable below lock every connection field for
            // the foreign link.
            isDataNull = false;
        }

        // 更新集成云连接的相关配置
        if (linkDynObj != null){
            this.loadDataByIscDatabaseLink(linkDynObj);
        }
        // Fields are editable only when no link was found, which is the first-time setup case.
        this.setLinkFieldEnable(isDataNull);

        this.setFieldVisibleByDatabaseType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only savelink, modifylink and configguide have branches; any other key does nothing
        // after super.click.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "savelink":
            {
                // 判断集成云连接配置是否填写完整
                String databaseType = (String)getModel().getValue("databasetype");
                Object linkNumber = getModel().getValue("linknumber");
                Object linkName = getModel().getValue("linkname");
                // The checks below narrow one flag step by step, so a single failed field is
                // enough to block the save.
                boolean isLinkPassed = !StringUtil.isEmpty(databaseType) && !StringUtil.isEmpty(linkNumber) && !StringUtil.isEmpty(linkName);
                isLinkPassed = isLinkPassed && !StringUtil.isEmpty(getModel().getValue("server_ip"));
                // The port must be positive, so a value of 0 fails the check.
                isLinkPassed = isLinkPassed && (int)getModel().getValue("server_port") > 0;
                isLinkPassed = isLinkPassed && !StringUtil.isEmpty(getModel().getValue("user")) && !StringUtil.isEmpty(getModel().getValue("newpwd"));
                // Only Oracle requires oracle_service; every other type passes this step.
                isLinkPassed = isLinkPassed && ("oracle".equals(databaseType) && !StringUtil.isEmpty(getModel().getValue("oracle_service")) || !"oracle".equals(databaseType));
                // Every non-Oracle type requires sql_database. For example, databasetype "DB2"
                // with an empty sql_database makes the flag false and shows the second message.
                isLinkPassed = isLinkPassed && ("oracle".equals(databaseType) || !"oracle".equals(databaseType) && !StringUtil.isEmpty(getModel().getValue("sql_database")));
                if (!isLinkPassed){
                    if ("oracle".equals(databaseType)){
                        getView().showErrorNotification(ResManager.loadKDString("连接方式、连接编码、连接名称、服务器IP或域名、服务器端口、登录用户、登录密码、Oracle服务不能为空。","MigrateUserguideNCFormPlugin_0", "imsc-dmw-platform", new Object[0]));
                    }else {
                        getView().showErrorNotification(ResManager.loadKDString("连接方式、连接编码、连接名称、服务器IP或域名、服务器端口、登录用户、登录密码、数据库名不能为空。","MigrateUserguideNCFormPlugin_5", "imsc-dmw-platform", new Object[0]));
                    }

                    return;
                }

                // 判断是否存在使用当前连接配置的迁移中项目
                DynamicObject dblinkDynObj = (DynamicObject) getModel().getValue("dblink");
                // The in-use check runs only when a link is already bound, so creating a link for
                // the first time skips it.
                if (dblinkDynObj != null){
                    QFilter filter = new QFilter("dblink", "=", dblinkDynObj.getLong("id"));
                    filter.and(new QFilter("projectstatus", "=", "E"));
                    String selectors = String.join(",", "number", "executetype", "migratestatus");
                    DynamicObject[] projectDynObjs = BusinessDataServiceHelper.load("dmw_migrateproject_nc", selectors, filter.toArray());

                    StringBuilder numberBuilder = new StringBuilder();
                    for (DynamicObject projectDynObj : projectDynObjs){
                        // Counts tree entries with executetype "2" and migratestatus "B". A
                        // project with zero such entries is listed as blocking. For example, if P1
                        // has one such entry and P2 has none, only "P2，" is added.
                        long count = projectDynObj.getDynamicObjectCollection("treeentryentity").stream().filter(o -> "2".equals(o.getString("executetype")) && "B".equals(o.getString("migratestatus"))).count();
                        if (count <= 0){
                            // A full-width comma follows each number, including the last one,
                            // before the number list is put into the message.
                            numberBuilder.append(projectDynObj.getString("number")).append("，");
                        }
                    }
                    if (numberBuilder.length() > 0){
                        String msg = String.format(ResManager.loadKDString("存在同一连接配置的迁移中项目：%s请迁移完成后，再修改连接配置。", "MigrateUserguideNCFormPlugin_1", "imsc-dmw-platform", new Object[0]), numberBuilder.toString());
                        getView().showErrorNotification(msg);

                        return;
                    }
                }

                // 通过配置向导创建集成云连接
                DynamicObject linkDynObj = this.createIscDatabaseLinkByGuide();
                OperationResult optResult = SaveServiceHelper.saveOperate("isc_database_link", new DynamicObject[]{linkDynObj}, OperateOption.create());
                // On failure the method returns before the form state changes, so the fields stay
                // editable for correction.
                if (!optResult.isSuccess()){
                    String msg = String.format(ResManager.loadKDString("保存集成云连接配置失败，%s", "MigrateUserguideNCFormPlugin_2", "imsc-dmw-platform", new Object[0]), CommonUtils.getErrDetail(optResult));
                    getView().showMessage(msg);

                    return;
                }

                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MigrateUserguideNCFormPlugin_3", "imsc-dmw-platform", new Object[0]));

                this.setLinkFieldEnable(false);
                // Binding dblink to the saved primary key makes later calls to loadDatabaseLink
                // and the in-use check work on this record.
                getModel().setValue("dblink", linkDynObj.getPkValue());
                getView().setEnable(false, "savelink");
                getView().setEnable(true, "modifylink", "dblinktest");

                // Records in the page cache that the last action left the link saved; modifyLink
                // writes "modifylink" under the same key.
                getPageCache().put("modifylink", "savelink");

                break;
            }
            case "modifylink":
            {
                // Confirmation is asked only when a link is bound, because that record is shared
                // by other projects. Otherwise edit mode opens at once.
                if (getModel().getValue("dblink") != null){
                    // 已关联连接配置时，需确认后才允许修改
                    String msg = ResManager.loadKDString("修改当前连接配置会影响其他NC数据迁移项目关联的连接配置，请谨慎确认是否修改？", "MigrateUserguideNCFormPlugin_4", "imsc-dmw-platform", new Object[0]);
                    // The callback id "modifylink" is the one confirmCallBack matches before
                    // calling modifyLink.
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifylink"));
                }else {
                    this.modifyLink();
                }

                break;
            }
            case "configguide":
            {
                // 弹出配置向导子页面
                FormShowParameter parameter = new FormShowParameter();
                // Opens "dmw_nc_config" as a page drawer from the bottom right. No close callback
                // is set, so nothing from that page flows back into this form.
                parameter.setFormId("dmw_nc_config");
                parameter.getOpenStyle().setPlaceholder(false);
                parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                parameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
                getView().showForm(parameter);

                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if (name.equals("databasetype")){
            // 根据数据库类型设置连接编码和连接名称
            String databaseType = (String)getModel().getValue("databasetype");
            // A null type is mapped to "" and falls into the default branch. As a result, any
            // value other than sqlserver or DB2 gets the Oracle number and name.
            switch (databaseType == null ? "" : databaseType){
                case "sqlserver":
                    getView().getModel().setValue("linknumber", "IMSC_NC_MIGRATE_SQLSERVER");
                    getView().getModel().setValue("linkname", ResManager.loadKDString("实施服务云NC数据迁移专用-SQLServer","MigrateUserguideNCFormPlugin_6", "imsc-dmw-platform", new Object[0]));
                    break;
                case "DB2":
                    getView().getModel().setValue("linknumber", "IMSC_NC_MIGRATE_DB2");
                    getView().getModel().setValue("linkname", ResManager.loadKDString("实施服务云NC数据迁移专用-DB2","MigrateUserguideNCFormPlugin_7", "imsc-dmw-platform", new Object[0]));
                    break;
                default:
                    getView().getModel().setValue("linknumber", "IMSC_NC_MIGRATE_ORACLE");
                    getView().getModel().setValue("linkname", ResManager.loadKDString("实施服务云NC数据迁移专用-Oracle","MigrateUserguideNCFormPlugin_8", "imsc-dmw-platform", new Object[0]));
                    break;
            }

            // 清空数据迁移连接字段
            getView().getModel().setValue("dblink", null);

            // 加载该数据库类型对应的连接配置
            DynamicObject linkDynObj = this.loadDatabaseLink();
            if (linkDynObj != null){
                this.loadDataByIscDatabaseLink(linkDynObj);
            }else {
                // When no record exists, only the shared connection fields are cleared.
                // Type-specific fields such as oracle_service and sql_database keep their old
                // values.
                getModel().setValue("server_ip", null);
                getModel().setValue("server_port", null);
                getModel().setValue("user", null);
                getModel().setValue("newpwd", null);
                getModel().setValue("max_tps", null);
            }

            // 根据数据库类型设置相应自定义字段是否显示
            this.setFieldVisibleByDatabaseType();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // modifyLink runs only when the callback id matches and the result equals Yes.
        if ("modifylink".equals(callBackId) && MessageBoxResult.Yes.equals(result)){
            this.modifyLink();
        }
    }

    /**
     * @description 根据集成云连接配置信息更新当前界面显示内容
     * @param linkDynObj 集成云连接配置数据DynamicObject
     */
    private void loadDataByIscDatabaseLink(DynamicObject linkDynObj){
        getModel().setValue("linknumber", linkDynObj.getString("number"));
        getModel().setValue("linkname", linkDynObj.getString("name"));
        getModel().setValue("dblink", linkDynObj.getPkValue());
        getModel().setValue("databasetype", linkDynObj.get("database_type"));

        String dumLinkId = DynamicObjectUtils.getStrPkValue(linkDynObj,"dum_link");
        // The dum_link id decides which type-specific fields are copied. These are the same three
        // ids that createIscDatabaseLinkByGuide writes for oracle, sqlserver and DB2. attr1 to
        // attr3 hold different fields per type: attr1 is readtimeout for Oracle, sqlserverssl for
        // SQL Server and db2schema for DB2. Any other id copies only the shared fields below.
        if ("0COI9MP6A9=I".equals(dumLinkId)){
            getModel().setValue("oracle_service", linkDynObj.get("oracle_service"));
            getModel().setValue("readtimeout", linkDynObj.get("attr1"));
            getModel().setValue("linktimeout", linkDynObj.get("attr2"));
            getModel().setValue("modelname", linkDynObj.get("attr3"));
        }else if ("0COIGTUZ7LW1".equals(dumLinkId)){
            getModel().setValue("sql_database", linkDynObj.get("sql_database"));
            getModel().setValue("sqlserverssl", linkDynObj.get("attr1"));
            getModel().setValue("sqlserversocket", linkDynObj.get("attr2"));
        }else if ("2NXJFJD56QJB".equals(dumLinkId)){
            getModel().setValue("sql_database", linkDynObj.get("sql_database"));
            getModel().setValue("db2schema", linkDynObj.get("attr1"));
        }

        getModel().setValue("server_ip", linkDynObj.get("server_ip"));
        getModel().setValue("server_port", linkDynObj.get("server_port"));
        getModel().setValue("user", linkDynObj.get("user"));
        getModel().setValue("newpwd", linkDynObj.get("newpwd"));
        getModel().setValue("max_tps", linkDynObj.get("max_tps"));
    }

    /**
     * @description 根据连接配置界面录入信息自动创建迁移专用集成云连接
     * @return 通过配置向导创建的集成云连接配置数据DynamicObject
     */
    private DynamicObject createIscDatabaseLinkByGuide(){
        // A record found by number is updated in place; a new record is made only when none
        // exists.
        DynamicObject linkDynObj = this.loadDatabaseLink();
        if (linkDynObj == null){
            linkDynObj = BusinessDataServiceHelper.newDynamicObject("isc_database_link");

            // The id is set before saving so the caller can read getPkValue right after the save
            // to bind dblink.
            long pkId = DB.genLongId(linkDynObj.getDynamicObjectType().getAlias());
            linkDynObj.set("id", pkId);
        }

        // 数据库类型、连接编码、连接名称、ISV编码、服务器IP或域名、服务器端口、登录用户、登录密码、最大连接数
        String databaseType = (String) getModel().getValue("databasetype");
        linkDynObj.set("database_type", databaseType);

        linkDynObj.set("number", getModel().getValue("linknumber"));
        linkDynObj.set("name", getModel().getValue("linkname"));
        linkDynObj.set("isv", "kingdee.imsc");
        linkDynObj.set("server_ip", getModel().getValue("server_ip"));
        linkDynObj.set("server_port", getModel().getValue("server_port"));
        linkDynObj.set("user", getModel().getValue("user"));
        linkDynObj.set("newpwd", getModel().getValue("newpwd"));
        linkDynObj.set("max_tps", getModel().getValue("max_tps"));

        // 是否启用、数据状态、创建人
        linkDynObj.set("enable", "1");
        linkDynObj.set("status", "C");
        linkDynObj.set("creator", RequestContext.get().getCurrUserId());

        // A type other than the three leaves dum_link and the type-specific attributes as they
        // were on the loaded record.
        if ("oracle".equals(databaseType)){
            linkDynObj.set("dum_link", "0COI9MP6A9=I");
            linkDynObj.set("oracle_service", getModel().getValue("oracle_service"));
            linkDynObj.set("attr1", getModel().getValue("readtimeout"));
            linkDynObj.set("attr2", getModel().getValue("linktimeout"));
            linkDynObj.set("attr3", getModel().getValue("modelname"));
        }else if ("sqlserver".equals(databaseType)){
            linkDynObj.set("dum_link", "0COIGTUZ7LW1");
            linkDynObj.set("sql_database", getModel().getValue("sql_database"));
            linkDynObj.set("attr1", getModel().getValue("sqlserverssl"));
            linkDynObj.set("attr2", getModel().getValue("sqlserversocket"));
        }else if ("DB2".equals(databaseType)){
            linkDynObj.set("dum_link", "2NXJFJD56QJB");
            linkDynObj.set("sql_database", getModel().getValue("sql_database"));
            linkDynObj.set("attr1", getModel().getValue("db2schema"));
        }

        return  linkDynObj;
    }

    /**
     * @description 设置连接配置相关的字段是否可编辑
     * @param isEnable true 是 / false 否
     */
    private void setLinkFieldEnable(boolean isEnable){
        // The same flag applies to all listed fields, including those currently hidden by
        // setFieldVisibleByDatabaseType.
        getView().setEnable(isEnable, "databasetype", "server_ip", "server_port", "user", "newpwd", "oracle_service", "readtimeout", "max_tps", "linktimeout", "modelname", "sql_database", "db2schema", "sqlserverssl", "sqlserversocket");
    }

    /**
     * @description 根据当前连接或数据库类型确定迁移专用连接编码，并加载对应的集成云连接
     */
    private DynamicObject loadDatabaseLink(){
        DynamicObject dbLinkDynObj = (DynamicObject) getModel().getValue("dblink");
        String dumLinkId = DynamicObjectUtils.getStrPkValue(dbLinkDynObj, "dum_link");

        String nubmer = "IMSC_NC_MIGRATE_ORACLE";
        String databaseType = (String)getModel().getValue("databasetype");
        // The bound link's dum_link id is tested before databasetype in each condition, and
        // anything unmatched gives the Oracle number. For example, with no dblink and databasetype
        // "DB2" the number is IMSC_NC_MIGRATE_DB2, but a bound SQL Server link with databasetype
        // "DB2" still yields IMSC_NC_MIGRATE_SQLSERVER.
        if ("0COIGTUZ7LW1".equals(dumLinkId) || "sqlserver".equals(databaseType)){
            nubmer = "IMSC_NC_MIGRATE_SQLSERVER";
        }else if ("2NXJFJD56QJB".equals(dumLinkId) || "DB2".equals(databaseType)){
            nubmer = "IMSC_NC_MIGRATE_DB2";
        }

        // Callers treat a null result as meaning no dedicated link exists yet for that number.
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", nubmer).toArray());
    }

    /**
     * @description 将连接配置切换为可修改状态
     */
    private void modifyLink(){
        // Sets the exact reverse of the button and field state that a successful save sets.
        this.setLinkFieldEnable(true);
        getView().setEnable(true, "savelink");
        getView().setEnable(false, "modifylink", "dblinktest");

        getPageCache().put("modifylink", "modifylink");
    }

    /**
     * @description 根据数据库类型设置相应自定义字段是否隐藏或显示
     */
    private void setFieldVisibleByDatabaseType(){
        Object databaseType = getModel().getValue("databasetype");

        // sql_database is shown for every non-Oracle value, including null, while the Oracle
        // fields show only for "oracle". With a null type, every type-specific field except
        // sql_database is hidden.
        boolean isOracleVisible = "oracle".equals(databaseType);
        getView().setVisible(isOracleVisible, "oracle_service", "readtimeout", "linktimeout", "modelname");
        getView().setVisible(!isOracleVisible, "sql_database");

        boolean isSqlserverVisible = "sqlserver".equals(databaseType);
        getView().setVisible(isSqlserverVisible, "sqlserverssl", "sqlserversocket");

        boolean isDb2Visible = "DB2".equals(databaseType);
        getView().setVisible(isDb2Visible, "db2schema");
    }
}
