/*
 * Aggregates per-record save outcomes: the of factories concatenate the given item lists and count
 * successes and failures from each item's billStatus. Setters can later overwrite the counts or
 * the list without any recount.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存结果
 */
public class RestApiSaveResult {

    private int successCount;

    private int failCount;

    private List<RestApiSaveItemData> result = new ArrayList<>();

    private Map<String, Object> extra = new HashMap<>();

    public static RestApiSaveResult of(List<RestApiSaveItemData> items) {
        // Same as the two-list form with no updates.
        return of(items, new ArrayList<>());
    }

    /**
     * Inserts come first, then updates, each in the order given. Example: two inserts (true,
     * false) and one update (true) give a result of size 3, successCount 2 and failCount 1.
     */
    public static RestApiSaveResult of(List<RestApiSaveItemData> insertItems, List<RestApiSaveItemData> updateItems) {
        RestApiSaveResult saveResult = new RestApiSaveResult();
        // A null list makes addAll throw NullPointerException.
        saveResult.result.addAll(insertItems);
        saveResult.result.addAll(updateItems);
        for (RestApiSaveItemData item : saveResult.result) {
            if (item.isBillStatus()) {
                saveResult.successCount++;
            } else {
                saveResult.failCount++;
            }
        }
        return saveResult;
    }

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

    public List<RestApiSaveItemData> getResult() {
        return result;
    }

    public void setResult(List<RestApiSaveItemData> result) {
        this.result = result;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
