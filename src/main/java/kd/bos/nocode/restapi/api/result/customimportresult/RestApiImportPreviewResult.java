/*
 * Carries the response of a custom-import preview: a prompt message, an error flag, a total count
 * and the preview rows grouped by a string key. It is a plain mutable bean with one getter and
 * setter per field, and nothing here checks that the count matches the rows.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;

/**
 * 自定义导入：导入预览
 */
public class RestApiImportPreviewResult {

    private String promptMessage;

    private boolean importDataError;

    private int totalCount;

    /**
     * Keyed by string, each value a list of row mappings; it stays null until the setter is
     * called, so readers must handle a missing map.
     */
    private Map<String, List<ExcelRowMappingInformation>> importpreviewData;

    public String getPromptMessage() {
        return promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    public boolean isImportDataError() {
        return importDataError;
    }

    public void setImportDataError(boolean importDataError) {
        this.importDataError = importDataError;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, List<ExcelRowMappingInformation>> getImportpreviewData() {
        return importpreviewData;
    }

    public void setImportpreviewData(Map<String, List<ExcelRowMappingInformation>> importpreviewData) {
        this.importpreviewData = importpreviewData;
    }
}
