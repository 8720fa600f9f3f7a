/*
 * Looks up a user's list page-size setting in the list configuration entity, matching app, form
 * and user exactly.
 */
package kd.bos.nocode.restapi.service.sys.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分页配置存于 bos_nocode_list_config（appid、formid、userid、pageSize）
 */
public class ListPageRepositoryImpl implements ListPageRepository {

    private static final String LIST_CONFIG = "bos_nocode_list_config";

    @Override
    public DynamicObject getPageObj(String appId, String formId, long userId) {
        QFilter filter = new QFilter("appid", "=", appId).and(new QFilter("formid", "=", formId))
            .and(new QFilter("userid", "=", userId));
        // Only pageSize is loaded; without a matching record the result is null, so any default is
        // up to the caller.
        return BusinessDataServiceHelper.loadSingle(LIST_CONFIG, "pageSize", filter.toArray());
    }
}
