/*
 * Writes the user-behavior records that UserBehaviorStatHelper later counts per application.
 */
package kd.bos.nocode.restapi.service.sys;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户行为记录：打开应用等，供常用应用统计
 */
public final class SysLogServiceHelper {

    public static final String USER_BEHAVIOR = "bos_nocode_userbehavior";

    private SysLogServiceHelper() {
    }

    /**
     * 记录当前用户此刻打开了应用
     */
    public static void clickApp(String appId) {
        // Each call saves one new record with the current user and the app id, so opening an app
        // twice gives two records; no time field is set here.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(USER_BEHAVIOR);
        record.set("userid", RequestContext.get().getCurrUserId());
        record.set("appid", appId);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
