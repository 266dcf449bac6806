// Stand-in for the host platform's AppMetadataCache: apps are stored objects of bos_devportal_bizapp
// (id or number, name, homenum).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        QFilter filter = new QFilter("id", "=", appId).or(new QFilter("number", "=", appId));
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,number,name,homenum", filter.toArray());
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo(app.getLocaleString("name"), app.getString("homenum"));
        info.setNumber(app.getString("number"));
        return info;
    }
}
