package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;

/**
 * 把配置的过滤行构建为过滤串
 */
public interface FilterBuilder {

    /**
     * 按表单字段构建
     */
    String buildFilter(List<FilterItem> filterRows, String entityNumber);

    /**
     * 不依赖表单构建（流程条件）
     */
    String buildFilter(List<FilterItem> filterRows);
}
