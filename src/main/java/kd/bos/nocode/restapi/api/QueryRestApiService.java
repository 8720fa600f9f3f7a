/*
 * Contract for query handlers; match lets an implementation claim a request path, and the default
 * implementation claims none by returning false.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 查询接口
 */
public interface QueryRestApiService {

    /**
     * 是否处理该路径的请求
     */
    default boolean match(String path) {
        return false;
    }

    RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param);
}
