// Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: apps by number.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app with this number, or null. */
    public static String getAppIdByAppNumber(String number) {
        List<DynamicObject> apps = Store.select("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", number)}, null);
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }
}
