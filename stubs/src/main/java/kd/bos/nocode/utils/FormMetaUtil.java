// Stand-in for the platform's kd.bos.nocode.utils.FormMetaUtil: form and app metadata helpers.
package kd.bos.nocode.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class FormMetaUtil {

    private FormMetaUtil() {
    }

    /** The app a form belongs to, or "" when it is unknown. */
    public static String getAppIdByFormId(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        String appId = meta == null ? null : meta.getString("bizappid");
        return appId == null ? "" : appId;
    }

    /** Most menus the tenant may hold. */
    private static final int MAX_MENU_COUNT = 1000;

    /** A message when the tenant's menus have reached the limit, otherwise blank. */
    public static String checkMenuCount() {
        int count = Store.rows("bos_devportal_appmenu").size();
        return count >= MAX_MENU_COUNT ? String.format("菜单数量已达上限%d个，请删除不用的菜单后再新建表单", MAX_MENU_COUNT) : "";
    }

    /** A new id made of digits and capital letters. */
    public static String genIdUrlFriendly() {
        return Long.toString(Store.newId("global"), 36).toUpperCase();
    }

    public static String getFormIdByNumber(String number) {
        List<DynamicObject> forms = Store.select("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}, null);
        return forms.isEmpty() ? null : forms.get(0).getString("id");
    }

    public static String getFormNumberById(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        return meta == null ? null : meta.getString("number");
    }

    /** The metadata of a new app: its row, its first function packet, no menus yet. */
    public static AppMetadata createNewAppMeta(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setBizappId(app.getString("id"));
        meta.setName(app.getLocaleString("name") == null ? null : new LocaleString(app.getLocaleString("name").getLocaleValue()));
        meta.setBizApp(app);
        AppFunctionPacketElement packet = new AppFunctionPacketElement();
        packet.setId(genIdUrlFriendly());
        meta.getAppFunctionPackets().add(packet);
        return meta;
    }
}
