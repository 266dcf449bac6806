/*
 * Helpers for form plugins. They register before-F7 listeners on base-data fields, refresh fields,
 * write label and button text, colours and URLs, and build show parameters for modal F7 lists,
 * plain forms and lists. The F7 path runs openF7Page through getF7PageListShowParameter and then
 * shows the result on the plugin's view. The other builders only return parameters for the caller
 * to show. No state is kept between calls.
 */
package kd.imsc.dmw.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 表单插件相关的一些通用方法
 */
public class FormUtil {

    /**
     * 给字段添加F7监听器
     *
     * @param form     表单插件
     * @param f7Name   字段名称，可以单个或多个
     */
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // The listener is added to the plugin's own controls, so the listener object must also be
        // the form plugin. Otherwise a localized KDBizException naming the plugin's simple class
        // name is thrown before any control is touched.
        if (!(form instanceof AbstractFormPlugin)) {
            String msg = ResManager.loadKDString("%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener", "FormUtil_0", "imsc-dmw-platform",
                    form.getClass().getSimpleName());
            throw new KDBizException(msg);
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin) form;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            BasedataEdit f7 = localForm.getControl(f7Name[i]);
            // A name with no matching control is skipped without error, so a mistyped field name
            // leaves that field without the listener.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 刷新视图中的字段
     * @param view 表单视图
     * @param fields 字段名
     */
    public static void updateView(IFormView view, String... fields) {
        // Each name is refreshed by its own call, in the order given; an empty array does nothing.
        for (String field : fields) {
            view.updateView(field);
        }
    }


    /**
     * 设置文本控件的值
     * @param view 表单视图
     * @param labKey 标签
     * @param value 值
     */
    public static void setLabValue(IFormView view, String labKey, String value) {
        Label labelnum = (Label) view.getControl(labKey);
        labelnum.setText(value);
    }

    /**
     * 设置按钮的值和url
     * @param view 表单视图
     * @param key 标签
     * @param value 值
     * @param url 跳转地址
     */
    public static void setButtonValueAndUrl(IFormView view, String key, String value, String url) {
        Button checkStatus = (Button) view.getControl(key);
        checkStatus.setUrl(url);
        // The URL is set on the control itself, while the text goes through control metadata under
        // the key text, wrapped in a LocaleString.
        Map<String, Object> map = new HashMap<>(4);
        map.put("text", new LocaleString(value));
        view.updateControlMetadata(key, map);
    }

    /**
     * 设置文本控件的样式
     * @param view 表单视图
     * @param key key
     * @param value 值
     * @param bgColor 背景色
     * @param fgColor 前景色
     */
    public static void setLabelStyle(IFormView view, String key, String value, String bgColor, String fgColor) {
        Label label = (Label) view.getControl(key);
        label.setText(value);
        // The colours go out as metadata keys bc for background and fc for foreground, after the
        // text has been set directly on the label.
        Map<String, Object> map = new HashMap<>(4);
        map.put("bc", bgColor);
        map.put("fc", fgColor);
        view.updateControlMetadata(key, map);
    }


    public static void openF7Page(AbstractFormPlugin form, String entityName, String formId, String callBackName, List<Object> selectedIds, boolean isMultiSelect){
        // Builds the modal F7 list parameters below and shows them on the plugin's view; the
        // selection comes back through the close callback named callBackName.
        ListShowParameter parameter = getF7PageListShowParameter(form, entityName, formId,  callBackName, selectedIds, isMultiSelect);
        form.getView().showForm(parameter);
    }

    public static ListShowParameter getF7PageListShowParameter(AbstractFormPlugin form, String entityName, String formId, String callBackName, List<Object> selectedIds, boolean isMultiSelect){
        ListShowParameter parameter = new ListShowParameter();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Turns the given ids into preselected rows. Null and Long zero are dropped. String ids
        // are skipped when StringUtils.isNotEmpty rejects them, otherwise parsed with
        // Long.valueOf, so a non-numeric string throws NumberFormatException. Other objects are
        // passed through as they are. A null list throws NullPointerException here.
        for (Object selectedId : selectedIds) {
            if(selectedId!= null && !selectedId.equals(0L)) {
                if (selectedId instanceof String) {
                    if (StringUtils.isNotEmpty((String) selectedId)) {
                        rows.add(new ListSelectedRow(Long.valueOf((String) selectedId)));
                    }
                } else {
                    rows.add(new ListSelectedRow(selectedId));
                }
            }
        }
        parameter.setListSelectedRowCollection(rows);
        parameter.setBillFormId(entityName);
        parameter.setLookUp(true);
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        // The list opens as a modal lookup in a 1000 by 550 inline box, and its close callback
        // goes back to form under callBackName.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(form, callBackName));
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("550");
        inlineStyleCss.setWidth("1000");
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        return parameter;
    }

    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams){
        // Delegates with an empty caption and plugin, which the private builder skips, so only
        // form id, show type and a non-empty custom-param map are set.
        return  formShowParameter(formId,showType,customParams, "","");
    }


    private static  FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        // Caption, plugin and custom params are applied only when present, so the parameter's
        // defaults stay otherwise; a null or empty map is not set.
        if(!StringUtils.isEmpty(caption)){
            formShowParameter.setCaption(caption);
        }
        if(!StringUtils.isEmpty(custPlugin)){
            formShowParameter.addCustPlugin(custPlugin);
        }
        if(customParams !=null && !customParams.isEmpty()){
            formShowParameter.setCustomParams(customParams);
        }
        return  formShowParameter;
    }


    public static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String, Object> customParams,List<QFilter>  qFilterList){
        // Delegates with an empty caption and plugin, so those two branches of the private builder
        // never run from this entry point.
        return listShowParameter( formId,  templateId,showType,customParams, qFilterList,  "","");
    }

    private static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String, Object> customParams,List<QFilter>  qFilterList,String caption, String custPlugin){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(showType);
        // templateId becomes the list's form id only when it is non-empty, while formId is always
        // set as the bill form id, so the entity being listed comes from formId.
        if(!StringUtils.isEmpty(templateId)){
            listShowParameter.setFormId(templateId);
        }
        listShowParameter.setBillFormId(formId);
        if(!StringUtils.isEmpty(caption)){
            listShowParameter.setCaption(caption);
        }
        // Filters are set only for a non-empty list; null and empty both leave the list filter
        // parameter untouched.
        if(qFilterList != null && !qFilterList.isEmpty()){
            listShowParameter.getListFilterParameter().setQFilters(qFilterList);
        }
        if(!StringUtils.isEmpty(custPlugin)){
            listShowParameter.addCustPlugin(custPlugin);
        }
        if(customParams !=null && !customParams.isEmpty()){
            listShowParameter.setCustomParams(customParams);
        }
        return listShowParameter;
    }

}
