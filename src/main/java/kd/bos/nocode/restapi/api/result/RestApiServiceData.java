/*
 * Immutable outcome of a REST service call: success flag, response, elapsed time, status code,
 * message and exception. The factories fill the status code: "0" for success, the DATA_INVALID
 * code for of(false, ...), or a code the caller gives to ofFalse.
 */
package kd.bos.nocode.restapi.api.result;

import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * 服务执行结果：是否成功、状态码、提示信息、耗时和响应体
 */
public class RestApiServiceData<T> {

    private static final String SUCCESS_CODE = "0";

    private boolean success;

    private RestApiResponse<T> response;

    private long timeCost;

    private String statusCode;

    private String message;

    private Exception exception;

    public RestApiServiceData(boolean success, RestApiResponse<T> response, long timeCost, String statusCode,
                              String message, Exception exception) {
        this.success = success;
        this.response = response;
        this.timeCost = timeCost;
        this.statusCode = statusCode;
        this.message = message;
        this.exception = exception;
    }

    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long timeCost) {
        // Success always carries code "0" with no message or exception.
        return new RestApiServiceData<>(true, response, timeCost, SUCCESS_CODE, null, null);
    }

    /**
     * Elapsed time is endTime - startTime; with 1000 and 1250 the cost is 250, in whatever unit
     * the caller used.
     */
    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long startTime, long endTime) {
        return ofTrue(response, endTime - startTime);
    }

    public static <T> RestApiServiceData<T> ofFalse(String statusCode, String message, RestApiResponse<T> response,
                                                    long timeCost) {
        // No factory sets the exception; only the public constructor can.
        return new RestApiServiceData<>(false, response, timeCost, statusCode, message, null);
    }

    public static <T> RestApiServiceData<T> of(boolean success, RestApiResponse<T> response, long timeCost) {
        // On failure the message stays null and the code comes from RestApiErrorCode.DATA_INVALID.
        return success ? ofTrue(response, timeCost) : new RestApiServiceData<>(false, response, timeCost,
            RestApiErrorCode.DATA_INVALID.getStatusCode(), null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public RestApiResponse<T> getResponse() {
        return response;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
