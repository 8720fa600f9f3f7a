/*
 * Carries the state of one Excel read for custom import. The URL, sheet name, start position and
 * paging values are fixed at construction. The total count, preview rows, merged regions and
 * pictures stay mutable through setters and are read back by whoever holds the context.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 一次读取 excel 的上下文：读取位置（行列从0开始）、分页、合并单元格、图片及读取结果
 */
public class CustomImportContext {

    private final String url;

    private final String sheetName;

    private final int row;

    private final int col;

    /**
     * Paging values are stored without validation; nothing here checks that pageSize or pageNo are
     * positive.
     */
    private final int pageSize;

    private final int pageNo;

    /**
     * Zero until setTotalCount is called.
     */
    private int totalCount;

    /**
     * Null until set, unlike the merged regions and pictures, which start as empty collections.
     */
    private Map<String, List<ExcelRowMappingInformation>> previewData;

    /**
     * Starts empty so callers can add to it directly; the setter replaces the list rather than
     * merging into it.
     */
    private List<CellRangeAddress> mergedRegions = new ArrayList<>();

    /**
     * LinkedHashSet keeps insertion order and holds equal pictures only once.
     */
    private Set<PictureInformation> pictureInformations = new LinkedHashSet<>();

    /**
     * No argument is checked; a null url or sheet name is stored as given.
     */
    public CustomImportContext(String url, String sheetName, int row, int col, int pageSize, int pageNo) {
        this.url = url;
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.pageSize = pageSize;
        this.pageNo = pageNo;
    }

    public String getUrl() {
        return url;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, List<ExcelRowMappingInformation>> getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Map<String, List<ExcelRowMappingInformation>> previewData) {
        this.previewData = previewData;
    }

    public List<CellRangeAddress> getMergedRegions() {
        // Returns the live list, so additions made through the getter change this context.
        return mergedRegions;
    }

    public void setMergedRegions(List<CellRangeAddress> mergedRegions) {
        this.mergedRegions = mergedRegions;
    }

    public Set<PictureInformation> getPictureInformations() {
        // Returns the live set, so pictures added through the getter stay in this context.
        return pictureInformations;
    }

    public void setPictureInformations(Set<PictureInformation> pictureInformations) {
        this.pictureInformations = pictureInformations;
    }
}
