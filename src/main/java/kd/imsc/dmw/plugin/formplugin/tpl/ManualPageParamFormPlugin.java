/*
 * Builds a dialog where the user picks how a manual page is opened (the "parametertype" combo)
 * and, for base or bill models, edits a filter condition, then returns both to the parent form as
 * JSON. Three custom parameters drive it: "manualpageparam" holds the previously saved JSON,
 * "modeltype" chooses the combo items and whether the filter is editable, and "formnumber" names
 * the form the filter grid works against. On create, the saved type is restored before the combo
 * items are filled. On bind, the grid is pointed at the form and its saved condition is restored.
 * Clicking btnok packs the values, returns them and closes.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FilterGridUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @Description 手动页面需要的参数
 */
public class ManualPageParamFormPlugin extends ImbdDymicTplEditPlugin {
    /**
     * 基础资料
     */
    private static final String BASEFORMMODEL = "BaseFormModel";
    /**
     * 单据
     */
    private static final String BILLFORMMODEL = "BillFormModel";
    /**
     * 参数表单
     */
    private static final String PARAMETERFORMMODEL = "ParameterFormModel";

    /**
     * 动态表单
     */
    private static final String DYNAMICFORMMODEL = "DynamicFormModel";

    /**
     * 报表模式
     */
    private static final String REPORTFORMMODEL = "ReportFormModel";

    /**
     * 移动表单模式
     */
    private static final String MOBILEFORMMODEL = "MobileFormModel";

    /**
     * 查询列表模式
     */
    private static final String QUERYLISTMODEL = "QueryListModel";

    /**
     * 日志单据模式
     */
    private static final String LOGBILLFORMMODEL = "LogBillFormModel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons get click listeners, but click in this class acts only on btnok.
        addClickListeners("btnok", "btncancel");
    }

    /**
     * 增加对参数类型参数
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Any saved type is restored before the combo items are built, so the default-first-item
        // step in setParameterOpenType does not overwrite it.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String params = (String) parameter.getCustomParam("manualpageparam");

        if (StringUtils.isNotBlank(params)) {
            JSONObject paramJson = JSON.parseObject(params);
            String value = paramJson.getString("parametertype");
            if (StringUtils.isNotBlank(value)) {
                this.getModel().setValue("parametertype", value);
            }
        }
        // Must run after the restore above. Example: a BaseFormModel with saved
        // "ListShowParameter" keeps it, while with nothing saved it falls back to
        // "BaseShowParameter".
        setParameterOpenType();// 根据表单模式设置下拉框
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String paramStr = CommonUtils.getStringCustomParamValue(this.getView(), "formnumber");
        // formNumber stays empty unless the model is BaseFormModel or BillFormModel and a
        // non-empty "formnumber" was passed. Other model types hand the grid an empty form number.
        String formNumber = "";
        if ((this.isEntity() && !StringUtils.isEmpty(paramStr))) {
            formNumber = paramStr;
        }

        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGridUtil.setFilterControl(formNumber, filterGrid);
    }

    /**
     * 已经存在一部分数据，可供显示
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String params = (String) this.getView().getFormShowParameter().getCustomParam("manualpageparam");
        // Without saved JSON the grid's value is not set here at all.
        if (StringUtils.isNotBlank(params)) {// 不空时解析参数
            JSONObject paramJson = JSON.parseObject(params);
            String filterConditionStr = paramJson.getString("filtercondition");

            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            // A saved JSON without "filtercondition" is what btnok produces when the filter had no
            // rows, so an explicitly empty condition is set instead.
            if (StringUtils.isNotBlank(filterConditionStr)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                filterGrid.SetValue(filterCondition);// 设置过滤方案
            } else {
                filterGrid.SetValue(new FilterCondition());// 设置空方案
            }
        }

        // Enabling depends only on the model type, not on whether saved JSON was present.
        this.getView().setEnable(this.isEntity(), "filtergridap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if ("btnok".equals(operateKey)) {
            //获取下拉框值
            JSONObject jsonParamList = new JSONObject();
            String paramParameterType = (String) this.getModel().getValue("parametertype");
            // A null selection becomes "", so the returned JSON always contains the
            // "parametertype" key.
            String param = (paramParameterType == null) ? "" : paramParameterType;
            jsonParamList.put("parametertype", param);
            //获取过滤方案
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition condition = filterGridState.getFilterCondition();
            // A condition with no filter rows is left out of the returned JSON rather than
            // serialized.
            if (condition != null && !condition.getFilterRow().isEmpty()) {
                jsonParamList.put("filtercondition", SerializationUtils.toJsonString(condition));
            }
            // The data is handed to the parent before the view closes.
            this.getView().returnDataToParent(jsonParamList);// 返回数据给父窗体
            this.getView().close();
        }
    }

    /**
     * 设置参数对应的下拉框
     */
    private void setParameterOpenType() {
        String modeltype = CommonUtils.getStringCustomParamValue(this.getView(), "modeltype");

        //若是参数表单，统一设置为参数表单
        if (modeltype.startsWith(PARAMETERFORMMODEL + "_")) {
            modeltype = PARAMETERFORMMODEL;
        }

        ComboEdit parameterTypeCombo = this.getView().getControl("parametertype");
        // Capacity 2 matches the largest branch below, which adds two items.
        List<ComboItem> itemList = new ArrayList<>(2);

        switch (modeltype) {
            case BASEFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "ManualPageParamFormPlugin_3", "imsc-dmw-platform")), "BaseShowParameter"));
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "ManualPageParamFormPlugin_2", "imsc-dmw-platform")), "ListShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            case BILLFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "ManualPageParamFormPlugin_1", "imsc-dmw-platform")), "BillShowParameter"));
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "ManualPageParamFormPlugin_2", "imsc-dmw-platform")), "ListShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            case DYNAMICFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单", "ManualPageParamFormPlugin_0", "imsc-dmw-platform")), "FormShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            case REPORTFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表", "ManualPageParamFormPlugin_4", "imsc-dmw-platform")), "ReportShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            case PARAMETERFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("参数", "ManualPageParamFormPlugin_5", "imsc-dmw-platform")), "ParameterShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            case MOBILEFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "ManualPageParamFormPlugin_6", "imsc-dmw-platform")), "MobileFormShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            // 查询列表和日志单据只能用列表方式打开
            case QUERYLISTMODEL:
            case LOGBILLFORMMODEL:
                itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "ManualPageParamFormPlugin_2", "imsc-dmw-platform")), "ListShowParameter"));
                parameterTypeCombo.setComboItems(itemList);
                break;
            // Unknown model types get one item whose caption and value are both null.
            default:
                itemList.add(new ComboItem(null, null));
                parameterTypeCombo.setComboItems(itemList);
                break;
        }
        // Every branch adds an item, so when nothing was restored the first item becomes the
        // selection. Example: BillFormModel selects "BillShowParameter", and the default branch
        // selects null.
        if (!itemList.isEmpty() && StringUtils.isBlank(this.getModel().getValue("parametertype"))) {
            this.getModel().setValue("parametertype", itemList.get(0).getValue());
        }
    }

    /**
     * True only for an exact match of BaseFormModel or BillFormModel. Unlike setParameterOpenType,
     * prefixed parameter model types are not normalized here.
     */
    private boolean isEntity() {
        String modelType = CommonUtils
                .getStringCustomParamValue(this.getView(), "modeltype");
        return StringUtils.equals(modelType, BASEFORMMODEL)
                || StringUtils.equals(modelType, BILLFORMMODEL);
    }
}
