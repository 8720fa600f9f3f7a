/*
 * One page of query results with the total count, a last-page flag, the page number and size, and
 * an extra map for additional values.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表查询结果
 */
public class RestApiQueryResult {

    private List<Map<String, Object>> rows;

    /**
     * Set by the caller; nothing here ties lastPage to totalCount, pageNo and pageSize.
     */
    private int totalCount;

    private boolean lastPage;

    private int pageNo;

    private int pageSize;

    /**
     * extra has no setter and starts as an empty HashMap, so callers add entries through getExtra
     * and it is never null.
     */
    private Map<String, Object> extra = new HashMap<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
