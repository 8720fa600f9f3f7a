// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: app metadata kept as rows of the store.
package kd.bos.servicehelper.devportal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * An app is its bos_devportal_bizapp row; its function packets are rows of bos_devp_metadataunit (one is made on
 * demand) and its menus rows of bos_devportal_appmenu, each with the app in "bizappid".
 */
public final class AppMetaServiceHelper {

    private static final String APP = "bos_devportal_bizapp";

    private static final String UNIT = "bos_devp_metadataunit";

    private static final String MENU = "bos_devportal_appmenu";

    private AppMetaServiceHelper() {
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        DynamicObject row = Store.find(APP, appId);
        if (row == null) {
            return null;
        }
        AppMetadata app = new AppMetadata();
        app.setId(appId);
        app.setBizappId(appId);
        app.setName(new LocaleString(row.getString("name")));
        List<DynamicObject> units = Store.select(UNIT, ofApp(appId), null);
        if (units.isEmpty()) {
            DynamicObject unit = new DynamicObject(Store.type(UNIT));
            unit.set("id", FormMetaUtil.genIdUrlFriendly());
            unit.set("bizappid", appId);
            Store.save(unit);
            units = Collections.singletonList(unit);
        }
        for (DynamicObject unit : units) {
            AppFunctionPacketElement packet = new AppFunctionPacketElement();
            packet.setId(unit.getString("id"));
            app.getAppFunctionPackets().add(packet);
        }
        for (DynamicObject menuRow : Store.select(MENU, ofApp(appId), null)) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(menuRow.getString("id"));
            menu.setNumber(menuRow.getString("number"));
            menu.setName(new LocaleString(menuRow.getString("name")));
            menu.setCaption(new LocaleString(menuRow.getString("caption")));
            menu.setDescription(new LocaleString(menuRow.getString("description")));
            menu.setFormId(menuRow.getString("formid"));
            menu.setFormNumber(menuRow.getString("formnumber"));
            menu.setParameter(menuRow.getString("parameter"));
            menu.setParentId(menuRow.getString("parentid"));
            menu.setSeq(menuRow.get("seq") == null ? null : (short) menuRow.getInt("seq"));
            menu.setVisible(menuRow.getString("visible"));
            app.getAppMenus().add(menu);
        }
        return app;
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean fromCache) {
        return loadAppMetadataById(appId);
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean fromCache) {
        return loadAppMetadataById(appId);
    }

    /** Keeps the app's function packets and menus as they are in the metadata. */
    public static Map<String, Object> save(AppMetadata app) {
        if (app.getBizApp() != null) {
            saveNewApp(app.getBizApp());
        }
        for (AppFunctionPacketElement packet : app.getAppFunctionPackets()) {
            DynamicObject unit = new DynamicObject(Store.type(UNIT));
            unit.set("id", packet.getId());
            unit.set("bizappid", app.getBizappId());
            Store.save(unit);
        }
        Set<Object> kept = new HashSet<>();
        for (AppMenuElement menu : app.getAppMenus()) {
            DynamicObject row = new DynamicObject(Store.type(MENU));
            row.set("id", menu.getId());
            row.set("bizappid", app.getBizappId());
            row.set("number", menu.getNumber());
            row.set("name", text(menu.getName()));
            row.set("caption", text(menu.getCaption()));
            row.set("description", text(menu.getDescription()));
            row.set("formid", menu.getFormId());
            row.set("formnumber", menu.getFormNumber());
            row.set("parameter", menu.getParameter());
            row.set("parentid", menu.getParentId());
            row.set("seq", menu.getSeq());
            row.set("visible", menu.getVisible());
            Store.save(row);
            kept.add(row.getPkValue());
        }
        for (DynamicObject row : Store.select(MENU, ofApp(app.getBizappId()), null)) {
            if (!kept.contains(row.getPkValue())) {
                Store.delete(MENU, row.getPkValue());
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    /** Removes the app with its function packets and menus. */
    public static Map<String, Object> deleteApp(String appId) {
        Map<String, Object> result = new HashMap<>();
        if (!Store.delete(APP, appId)) {
            result.put("result", "fail");
            result.put("message", "应用不存在:" + appId);
            return result;
        }
        for (String entity : new String[] {UNIT, MENU}) {
            for (DynamicObject row : Store.select(entity, ofApp(appId), null)) {
                Store.delete(entity, row.getPkValue());
            }
        }
        result.put("result", "success");
        return result;
    }

    private static String text(LocaleString text) {
        return text == null ? null : text.getLocaleValue();
    }

    private static QFilter[] ofApp(String appId) {
        return new QFilter[] {new QFilter("bizappid", "=", appId)};
    }

    /** A new app's row, stamped with its creator and creation time (a copied app gets its own). */
    private static void saveNewApp(DynamicObject app) {
        DynamicObject row = Store.copy(app);
        for (String stamp : new String[] {"creater", "createdate", "modifier", "modifydate"}) {
            row.set(stamp, null);
        }
        Store.save(row);
    }

    /** Saves the app's row as it is changed. */
    public static Map<String, Object> save(DynamicObject app) {
        Store.save(app);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
