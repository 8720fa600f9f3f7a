// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: app metadata read from the store.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** The app with one menu per form of the app (bos_formmeta.bizappid); null for an unknown app. */
    public static AppMetadata loadAppMetadataById(String appId) {
        if (Store.find("bos_devportal_bizapp", appId) == null) {
            return null;
        }
        AppMetadata app = new AppMetadata();
        for (DynamicObject form : Store.select("bos_formmeta", new QFilter[] {new QFilter("bizappid", "=", appId)}, null)) {
            AppMenuElement menu = new AppMenuElement();
            menu.setFormId(form.getString("id"));
            menu.setFormNumber(form.getString("number"));
            menu.setName(new LocaleString(form.getLocaleString("name").getLocaleValue()));
            app.getAppMenus().add(menu);
        }
        return app;
    }
}
