/*
 * Counts, per application id, the user-behavior records that the current user created at or after
 * a given time. It reads the same entity that SysLogServiceHelper.clickApp writes to.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.SysLogServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户行为统计
 */
public final class UserBehaviorStatHelper {

    private UserBehaviorStatHelper() {
    }

    /**
     * 当前用户自某时起打开各应用的次数
     */
    public static Map<String, Long> countUsedAppId(LocalDateTime since) {
        QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId())
            .and(new QFilter("createdate", ">=", Timestamp.valueOf(since)));
        Map<String, Long> counts = new HashMap<>();
        for (DynamicObject record : QueryServiceHelper.query(SysLogServiceHelper.USER_BEHAVIOR, "appid", new QFilter[]{filter})) {
            // Each matching record adds 1 to its appid's count, so three opens of one app give
            // {appid: 3}; with no matching records the map is empty.
            counts.merge(record.getString("appid"), 1L, Long::sum);
        }
        return counts;
    }
}
