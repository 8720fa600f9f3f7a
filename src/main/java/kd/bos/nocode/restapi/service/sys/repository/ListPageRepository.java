package kd.bos.nocode.restapi.service.sys.repository;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 列表每页行数的配置
 */
public interface ListPageRepository {

    /**
     * 用户在表单列表上的分页配置（含 pageSize），没有时为 null
     */
    DynamicObject getPageObj(String appId, String formId, long userId);
}
