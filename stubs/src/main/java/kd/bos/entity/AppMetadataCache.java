// Stand-in for the platform's kd.bos.entity.AppMetadataCache: the menus of an app as saved.
package kd.bos.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        for (AppMenuElement menu : app == null ? new ArrayList<AppMenuElement>() : app.getAppMenus()) {
            menus.add(new AppMenuInfo(menu.getFormId(), menu.getParameter()));
        }
        return menus;
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppNum(String appNumber) {
        return getAppMenusInfoByAppId(BizAppServiceHelp.getAppIdByAppNumber(appNumber));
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
