/*
 * Result of a custom import: whether it succeeded, a message, and an error report URL string, all
 * stored as given, with success defaulting to false and the strings to null.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

/**
 * 自定义导入：导入结果
 */
public class RestApiCustomImportResult {

    private boolean success;

    private String message;

    private String errorReportUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorReportUrl() {
        return errorReportUrl;
    }

    public void setErrorReportUrl(String errorReportUrl) {
        this.errorReportUrl = errorReportUrl;
    }
}
