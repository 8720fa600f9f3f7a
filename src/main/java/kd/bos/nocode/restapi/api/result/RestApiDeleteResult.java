/*
 * Outcome of a delete: success, failure and total counts, a filter string, and one
 * RestBaseFilterItemData per record. The counts are long values set independently by the caller;
 * nothing here checks that successCount plus failCount equals totalCount or the list size, and
 * result is null until set.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * 删除结果
 */
public class RestApiDeleteResult {

    private long successCount;

    private long failCount;

    private String filter;

    private long totalCount;

    private List<RestBaseFilterItemData> result;

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result;
    }
}
