// Stand-in for the platform's kd.bos.entity.AppMetadataCache: apps read from the bos_devportal_bizapp rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfoByNumber(String number) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
            new QFilter[]{new QFilter("number", "=", number)});
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setName(new LocaleString(app.getString("name")));
        return info;
    }
}
