/*
 * Lists the interface error codes, each holding its status code as a string; for example ERROR
 * gives "500" and DATA_INVALID gives "1001".
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 接口错误码
 */
public enum RestApiErrorCode {

    HTTP_BAD_REQUEST("400"),
    DATA_INVALID("1001"),
    ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
