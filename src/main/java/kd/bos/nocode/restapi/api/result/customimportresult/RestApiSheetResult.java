/*
 * Holds the sheet names of an uploaded workbook together with preview rows grouped by a string key
 * and a total count, as a plain mutable bean.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;

/**
 * 自定义导入：sheet 页与预览数据
 */
public class RestApiSheetResult {

    private List<String> sheetNames;

    private Map<String, List<ExcelRowMappingInformation>> previewData;

    /**
     * Set independently of previewData, so nothing here keeps the count and the number of preview
     * rows consistent.
     */
    private int totalCount;

    public List<String> getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public Map<String, List<ExcelRowMappingInformation>> getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Map<String, List<ExcelRowMappingInformation>> previewData) {
        this.previewData = previewData;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
