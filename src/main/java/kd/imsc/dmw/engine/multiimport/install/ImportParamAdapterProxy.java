/*
 * Builds the show parameters for the standard import page and opens or closes that page as a view
 * in the current session, with no visible UI. A caller first builds the parameters, then passes
 * them to openFormView to get a page id, and later hands that id to closeFormView. A null from the
 * builder means the build failed.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;

/**
 * 标准导入页面参数适配：构建导入页面参数，以无界面方式打开、关闭导入页面
 */
public class ImportParamAdapterProxy {

    private static final Log logger = LogFactory.getLog(ImportParamAdapterProxy.class);

    /**
     * 标准导入页面
     */
    private static final String IMPORT_FORM = "bos_importstart";

    private ImportParamAdapterProxy() {
    }

    /**
     * 导入页面参数：BillFormId（导入的数据模型）、ServiceAppId、ListName（数据模型名称）、ListFormId（导入页面类型），
     * 及导入参数（如ImportType、KeyFields）；失败时为null
     */
    public static FormShowParameter createFormShowParamForImport(String formId, String pageType, Map<String, String> params) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(IMPORT_FORM);
            showParameter.setCustomParam("BillFormId", formId);
            showParameter.setCustomParam("ServiceAppId",
                    DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId}));
            showParameter.setCustomParam("ListName", entityType.getDisplayName().getLocaleValue());
            showParameter.setCustomParam("ListFormId", pageType);
            if (params != null) {
                // Caller entries are set after the fixed ones, so a key such as BillFormId in
                // params replaces the value set above.
                params.forEach(showParameter::setCustomParam);
            }
            return showParameter;
        } catch (RuntimeException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 以无界面方式打开导入页面，返回页面id
     */
    public static String openFormView(String formId, FormShowParameter showParameter) {
        return SessionManager.getCurrent().createView(showParameter).getPageId();
    }

    public static void closeFormView(String formId, String pageId) {
        SessionManager.getCurrent().removeView(pageId);
    }
}
