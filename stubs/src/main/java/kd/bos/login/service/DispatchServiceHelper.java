// Stand-in for the host platform's login-side DispatchServiceHelper: calls to the platform's own services.
// FormService.getAppId gives a form's app (its layout's "app"); importService.startImport runs the Excel import
// of an import page (standin.Imports); other calls go to kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.login.service;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import standin.Imports;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "getAppId".equals(methodName)) {
            return EntityMetadataCache.getDataEntityType((String) args[0]).getAppId();
        }
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        if ("importService".equals(serviceName) && "startImport".equals(methodName)) {
            IFormView page = SessionManager.getCurrent().getViewNoPlugin((String) args[0]);
            Imports.startImport(page.getFormShowParameter(), args[1]);
            return null;
        }
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, args);
    }
}
