/*
 * Single-row query result: one row map, null until set, and an int total count that defaults to 0.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Map;

/**
 * 单行查询结果
 */
public class RestApiQuerySingleResult {

    private Map<String, Object> row;

    private int totalCount;

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
