/*
 * Totals and per-record results of a batch operation. Unlike RestApiSaveResult, nothing here
 * derives the counts from the list: successCount and failCount are whatever the caller sets, and
 * result is null until set.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * 批量操作结果
 */
public class RestApiBatchResult {

    private int successCount;

    private int failCount;

    private List<RestApiBatchItemData> result;

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<RestApiBatchItemData> getResult() {
        return result;
    }

    public void setResult(List<RestApiBatchItemData> result) {
        this.result = result;
    }
}
