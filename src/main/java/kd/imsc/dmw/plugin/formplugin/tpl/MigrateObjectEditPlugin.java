/*
 * Drives the edit form of a migration object record. It keeps a per-group sortnum and opens picker
 * pages for integration schemes, source metadata objects, a solution package and manual-page
 * parameters, writing their results back into the model. Each clickable *_l display field opens a
 * modal page whose close callback id routes the result through closedCallBack to a handler that
 * stores name and id fields. The matching *_l field is then refreshed from the stored name.
 * afterBindData does the same copy for loaded records, and toggling issupportinit, issupportall or
 * an integration type resets the dependent scheme fields.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class MigrateObjectEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    /**
     * Action ids handed to CloseCallBack when a scheme picker opens. closedCallBack switches on
     * them to find which set of type, name and id fields the returned selection belongs to.
     */
    private static final String INIT_SCHEME_CALLBACK = "initSchemeCallBack";
    private static final String INIT_SCHEME_CALLBACK_BOTP = "initSchemeCallBackBotp";
    private static final String INIT_SCHEME_CALLBACK_DAP = "initSchemeCallBackDap";
    private static final String INIT_SCHEME_CALLBACK_RECORD = "initSchemeCallBackRecord";

    /**
     * Same role for the full-integration (all*) scheme pickers.
     */
    private static final String ALL_SCHEME_CALLBACK = "allSchemeCallBack";
    private static final String ALL_SCHEME_CALLBACK_BOTP = "allSchemeCallBackBotp";
    private static final String ALL_SCHEME_CALLBACK_DAP = "allSchemeCallBackDap";
    private static final String ALL_SCHEME_CALLBACK_RECORD = "allSchemeCallBackRecord";

    /**
     * These values equal the literals used in easObjClick and solutionPackageClick, so both places
     * must change together or the callback is never matched.
     */
    private static final String EAS_OBJ_CALLBACK = "easObjCallBack";
    private static final String DMW_CLOUD_SOL_CALLBACK = "dmwCloudSolCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key listed here raises click for its control; a key missing from this list makes
        // its case in click unreachable.
        this.addClickListeners(
                new String[]{"initschemename_l", "allschemename_l", "easobjectname_l", "initintegrattype", "allintegrattype", "solutionpackage_l",
                "initschemebotp_l", "initschemedap_l", "initschemerecord_l", "allschemebotp_l", "allschemedap_l", "allschemerecord_l", "manualpageparam"});
        // Makes beforeF7Select fire for these two fields, where their list filters are applied.
        FormUtil.addF7Listener(this, "easobjectrelys", "manualpage");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initSortNum();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.initSortNum();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //回显实体
        getModel().setValue("initschemename_l", getModel().getValue("initschemename"));
        getModel().setValue("allschemename_l", getModel().getValue("allschemename"));
        getModel().setValue("easobjectname_l", getModel().getValue("easobjectname"));
        getModel().setValue("solutionpackage_l", getModel().getValue("solutionpackage"));
        getModel().setValue("initschemebotp_l", getModel().getValue("initschemebotp"));
        getModel().setValue("initschemedap_l", getModel().getValue("initschemedap"));
        getModel().setValue("initschemerecord_l", getModel().getValue("initschemerecord"));

        getModel().setValue("allschemebotp_l", getModel().getValue("allschemebotp"));
        getModel().setValue("allschemedap_l", getModel().getValue("allschemedap"));
        getModel().setValue("allschemerecord_l", getModel().getValue("allschemerecord"));
        // The copies above would otherwise mark a freshly loaded record as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "group":
                this.initSortNum();
                break;
            case "issupportinit":
                this.supportInitChanged();
                break;
            case "issupportall":
                this.supportAllChanged();
                break;
            case "initintegrattype":
            case "allintegrattype":
                // Changing an integration type invalidates the scheme chosen under the old type.
                this.typeChanged(propertyName);
                break;
            case "manualpage":
                // Parameters belong to one specific manual page, so choosing another page discards
                // them.
                this.getModel().setValue("manualpageparam", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
        case "manualpage" :
            // The manual page picker excludes entries whose modeltype is NoCodeModel.
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "!=", "NoCodeModel"));
            break;
        case "easobjectrelys":
            this.objectRelyF7Deal(showParameter);
            break;
        default:
            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String closeActionId = event.getActionId();
        switch (closeActionId) {
        case INIT_SCHEME_CALLBACK:
            // Each scheme case stores the chosen scheme's name and id through the handler, then
            // refreshes the display field the user clicked.
            this.initSchemeCallBack(event, "initintegrattype", "initschemename", "initschemeid");
            this.getModel().setValue("initschemename_l", getModel().getValue("initschemename"));
            break;
            case INIT_SCHEME_CALLBACK_BOTP:
                this.initSchemeCallBack(event, "inittypebotp", "initschemebotp", "initschemebotpid");
                this.getModel().setValue("initschemebotp_l", getModel().getValue("initschemebotp"));
                break;
            case INIT_SCHEME_CALLBACK_DAP:
                this.initSchemeCallBack(event, "inittypedap", "initschemedap", "initschemedapid");
                this.getModel().setValue("initschemedap_l", getModel().getValue("initschemedap"));
                break;
            case INIT_SCHEME_CALLBACK_RECORD:
                this.initSchemeCallBack(event, "inittyperecord", "initschemerecord", "initschemerecordid");
                this.getModel().setValue("initschemerecord_l", getModel().getValue("initschemerecord"));
                break;
        case ALL_SCHEME_CALLBACK:
            this.allSchemeCallBack(event, "allintegrattype", "allschemename", "allschemeid");
            this.getModel().setValue("allschemename_l", getModel().getValue("allschemename"));
            break;
            case ALL_SCHEME_CALLBACK_BOTP:
                this.allSchemeCallBack(event, "alltypebotp", "allschemebotp", "allschemebotpid");
                this.getModel().setValue("allschemebotp_l", getModel().getValue("allschemebotp"));
                break;
            case ALL_SCHEME_CALLBACK_DAP:
                this.allSchemeCallBack(event, "alltypedap", "allschemedap", "allschemedapid");
                this.getModel().setValue("allschemedap_l", getModel().getValue("allschemedap"));
                break;
            case ALL_SCHEME_CALLBACK_RECORD:
                this.allSchemeCallBack(event, "alltyperecord", "allschemerecord", "allschemerecordid");
                this.getModel().setValue("allschemerecord_l", getModel().getValue("allschemerecord"));
                break;
        case EAS_OBJ_CALLBACK:
            this.easObjCallBack(event);
            this.getModel().setValue("easobjectname_l", getModel().getValue("easobjectname"));
            break;
        case DMW_CLOUD_SOL_CALLBACK:
            this.cloudSolCallBack(event);
            this.getModel().setValue("solutionpackage_l", getModel().getValue("solutionpackage"));
            break;
        case "manualpageparam":
            Object returnData = event.getReturnData();
            // A null return leaves the existing parameters untouched.
            if (returnData != null) {
                this.getModel().setValue("manualpageparam", returnData);
            }

            break;
        default:
            break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "initschemename_l" :
                // Each scheme click passes three things: the type field that names the picker
                // entity, the callback id closedCallBack will receive, and the id field whose
                // current value is handed to the picker.
                this.initSchemeClick("initintegrattype", INIT_SCHEME_CALLBACK, "initschemeid");
                break;
            case "initschemebotp_l" :
                this.initSchemeClick("inittypebotp", INIT_SCHEME_CALLBACK_BOTP, "initschemebotpid");
                break;
            case "initschemedap_l" :
                this.initSchemeClick("inittypedap", INIT_SCHEME_CALLBACK_DAP, "initschemedapid");
                break;
            case "initschemerecord_l" :
                this.initSchemeClick("inittyperecord", INIT_SCHEME_CALLBACK_RECORD, "initschemerecordid");
                break;
            case "allschemename_l" :
                this.allSchemeClick("allintegrattype", ALL_SCHEME_CALLBACK, "allschemeid");
                break;
            case "allschemebotp_l" :
                this.allSchemeClick("alltypebotp", ALL_SCHEME_CALLBACK_BOTP, "allschemebotpid");
                break;
            case "allschemedap_l" :
                this.allSchemeClick("alltypedap", ALL_SCHEME_CALLBACK_DAP, "allschemedapid");
                break;
            case "allschemerecord_l" :
                this.allSchemeClick("alltyperecord", ALL_SCHEME_CALLBACK_RECORD, "allschemerecordid");
                break;
            case "easobjectname_l":
                this.easObjClick();
                break;
            case "solutionpackage_l":
                this.solutionPackageClick();
                break;
        case "manualpageparam":
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("dmw_manualpageparam");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Without a manual page there is nothing to parameterize, so a tip is shown and no
            // form opens.
            DynamicObject initItem = (DynamicObject)this.getModel().getValue("manualpage");
            if (initItem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入手工执行页面。", "MigrateObjectEditPlugin_0", "imsc-dmw-platform", new Object[0]));
                return;
            }

            // The child form receives the page's modeltype and number plus the current parameter
            // value. Its result comes back under the action id manualpageparam.
            formShowParameter.setCustomParam("modeltype", initItem.getString("modeltype"));
            formShowParameter.setCustomParam("formnumber", initItem.getString("number"));
            formShowParameter.setCustomParam("manualpageparam", this.getModel().getValue("manualpageparam"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "manualpageparam"));
            this.getView().showForm(formShowParameter);
            default:
                break;
            }
    }

    /**
     * Sets sortnum to the group's highest stored sortnum plus one. It falls back to 1 when no
     * group is set, when the form id is not one of the three dmw_migrateobject_* ids, or when the
     * group has no stored rows. Only the top row by sortnum desc is fetched; e.g. a group holding
     * sortnums 3 and 7 gives 8.
     */
    private void initSortNum() {
        DynamicObject group = (DynamicObject)this.getModel().getValue("group");
        int sortNum = 1;
        if (group != null) {
            String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
            DynamicObjectCollection ncQueryColl;
            QFilter type;
            switch (billFormId) {
                case "dmw_migrateobject_eas":
                case "dmw_migrateobject_nc":
                case "dmw_migrateobject_ecc":
                    type = new QFilter("group", "=", group.getPkValue());
                    ncQueryColl = QueryServiceHelper.query(billFormId, "sortnum", type.toArray(), "sortnum desc", 1);
                    if (!CommonUtils.isNull(ncQueryColl)) {
                        sortNum = ncQueryColl.get(0).getInt("sortnum") + 1;
                    }
                default:
                    break;
            }
        }

        this.getModel().setValue("sortnum", sortNum);
    }

    private void objectRelyF7Deal(ListShowParameter showParameter) {
        // Both flags are unboxed directly from the model, so they must hold non-null Booleans
        // here.
        boolean isInit = (Boolean)this.getModel().getValue("issupportinit");
        boolean isAll = (Boolean)this.getModel().getValue("issupportall");
        // Offered dependencies must be enabled, audited, and support each mode this record
        // supports; e.g. with only issupportinit ticked, the list shows enabled, audited objects
        // whose issupportinit is true.
        QFilter qFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        if (isInit) {
            qFilter.and("issupportinit", "=", true);
        }
        if (isAll) {
            qFilter.and("issupportall", "=", true);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void solutionPackageClick() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dmw_cloud_solution");
        // The stored package id goes to the dialog as the schemeid custom parameter. On close the
        // dialog returns a map that cloudSolCallBack reads.
        p.setCustomParam("schemeid", this.getModel().getValue("solutionpackageid"));
        p.setCloseCallBack(new CloseCallBack(this, "dmwCloudSolCallBack"));
        p.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(p);
    }
    
    private void easObjClick() {
    	// easobjectid holds the semicolon-joined ids written by easObjCallBack. They are split
    	// back into a list for the tree picker on isc_metadata_schema.
    	String objIds = (String) this.getModel().getValue("easobjectid");
    	Object[] split = objIds.split(";");
    	List<Object> ids = Arrays.asList(split);
    	String formId = "isc_metadata_schema";
    	String viewId = "bos_templatetreelistf7";
    	String callbackId = "easObjCallBack";
    	FormUtil.openF7Page(this, formId, viewId , callbackId, ids, true);
    }

    private void allSchemeClick(String allTypeName, String closeBack, String allSchemeId) {
        String allType = (String)this.getModel().getValue(allTypeName);
        if (StringUtil.isNull(allType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的全量集成类型。", "MigrateObjectEditPlugin_1", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // The picker entity is the form id stored in the type field. isc_metadata_schema opens in
        // bos_templatetreelistf7, and every other entity, e.g. isc_data_copy_trigger, opens in
        // bos_listf7.
        String formId = "isc_metadata_schema".equals(allType) ? "bos_templatetreelistf7" : "bos_listf7";
        // The scheme id currently stored is passed as a one-element list, so a null id still
        // yields a list containing null.
        FormUtil.openF7Page(this, allType, formId, closeBack, Collections.singletonList(this.getModel().getValue(allSchemeId)), false);
    }

    /**
     * Same flow as allSchemeClick, but reading the initialization type field and warning with the
     * initialization-type tip.
     */
    private void initSchemeClick(String intTypeName, String closeBack, String intSchemeId) {
        String initType = (String)this.getModel().getValue(intTypeName);
        if (StringUtil.isNull(initType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的初始化集成类型。", "MigrateObjectEditPlugin_2", "imsc-dmw-platform", new Object[0]));
            return;
        }

        String formId = "isc_metadata_schema".equals(initType) ? "bos_templatetreelistf7" : "bos_listf7";
        FormUtil.openF7Page(this, initType, formId, closeBack, Collections.singletonList(this.getModel().getValue(intSchemeId)), false);
    }

    private void typeChanged(String key) {
        // Any key other than initintegrattype is treated as allintegrattype, the only other value
        // propertyChanged passes here; the botp, dap and record scheme fields are left as they
        // are.
        if ("initintegrattype".equals(key)) {
            this.getModel().setValue("initschemename", null);
            this.getModel().setValue("initschemeid", null);
        } else {
            this.getModel().setValue("allschemename", null);
            this.getModel().setValue("allschemeid", null);
        }

    }

    private void cloudSolCallBack(ClosedCallBackEvent event) {
        // The dialog is read as a map with name, number and schemeid keys; a null return leaves
        // the package fields unchanged.
        Map<String, Object> row = (Map)event.getReturnData();
        if (row != null) {
            this.getModel().setValue("solutionpackage", row.get("name"));
            this.getModel().setValue("solutionpackagenum", row.get("number"));
            this.getModel().setValue("solutionpackageid", row.get("schemeid"));
        }
    }
    
    private void easObjCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection)event.getReturnData();
        // Names and ids are each followed by ';' in selection order before
        // StringUtil.strDeleteLast is applied; e.g. rows (A, 11) and (B, 12) build "A;B;" and
        // "11;12;" at that step. An empty or null selection keeps the previous values.
        if (!CollectionUtils.isEmpty(rows)) {
            StringBuilder names = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                Object id = row.getPrimaryKeyValue();
                names.append(name).append(';');
                ids.append(id).append(';');
            }
            String nameResults = StringUtil.strDeleteLast(names.toString());
            String idResults = StringUtil.strDeleteLast(ids.toString());
            this.getModel().setValue("easobjectname", nameResults);
            this.getModel().setValue("easobjectid", idResults);
        }
    }

    private void allSchemeCallBack(ClosedCallBackEvent event, String allType, String schemeName, String schemeId) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection)event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            // Only the first selected row is used. Its name is reloaded from the entity named by
            // the type field rather than taken from the row, so the stored name matches the scheme
            // record.
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String entity = (String)this.getModel().getValue(allType);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity, "name");
            this.getModel().setValue(schemeName, scheme.getString("name"));
            this.getModel().setValue(schemeId, primaryKeyValue);
        }

    }

    /**
     * Same handling as allSchemeCallBack, applied to the initialization type, name and id fields
     * passed in.
     */
    private void initSchemeCallBack(ClosedCallBackEvent event, String initType, String schemeName, String schemeId) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection)event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String entity = (String)this.getModel().getValue(initType);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity, "name");
            this.getModel().setValue(schemeName, scheme.getString("name"));
            this.getModel().setValue(schemeId, primaryKeyValue);
        }

    }

    /**
     * Turning issupportall on sets allintegrattype to isc_data_copy_trigger unless executetype is
     * "2"; turning it off, or executetype "2", sets it to null. Only when the flag is on are
     * fisallmust reset to false and the previous scheme name and id cleared.
     */
    private void supportAllChanged() {
        String allintegratType = "isc_data_copy_trigger";

        boolean issupportAll = (Boolean)this.getModel().getValue("issupportall");
        if (!issupportAll || "2".equals(this.getModel().getValue("executetype"))) {
            allintegratType = null;
        }

        this.getModel().setValue("allintegrattype", allintegratType);
        if (issupportAll) {
            this.getModel().setValue("fisallmust", false);
            this.getModel().setValue("allschemename", null);
            this.getModel().setValue("allschemeid", null);

        }
    }

    /**
     * Same rule for initialization: isc_data_copy_trigger when issupportinit is on and executetype
     * is not "2", otherwise null. When the flag is on, isinitmust is reset to false and the init
     * scheme name and id are cleared.
     */
    private void supportInitChanged() {
        String initintegratType = "isc_data_copy_trigger";

        boolean issupportInit = (Boolean)this.getModel().getValue("issupportinit");
        if (!issupportInit || "2".equals(this.getModel().getValue("executetype"))) {
            initintegratType = null;
        }

        this.getModel().setValue("initintegrattype", initintegratType);
        if ((Boolean)this.getModel().getValue("issupportinit")) {
            this.getModel().setValue("isinitmust", false);
            this.getModel().setValue("initschemename", null);
            this.getModel().setValue("initschemeid", null);
        }

    }

}
