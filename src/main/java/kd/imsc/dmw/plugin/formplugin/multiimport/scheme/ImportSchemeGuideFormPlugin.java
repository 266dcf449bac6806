/*
 * Runs a wizard that creates or edits an import scheme. Earlier steps collect the scheme name, the
 * target business objects and an uploaded Excel template. The mapping tab then embeds, for each
 * target, a label form and a field-mapping form inside a container. State shared between events
 * lives in the page cache: the parsed template JSON, the serialized attachment map, the list of
 * dynamically added control keys, the map from mapping-panel key to embedded page id, and flags
 * that record edits. Uploads and field changes re-run the required-input check to enable Next.
 * Selecting the mapping tab builds or refreshes the embedded forms. Finish reads every embedded
 * form's data, checks it, saves the scheme and returns true to the parent form.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.property.WizardPlugin;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.DynamicFlexPanelControlProxy;
import kd.imsc.dmw.helper.MulImportCheckerProxy;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.SchemeDataPackageTransHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * Listens to tab switches, attachment upload and removal, and F7 opening of the target-object
 * field, in addition to the wizard's own button and property events.
 */
public class ImportSchemeGuideFormPlugin extends WizardPlugin implements TabSelectListener, UploadListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ImportSchemeGuideFormPlugin.class);

    private static final String GUIDE = "guidecontent";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_PRE = "btnprev";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTN_FINISH = "btnfinish";
    private static final String TABPAGEAP1 = "tabpageap1";
    private static final String WIZARDAP = "wizardap";
    private static final String MAPPING_AREA = "flexmappingarea";
    private static final String FIELD_MAPPING_FORM_ID = "dmw_schemefieldmapping";
    private static final String FIELD_LABEL_FORM_ID = "dmw_importlabel";
    /**
     * Page cache keys: c_ks holds a JSON array of the dynamic panel keys in the mapping container,
     * and p_ks holds a JSON object from each mapping-panel key to the page id of the form opened
     * in it.
     */
    private static final String CONTROL_CACHE_KEY = "c_ks";
    private static final String PAGE_CACHE_KEY = "p_ks";
    /**
     * t_ks holds the parsed template as a JSON string, and u_ks holds the uploaded attachment map
     * serialized to Base64; finish reads both when saving.
     */
    private static final String TEMPLATE_CACHE_KEY = "t_ks";
    private static final String URL_CACHE_KEY = "u_ks";
    // 当前方案是否编辑过
    public static final String SCHEME_CHANGE = "s_edit";
    // 模板是否已变更
    private static final String TEM_CHANGE = "t_change";

    /**
     * Required by checkSchemeBaseInfoFinish; an empty name blocks Next.
     */
    private static final String SCHEME_NAME = "billname";
    private static final String SCHEME_ATTACHMENT = "scheme_attachment";
    /**
     * Multi-select basedata field whose rows carry the target object under "fbasedataid", with its
     * "target_formid", "importcode" and "name".
     */
    private static final String TARGETOBJS = "targetobjs";

    private static final String IPTM_SCHEME = "dmw_impscheme";

    /**
     * Callback id of the confirm shown when the data alerter reports problems on Finish;
     * confirmCallBack only acts on this id.
     */
    private static final String ALERT_CALLBACK = "d_a_c";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The tab listener drives building the mapping area, the upload listener drives template
        // parsing, and the F7 listener restricts which targets can be picked.
        super.registerListener(e);
        Tab tab = this.getControl(GUIDE);
        tab.addTabSelectListener(this);
        AttachmentPanel attachControl = this.getControl(SCHEME_ATTACHMENT);
        attachControl.addUploadListener(this);
        BasedataEdit org = this.getControl(TARGETOBJS);
        org.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_FINISH, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Start state for the first step: Next is shown and Finish hidden, Previous is hidden and
        // Cancel shown. Then the base fields are filled for a new or an existing scheme.
        super.afterCreateNewData(e);
        changeNextBtnVisible(true);
        changePreBtnVisible(false);
        int status = this.getView().getFormShowParameter().getStatusValue();
        OperationStatus operationStatus = OperationStatus.forValue(status);
        logger.info("afterCreateNewData status {}", operationStatus);
        initSchemeGuideBaseInfo();
    }

    /**
     * 页签切换监听
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        logger.info("tabSelected {}", tabSelectEvent.getTabKey());
        // Only the tab TABPAGEAP1 triggers work. It needs a cached template whose sheet map has at
        // least one sheet. Otherwise a tip is shown and the mapping area is left as it was.
        if (TABPAGEAP1.equals(tabSelectEvent.getTabKey())) {
            String templateInfo = readCache(TEMPLATE_CACHE_KEY);
            if (StringUtils.isEmpty(templateInfo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请确认完成模板上传!", "ImportSchemeGuideFormPlugin_9", "imsc-dmw-platform"));
                return;
            }
            // The cached value was written with infoModel.toString() and is read back here as JSON
            // through fastjson.
            ImportTemplateReadInfoModel infoModel = JSON.parseObject(templateInfo, ImportTemplateReadInfoModel.class);
            if (infoModel == null ||
                    infoModel.getSheetTemplateMap() == null ||
                    CollectionUtils.isEmpty(infoModel.getSheetTemplateMap().keySet())) {
                this.getView().showTipNotification(ResManager.loadKDString("请确认模板是否正确!", "ImportSchemeGuideFormPlugin_10", "imsc-dmw-platform"));
                return;
            }
            initImportSchemeDataArea(getTargetCollection(), infoModel);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 获取当前tab页
        Tab tab = (Tab) this.getControl(GUIDE);
        String currentTab = tab.getCurrentTab();
        logger.info("currentTab {}", currentTab);
        // Next only advances when the name, the targets and the template are all present. If the
        // check throws, the message is shown as a tip and the buttons stay unchanged.
        if (key.equals(BTN_NEXT)) {
            try {
                checkSchemeBaseInfoFinish();
                next();
                changeNextBtnVisible(false);
                changePreBtnVisible(true);
            } catch (DmwImptException e) {
                this.getView().showTipNotification(e.getMessage());
            }
        } else if (key.equals(BTN_PRE)) {
            previous();
            changeNextBtnVisible(true);
            changePreBtnVisible(false);
        } else if (key.equals(BTN_CANCEL)) {
            this.getView().close();
        } else if (BTN_FINISH.equals(key)) {
            List<ImportTargetSchemeInfoModel> infoModelList = getSchemeFieldMappingConfigWithOutDataCheck();
            BizOperationResult result = MulImportCheckerProxy.invokeDataAlerter(infoModelList);
            if (result.getSuccess() || StringUtils.isEmpty(result.getErrorDesc())) {
                try {
                    finish();
                } catch (DmwImptException e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else {
                // Two line breaks separate the alerter's error text from the confirmation question
                // in the dialog.
                StringBuilder msgBuilder = new StringBuilder(result.getErrorDesc());
                msgBuilder.append("\r\n").append("\r\n")
                        .append(ResManager.loadKDString("确认不进行字段映射继续保存方案?", "ImportSchemeGuideFormPlugin_18", "imsc-dmw-platform"));
                this.getView().showConfirm("", msgBuilder.toString(),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ALERT_CALLBACK, this));
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // 设置编辑标识 重新获取模板
        putCache(SCHEME_CHANGE, Boolean.toString(true));
        putCache(TEM_CHANGE, Boolean.toString(true));
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("上传模板异常或失败", "ImportSchemeGuideFormPlugin_11", "imsc-dmw-platform"));
            return;
        }
        // 上传模板完成之后开始解析
        Map<String, Object> urlMap = (LinkedHashMap) (urls[0]);
        String url = (String) urlMap.get("url");
        try {
            ImportTemplateReadInfoModel infoModel = MulImportCheckerProxy.parseTemplateInfoByUrlWithTempFileCache(url, 0);
            if (infoModel == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("解析模板失败", "ImportSchemeGuideFormPlugin_8", "imsc-dmw-platform"));
                return;
            }
            // Panels built from the previous template are removed before the new template is
            // cached, so the next visit to the mapping tab rebuilds every form against the new
            // sheets.
            clearImportSchemeDataArea();
            putCache(TEMPLATE_CACHE_KEY, infoModel.toString());
            putCache(URL_CACHE_KEY, SerializationUtils.serializeToBase64(urlMap));
        } catch (DmwImptException e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
        // 重点下一步校验
        try {
            checkSchemeBaseInfoFinish();
            setNextEnable(true);
        } catch (DmwImptException e) {
            setNextEnable(false);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Sets the same "visible" value that initSchemeAttachment applies to a stored attachment,
        // then refreshes the panel so the change is shown.
        UploadListener.super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        for (Object url : urls) {
            Map<String, Object> map = (LinkedHashMap) (url);
            // 设置为仅预览
            map.put("visible", "0101");
        }
        this.getView().updateView(SCHEME_ATTACHMENT);
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        clearCache(TEMPLATE_CACHE_KEY);
        putCache(SCHEME_CHANGE, Boolean.toString(true));
        putCache(TEM_CHANGE, Boolean.toString(true));
        setNextEnable(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (TARGETOBJS.equals(key)) {
            QFilter qFilter = PermissionHelper.buildImpTargetQFilter(getView());
            if (qFilter != null) {
                evt.getFormShowParameter().setCustomParam("l_f_s", qFilter.toString());
                evt.getCustomQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (TARGETOBJS.equals(name)) {
            @SuppressWarnings("unchecked")
            MulBasedataDynamicObjectCollection targetobjs = (MulBasedataDynamicObjectCollection) this.getModel().getValue(TARGETOBJS);
            // With two or more targets, the part of each "importcode" before the first dot must
            // match. For example, "fi.a" and "fi.b" both give "fi" and pass. "fi.a" and "scm.b"
            // differ, so a tip is shown and the field is set back to its value before the change.
            if (targetobjs != null && targetobjs.size() > 1) {
                String code = "";
                for (DynamicObject targetObj : targetobjs) {
                    String curCode = targetObj.getDynamicObject("fbasedataid").getString("importcode").split("\\.")[0];
                    if (StringUtils.isEmpty(code)) {
                        code = curCode;
                        continue;
                    }
                    if (!code.equals(curCode)) {
                        this.getView().showTipNotification(ResManager.loadKDString("不同分组的业务对象，建议分开建立导入方案", "ImportSchemeGuideFormPlugin_17", "imsc-dmw-platform"));
                        this.getModel().setValue(TARGETOBJS, e.getChangeSet()[0].getOldValue());
                        break;
                    }
                }
            }
        }
        // This runs for every property change, not only for the target field, so editing the name
        // or the targets turns Next on or off at once.
        try {
            checkSchemeBaseInfoFinish();
            setNextEnable(true);
        } catch (DmwImptException e1) {
            setNextEnable(false);
        }
        // 基本方案录入存在修改
        putCache(SCHEME_CHANGE, Boolean.toString(true));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Saving proceeds only when the result equals MessageBoxResult.Yes; any other result
        // leaves the wizard open.
        if (ALERT_CALLBACK.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            try {
                finish();
            } catch (DmwImptException ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * @return true 新增  false 编辑or查看
     */
    private boolean isAddNew() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    /**
     * Reads the custom parameter "s_g_id" and returns 0 when it is absent. A value that is not a
     * Long fails on the cast.
     */
    private long getSchemeId() {
        Object schemeId = getView().getFormShowParameter().getCustomParam("s_g_id");
        if (schemeId == null) {
            return 0L;
        }
        return (Long) schemeId;
    }

    /**
     * 获取方案编码
     */
    private String getSchemeNumber() {
        // Builds an empty scheme object only so the numbering helper can produce a number for the
        // dmw_impscheme entity.
        DynamicObject dynamicObject = DynamicObjectUtils.buildDynamicObject(IPTM_SCHEME);
        return DynamicObjectUtils.autoNumber(dynamicObject, IPTM_SCHEME, null);
    }

    /**
     * 初始化方案基础信息
     */
    private void initSchemeGuideBaseInfo() {
        // A new scheme only gets a number, and Next stays disabled until the name, targets and
        // template are supplied.
        if (isAddNew()) {
            this.getModel().setValue("billno", getSchemeNumber());
            setNextEnable(false);
            return;
        }
        ViewSchemeBaseInfoModel schemeBaseInfoModel = SchemeDataPackageTransHelper.schemeDetailToGuideBaseInfoParse(getSchemeId());
        // An existing id with no scheme detail is handled like a new scheme: a fresh number is
        // used and Next is disabled.
        if (schemeBaseInfoModel == null) {
            this.getModel().setValue("billno", getSchemeNumber());
            setNextEnable(false);
            return;
        }
        this.getModel().setValue("billno", schemeBaseInfoModel.getNumber());
        this.getModel().setValue(SCHEME_NAME, schemeBaseInfoModel.getName());
        this.getModel().setValue(TARGETOBJS, schemeBaseInfoModel.getTargetObjs());
        this.getModel().setValue("usestatus", schemeBaseInfoModel.getUseStatus());
        this.getModel().setValue("sharestatus", schemeBaseInfoModel.getShare());
        this.getModel().setValue("schemedesc", schemeBaseInfoModel.getDesc());
        // 补充上传附件
        initSchemeAttachment(schemeBaseInfoModel.getAttachMap(), schemeBaseInfoModel.getTemplateInfo());
        // 初始化缓存字段映射信息 用于后续懒加载
        cacheComboItem();
    }

    private void cacheComboItem() {
        // Copies the saved mapping of each selected target into the page cache under keys made
        // from the target form id plus a suffix. For form id "x" the keys are "x_sheet",
        // "x_sheet_rele", "x_import_way", "x_import_rele", "x_excel_field_map" and
        // "x_formuladesc_field_map". The two maps are stored as JSON strings. Targets with no
        // saved mapping are skipped.
        DynamicObjectCollection targetObjList = getTargetCollection();
        Map<String, ViewSchemeMappingInfoModel> modelMap = SchemeDataPackageTransHelper.
                schemeMappingInfoModelParse(getSchemeId());
        if (targetObjList == null || modelMap.isEmpty()) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        for (DynamicObject targetObj : targetObjList) {
            DynamicObject tarInfoObj = targetObj.getDynamicObject("fbasedataid");
            String targetFormId = tarInfoObj.getString("target_formid");
            ViewSchemeMappingInfoModel viewSchemeMappingInfoModel = modelMap.get(targetFormId);
            if (viewSchemeMappingInfoModel == null){
                continue;
            }
            String mulSheets = viewSchemeMappingInfoModel.getMulSheets();
            String sheetReleValue = viewSchemeMappingInfoModel.getSheetReleValue();
            String importWay = viewSchemeMappingInfoModel.getImportWay();
            String keyFields = viewSchemeMappingInfoModel.getKeyFields();
            Map<String, String> fieldMappingValue = viewSchemeMappingInfoModel.getFieldMappingValue();
            pageCache.put(targetFormId + "_sheet", mulSheets);
            pageCache.put(targetFormId + "_sheet_rele", sheetReleValue);
            pageCache.put(targetFormId + "_import_way", importWay);
            pageCache.put(targetFormId + "_import_rele", keyFields);
            pageCache.put(targetFormId + "_excel_field_map", JSON.toJSONString(fieldMappingValue));
            Map<String, Map<String, String>> formulaDescMappingValue = viewSchemeMappingInfoModel.getFormulaDescMap();
            pageCache.put(targetFormId + "_formuladesc_field_map", JSON.toJSONString(formulaDescMappingValue));
        }
    }

    /**
     * 设置下一步是否可用
     *
     * @param enable
     */
    private void setNextEnable(boolean enable) {
        // Besides Next, the WIZARDAP control is disabled on every call, whatever enable is.
        this.getView().setEnable(enable, BTN_NEXT);
        this.getView().setEnable(false, WIZARDAP);
    }

    /**
     * 初始化附件
     *
     * @param attachMap
     * @param templateInfo
     */
    private void initSchemeAttachment(Map<String, Object> attachMap, String templateInfo) {
        // Shows a stored attachment in the panel and makes its template available to later steps.
        // The template is taken from the stored JSON when present; otherwise the attachment file
        // is parsed again. Any DmwImptException during parsing is reported as a template parse
        // failure.
        try {
            AttachmentPanel attachPanel = this.getView().getControl(SCHEME_ATTACHMENT);
            if (attachMap == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("附件信息不存在", "ImportSchemeGuideFormPlugin_20", "imsc-dmw-platform"));
                return;
            }
            // Marks the attachment the same way afterUpload does before it is pushed into the
            // panel.
            attachMap.put("visible", "0101");
            List<Map<String, Object>> attachList = Collections.singletonList(attachMap);
            attachPanel.upload(attachList);
            ImportTemplateReadInfoModel infoModel = null;
            if (StringUtils.isNotEmpty(templateInfo)) {
                infoModel = JSON.parseObject(templateInfo, ImportTemplateReadInfoModel.class);
            }
            if (infoModel == null) {
                infoModel = MulImportCheckerProxy.parseTemplateInfoByUrlWithAttachFileCache((String) attachMap.get("url"), 0);
            }
            if (infoModel == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("解析模板失败", "ImportSchemeGuideFormPlugin_8", "imsc-dmw-platform"));
                return;
            }
            putCache(TEMPLATE_CACHE_KEY, infoModel.toString());
            // The same two cache entries as a fresh upload, so finish saves an untouched
            // attachment the same way as a new one.
            putCache(URL_CACHE_KEY, SerializationUtils.serializeToBase64(attachMap));
            this.getView().setEnable(Boolean.TRUE, BTN_NEXT);
            this.getView().updateView(SCHEME_ATTACHMENT);
        } catch (DmwImptException e) {
            this.getView().showErrorNotification(ResManager.loadKDString("解析模板失败", "ImportSchemeGuideFormPlugin_8", "imsc-dmw-platform"));
        }
    }

    private Container getMappingContainer() {
        return (Container) this.getView().getControl(MAPPING_AREA);
    }

    private void previous() {
        // Moves to the tab before the current one. The first-tab test runs before the index
        // lookup, so when the current tab is item 0 the method returns with a tip and never reads
        // index -1.
        Tab tab = (Tab) this.getView().getControl(GUIDE);
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页面为第一页！", "ImportSchemeGuideFormPlugin_5", "imsc-dmw-platform"));
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    /**
     * Next and Finish are always shown as opposites, so exactly one of them is visible.
     */
    private void changeNextBtnVisible(boolean show) {
        this.getView().setVisible(show, BTN_NEXT);
        this.getView().setVisible(!show, BTN_FINISH);
    }

    /**
     * Previous and Cancel are also opposites: the first step offers Cancel, and a later step
     * offers Previous.
     */
    private void changePreBtnVisible(boolean show) {
        this.getView().setVisible(show, BTN_PRE);
        this.getView().setVisible(!show, BTN_CANCEL);
    }

    private void next() {
        // 获取当前tab页
        Tab tab = (Tab) this.getView().getControl(GUIDE);
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "ImportSchemeGuideFormPlugin_6", "imsc-dmw-platform"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    private void finish() throws DmwImptException {
        // When SCHEME_CHANGE was never set to "true", the wizard closes without saving and without
        // returning data to the parent.
        boolean isChange = Boolean.parseBoolean(readCache(SCHEME_CHANGE));
        logger.info("SchemeEdit {}", isChange);
        if (!isChange) {
            this.getView().close();
            return;
        }
        // 字段映射校验
        Map<String, DynamicObject> schemeFieldMappingConfig = getSchemeFieldMappingConfig();
        // 基本信息
        DynamicObject baseInfoDyObj = getSchemeBaseConfig();
        // The Base64 attachment map and the template JSON come from the last successful upload or
        // from initSchemeAttachment.
        Map<String, Object> urlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(readCache(URL_CACHE_KEY));
        String tempInfoStr = readCache(TEMPLATE_CACHE_KEY);
        // 方案保存
        OperationResult operationResult = MultiImpSchemeHelper.executeSchemeSaveOperation(baseInfoDyObj, getSchemeId(),
                getView().getFormShowParameter().getStatus(), urlMap, tempInfoStr, schemeFieldMappingConfig);
        // A failed save is raised as KDBizException with the operation's error detail. A null
        // result leaves the wizard open and returns nothing.
        if (operationResult != null) {
            if (!operationResult.isSuccess()) {
                throw new KDBizException(CommonUtils.getErrDetail(operationResult));
            }
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

    /**
     * 获取基础信息配置
     *
     * @return
     */
    private DynamicObject getSchemeBaseConfig() {
        // Base fields are read straight from this form's own data entity.
        return this.getModel().getDataEntity();
    }

    /**
     * 获取方案字段映射数据
     *
     * @return
     */
    private Map<String, DynamicObject> getSchemeFieldMappingConfig() throws DmwImptException {
        // Each page-cache entry pairs a mapping-panel key with the page id of the form embedded in
        // it. That form's data entity is checked against the target name derived from the key.
        // Failures are collected rather than stopping early, so one exception with code 1001 lists
        // every bad target. The result maps target form id to mapping data.
        Set<Map.Entry<String, String>> entries = getPageCacheKey().entrySet();
        Map<String, DynamicObject> fieldMap = new HashMap<>(entries.size());
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, String> entry : entries) {
            logger.info("Get FieldMapping key {} value {}", entry.getKey(), entry.getValue());
            DynamicObject fieldMappingConfigDy = this.getView().getView(entry.getValue()).getModel().getDataEntity(true);
            String formId = DynamicFlexPanelControlProxy.getFormIdWithMappingTemplateKey(entry.getKey());
            String targetName = getTargetName(formId);
            BizOperationResult result = MulImportCheckerProxy.invokeSchemeMidDataCheck(targetName, fieldMappingConfigDy);
            if (!result.getSuccess()) {
                msg.append(result.getErrorDesc());
                continue;
            }
            fieldMap.put(formId, fieldMappingConfigDy);
        }
        if (StringUtils.isNotEmpty(msg.toString())) {
            throw new DmwImptException(msg.toString(), 1001);
        }
        return fieldMap;
    }

    /**
     * 获取方案字段映射数据（不做数据校验）
     *
     * @return
     */
    private List<ImportTargetSchemeInfoModel> getSchemeFieldMappingConfigWithOutDataCheck() {
        // Gathers the same per-target data as getSchemeFieldMappingConfig but runs no checks, so
        // the alerter on Finish sees every embedded form even when some are invalid.
        List<ImportTargetSchemeInfoModel> infoModelList = new ArrayList<>(8);
        Set<Map.Entry<String, String>> entries = getPageCacheKey().entrySet();
        for (Map.Entry<String, String> entry : entries) {
            DynamicObject fieldMappingConfigDy = this.getView().getView(entry.getValue()).getModel().getDataEntity(true);
            String formId = DynamicFlexPanelControlProxy.getFormIdWithMappingTemplateKey(entry.getKey());
            infoModelList.add(new ImportTargetSchemeInfoModel(formId, getTargetName(formId), fieldMappingConfigDy));
        }
        return infoModelList;
    }

    /**
     * 检查方案填写完成
     *
     * @throws DmwImptException
     */
    private void checkSchemeBaseInfoFinish() throws DmwImptException {
        // Checks in order: scheme name, at least one target, a cached template. The first gap
        // throws code 2001, and its message becomes the tip shown on Next.
        logger.info("开始检查必录字段是否填写完成");
        String schemeName = (String) this.getModel().getValue(SCHEME_NAME);
        if (StringUtils.isEmpty(schemeName)) {
            throw new DmwImptException(ResManager.loadKDString("请输入方案名称", "ImportSchemeGuideFormPlugin_14", "imsc-dmw-platform"), 2001);
        }

        DynamicObjectCollection targetCount = getTargetCollection();
        if (targetCount == null || targetCount.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("请确定该方案的导入对象", "ImportSchemeGuideFormPlugin_15", "imsc-dmw-platform"), 2001);
        }
        String templateInfo = readCache(TEMPLATE_CACHE_KEY);
        if (StringUtils.isEmpty(templateInfo)) {
            throw new DmwImptException(ResManager.loadKDString("请确认模板是否完成上传", "ImportSchemeGuideFormPlugin_16", "imsc-dmw-platform"), 2001);
        }

        logger.info("完成必录字段录入");

    }

    /**
     * 初始化导入方案区域
     *
     * @param targetObjList
     * @param infoModel
     */
    private void initImportSchemeDataArea(DynamicObjectCollection targetObjList, ImportTemplateReadInfoModel infoModel) {
        // Reconciles the mapping container with the selected targets. Keys in item1 of the split
        // are deleted from the container and from the page-id map. Keys in item2 seed the list of
        // panels to keep, so their embedded forms keep the user's edits.
        Container mappingContainer = getMappingContainer();
        List<String> curKeyList = getCurControlKeyList();
        List<String> selectKeyList = DynamicFlexPanelControlProxy.getSelectControlKeys(targetObjList);
        Tuple<List<String>, List<String>> tuple = DynamicFlexPanelControlProxy.spiltControlKeys(curKeyList, selectKeyList);
        Map<String, String> pageCacheKey = getPageCacheKey();
        // 删除不存在的控件
        if (tuple != null && tuple.item1 != null && !tuple.item1.isEmpty()) {
            String[] deleteKeys = tuple.item1.toArray(new String[0]);
            mappingContainer.deleteControls(deleteKeys);
            for (String deleteKey : deleteKeys) {
                pageCacheKey.remove(deleteKey);
            }
        }
        List<String> saveKeyList = new ArrayList<>();
        if (tuple != null && tuple.item2 != null && !tuple.item2.isEmpty()) {
            saveKeyList.addAll(tuple.item2);
        }
        // 根据code排序
        targetObjList.sort((o1, o2) -> {
            String code1 = o1.getDynamicObject("fbasedataid").getString("importcode");
            String code2 = o2.getDynamicObject("fbasedataid").getString("importcode");
            return code1.compareTo(code2);
        });
        String temChange = readCache(TEM_CHANGE);
        Map<String, ViewSchemeMappingInfoModel> modelMap = null;
        // The saved mapping is loaded only when TEM_CHANGE is empty or equals "FALSE". Upload and
        // remove store "true", so after either one the new forms open without the saved mapping.
        if (StringUtils.isEmpty(temChange) || "FALSE".equals(temChange)) {
            modelMap = SchemeDataPackageTransHelper.schemeMappingInfoModelParse(getSchemeId());
        }
        for (DynamicObject targetObj : targetObjList) {
            DynamicObject tarInfoObj = targetObj.getDynamicObject("fbasedataid");
            String targetFormId = tarInfoObj.getString("target_formid");
            String labelKey = DynamicFlexPanelControlProxy.getLabelTemplateKey(targetFormId);
            List<Map<String, Object>> maps = new ArrayList<>();
            // A target whose label key and mapping key both already exist is skipped. Otherwise
            // the missing panels are added, and then both the label form and the mapping form are
            // opened into them.
            if (!saveKeyList.contains(labelKey)) {
                // 创建标签页
                FlexPanelAp labelPanelAp = createFlexPanelAp(labelKey);
                maps.add(labelPanelAp.createControl());
                saveKeyList.add(labelKey);
            }
            String templateKey = DynamicFlexPanelControlProxy.getMappingTemplateKey(targetFormId);
            if (!saveKeyList.contains(templateKey)) {
                FlexPanelAp templatePanelAp = createFlexPanelAp(templateKey);
                maps.add(templatePanelAp.createControl());
                saveKeyList.add(templateKey);
            }
            if (maps.isEmpty()) {
                continue;
            }
            mappingContainer.addControls(maps);
            openDynamicFormInner(tarInfoObj, labelKey, FIELD_LABEL_FORM_ID, null, null);
            String pageId = openDynamicFormInner(tarInfoObj, templateKey, FIELD_MAPPING_FORM_ID, infoModel,
                    modelMap == null ? null : modelMap.get(targetFormId));
            // Only mapping forms are recorded in the page-id map; label forms are opened but never
            // read back.
            pageCacheKey.put(templateKey, pageId);
        }
        // Both lists must be written back here, because getCurControlKeyList and getPageCacheKey
        // return copies parsed from the cache.
        putControlKey(saveKeyList);
        putPageCacheKey(pageCacheKey);
    }

    /**
     * 清除所有标签页内容
     */
    private void clearImportSchemeDataArea() {
        // Deletes every panel recorded in the control-key list and drops both key caches. The next
        // selection of the mapping tab then finds no panels and rebuilds every form.
        Container mappingContainer = getMappingContainer();
        List<String> curKeyList = getCurControlKeyList();
        if (curKeyList == null || curKeyList.isEmpty()) {
            return;
        }
        for (String key : curKeyList) {
            mappingContainer.deleteControls(key);
        }
        clearCache(CONTROL_CACHE_KEY);
        clearCache(PAGE_CACHE_KEY);
    }


    /**
     * Panel that hosts an embedded form; its key is the target key passed to openDynamicFormInner.
     */
    private FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp mappingFlex = new FlexPanelAp();
        mappingFlex.setCollapsible(false);
        mappingFlex.setShrink(0);
        mappingFlex.setGrow(0);
        mappingFlex.setKey(key);
        return mappingFlex;
    }

    /**
     * Opens formId inside the panel named key. It passes the target object, and when given, the
     * template model and the saved mapping as custom parameters.
     */
    private String openDynamicFormInner(DynamicObject importObj, String key, String formId, ImportTemplateReadInfoModel infoModel, ViewSchemeMappingInfoModel mappingInfoModel) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("import_target", importObj);
        if (infoModel != null) {
            showParameter.setCustomParam("import_t_info", infoModel);
        }
        if (mappingInfoModel != null) {
            showParameter.setCustomParam("imp_m_info", mappingInfoModel);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(key);
        // Page id is the 32 hex digits of a random UUID without dashes followed by the current
        // milliseconds. It is also stored in this view's page cache under the panel key and
        // returned for the page-id map.
        String pageId = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
        this.getView().getPageCache().put(key, pageId);
        showParameter.setPageId(pageId);
        this.getView().showForm(showParameter);
        return pageId;
    }

    @SuppressWarnings("unchecked")
    private DynamicObjectCollection getTargetCollection() {
        // Returns null when no target is selected; callers treat null like an empty selection.
        Object value = this.getModel().getValue(TARGETOBJS);
        if (value == null) {
            return null;
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * Linear search of the selected targets for a matching "target_formid". Returns "" for an
     * empty id, no targets, or no match.
     */
    private String getTargetName(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return "";
        }
        DynamicObjectCollection collection = getTargetCollection();
        if (collection == null) {
            return "";
        }
        for (DynamicObject targetObj : collection) {
            DynamicObject detailObj = targetObj.getDynamicObject("fbasedataid");
            if (formId.equals(detailObj.getString("target_formid"))) {
                return detailObj.getString("name");
            }
        }
        return "";
    }

    /**
     * 放入页面Key
     *
     * @param controlKeys
     */
    private void putControlKey(List<String> controlKeys) {
        putCache(CONTROL_CACHE_KEY, JSON.toJSONString(controlKeys));
    }

    /**
     * 获取所有页面key
     *
     * @return
     */
    private List<String> getCurControlKeyList() {
        // Returns a new empty list when nothing is cached, so callers can test isEmpty without a
        // null check.
        String controlKeyStr = this.getPageCache().get(CONTROL_CACHE_KEY);
        if (StringUtils.isEmpty(controlKeyStr)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(controlKeyStr, String.class);
    }

    private void clearCache(String key) {
        this.getPageCache().remove(key);
    }

    private void putCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    private String readCache(String key) {
        return this.getPageCache().get(key);
    }

    /**
     * 临时存储页面缓存ID
     *
     * @param pageMap
     */
    private void putPageCacheKey(Map<String, String> pageMap) {
        // Stores the panel-key to page-id map as a JSON object.
        putCache(PAGE_CACHE_KEY, JSON.toJSONString(pageMap));
    }

    /**
     * 获取页面缓存ID
     *
     * @return
     */
    private Map<String, String> getPageCacheKey() {
        // Returns a new empty map when nothing is cached. Otherwise the cached JSON object is
        // converted to a Map for the caller.
        String pageStr = this.getPageCache().get(PAGE_CACHE_KEY);
        if (StringUtils.isEmpty(pageStr)) {
            return new HashMap<>(1);
        }
        return JSON.parseObject(pageStr).toJavaObject(Map.class);
    }


}
