// Stand-in for the platform's kd.bos.metadata.devportal.AppMetadata: an app with its function packets and menus.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {

    private String id;

    private String bizappId;

    private LocaleString name;

    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    private final List<AppMenuElement> appMenus = new ArrayList<>();

    /** The app's metadata id, the parent of its top menus; a no-code app's id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    /** The menus by id (the same elements as the menu list). */
    public Map<String, AppMenuElement> getMapMenus() {
        Map<String, AppMenuElement> menus = new LinkedHashMap<>();
        for (AppMenuElement menu : appMenus) {
            menus.put(menu.getId(), menu);
        }
        return menus;
    }

    private DynamicObject bizApp;

    /** The app's bos_devportal_bizapp row, when the metadata is of a new app (saved with it). */
    public DynamicObject getBizApp() {
        return bizApp;
    }

    public void setBizApp(DynamicObject bizApp) {
        this.bizApp = bizApp;
    }
}
