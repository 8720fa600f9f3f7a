/*
 * Looks up the business cloud whose number is nocode, either as its id or as the fully loaded
 * object. Nothing is cached: each call runs a fresh query, and getNoCodeCloudObj runs the id query
 * and then a separate load.
 */
package kd.bos.nocode.restapi.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口常用数据
 */
public final class RestApiServiceLocalCache {

    private static final String NOCODE_CLOUD = "nocode";

    private RestApiServiceLocalCache() {
    }

    /**
     * 低代码应用所属的云
     */
    public static String getNoCodeCloudId() {
        DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id",
            new QFilter[]{new QFilter("number", "=", NOCODE_CLOUD)});
        // A null query result becomes a null id instead of failing on getString.
        return cloud == null ? null : cloud.getString("id");
    }

    /**
     * 低代码应用所属的云（新建应用引用它）
     */
    public static DynamicObject getNoCodeCloudObj() {
        String id = getNoCodeCloudId();
        // Skips the load when no id was found, so callers get null for a missing cloud.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud");
    }
}
