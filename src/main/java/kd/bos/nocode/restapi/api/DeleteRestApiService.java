/*
 * Contract for deletes: takes a RestApiDeleteParam and returns counts and per-record outcomes
 * wrapped in RestApiServiceData.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 删除接口
 */
public interface DeleteRestApiService {

    RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param);
}
