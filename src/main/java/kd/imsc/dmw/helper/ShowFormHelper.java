/*
 * Builds the parameter objects for opening bills, forms and lists. Plain form and list cases go to
 * FormUtil, while bill parameters are built here. The methods only return parameters, and the
 * caller still has to show them.
 */
package kd.imsc.dmw.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.imsc.dmw.utils.FormUtil;

/**
 * 打开表单的参数构造；与 FormUtil 相同的部分交给 FormUtil。
 */
public class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static FormShowParameter showForm(String formId, ShowType showType, Map<String, Object> customParams) {
        // All parameter building is left to FormUtil.formShowParameter.
        return FormUtil.formShowParameter(formId, showType, customParams);
    }

    /**
     * 打开单据：pkId 为空时新增；closeCallBack 为空时不回调。
     */
    public static BillShowParameter showForm(String formId, Object pkId, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus status, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The primary key is set as given, including null.
        parameter.setPkId(pkId);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        // Custom parameters are set only when the map is non-empty, so an empty or null map leaves
        // the parameter's own defaults.
        if (customParams != null && !customParams.isEmpty()) {
            parameter.setCustomParams(customParams);
        }
        return parameter;
    }

    /**
     * 在当前表单的容器 targetKey 中打开表单。
     */
    public static FormShowParameter showFrom(String formId, String targetKey, ShowType showType,
            Map<String, Object> customParams) {
        FormShowParameter parameter = FormUtil.formShowParameter(formId, showType, customParams);
        // The target key is set on the open style built by FormUtil.
        parameter.getOpenStyle().setTargetKey(targetKey);
        return parameter;
    }

    public static FormShowParameter showFrom(String formId, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus status, Map<String, Object> customParams) {
        // The close callback and status are applied after FormUtil has built the base parameter.
        FormShowParameter parameter = FormUtil.formShowParameter(formId, showType, customParams);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setStatus(status);
        return parameter;
    }

    /**
     * 打开列表：listFormId 为空时用默认列表。
     */
    public static ListShowParameter showListForm(String billFormId, String listFormId, ShowType showType,
            Map<String, Object> customParams) {
        // The last FormUtil argument is passed as null.
        return FormUtil.listShowParameter(billFormId, listFormId, showType, customParams, null);
    }

    /**
     * 在新页签中查看一条数据。
     */
    public static FormShowParameter viewDetail(IFormView view, String formId, Object pkId) {
        // Opens a bill in view status on a new main tab, with no close callback and no custom
        // parameters.
        return showForm(formId, pkId, null, ShowType.MainNewTabPage, OperationStatus.VIEW, null);
    }
}
