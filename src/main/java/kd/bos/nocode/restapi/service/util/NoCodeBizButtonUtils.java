/*
 * Decides whether a business button is shown for one record. A button without an enable condition
 * is shown. Otherwise the record must be found by an exists query that combines the condition's
 * filters with the record's primary key.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务按钮工具
 */
public final class NoCodeBizButtonUtils {

    private NoCodeBizButtonUtils() {
    }

    /**
     * 按钮未设置启用条件，或该记录满足启用条件时可见
     */
    public static boolean isVisibleByEnableFilterSetting(NoCodeBizButtonAp bizButton, String formId, String pkId) {
        String enableFilter = bizButton.getEnableFilter();
        if (StringUtils.isBlank(enableFilter)) {
            return true;
        }
        // The string pkId is converted to the form's primary-key type, so the id filter compares
        // against a value of the stored type.
        Object pk = NcEntityTypeUtil.convertPKValueType(EntityMetadataCache.getDataEntityType(formId), pkId);
        // The id filter is appended to the parsed condition filters, so the query can match only
        // this record, and only when the record meets the condition.
        QFilter[] filters = ArrayUtils.add(FilterUtil.getQFilters(formId, enableFilter), new QFilter("id", "=", pk));
        return QueryServiceHelper.exists(formId, filters);
    }
}
