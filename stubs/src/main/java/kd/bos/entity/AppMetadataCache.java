// Stand-in for the host platform's AppMetadataCache: apps are stored objects of bos_devportal_bizapp
// (id, number, name, homenum).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        QFilter filter = new QFilter("id", "=", appId).or(new QFilter("number", "=", appId));
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,number,name,homenum", filter.toArray());
        return app == null ? null : new AppInfo(app.getString("number"), app.getLocaleString("name"), app.getString("homenum"));
    }
}
