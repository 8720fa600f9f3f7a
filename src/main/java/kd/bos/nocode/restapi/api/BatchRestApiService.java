/*
 * Contract for batch operations: takes a RestApiBatchParam and returns per-item results wrapped in
 * RestApiServiceData.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiBatchResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 批量操作接口
 */
public interface BatchRestApiService {

    RestApiServiceData<RestApiBatchResult> execute(RestApiBatchParam param);
}
