/*
 * Contract for save handlers; match lets an implementation claim a request path, and the default
 * returns false, so it claims none.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 保存接口
 */
public interface SaveRestApiService {

    /**
     * 是否处理该路径的请求
     */
    default boolean match(String path) {
        return false;
    }

    RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param);
}
