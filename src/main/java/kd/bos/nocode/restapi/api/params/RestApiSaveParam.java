/*
 * Save parameters carrying the rows to write as a list of field maps; isEmptyOfDataList treats a
 * null list and an empty list alike.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;

/**
 * 保存参数
 */
public class RestApiSaveParam extends RestApiParam<List<Map<String, Object>>> {

    private List<Map<String, Object>> dataList;

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public boolean isEmptyOfDataList() {
        return dataList == null || dataList.isEmpty();
    }
}
