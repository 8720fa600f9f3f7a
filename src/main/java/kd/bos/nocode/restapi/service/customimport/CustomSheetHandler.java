/*
 * Parses the header row and up to 1000 following rows of one sheet, fed row by row by a SAX parse,
 * into preview data for field mapping. handleRow filters rows and stops at the first empty row, at
 * a missing header row, or at the first merged cell in the data area. The header row fixes the
 * column range [targetCol, endCol], and data rows are cut and padded to that range. Each cell is
 * matched to images anchored on it. endDocument stores the result as JSON in the distributed cache
 * for one hour and then pages it into ctx; createPreviewData(Map) rebuilds the same paging from a
 * cached copy.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.impt.AbstractNoCodeSheetHandler;

import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.SAXException;

/**
 * 自定义标准引入SheetHandler 与标准引入的SheetHandler不是同一个
 */
public class CustomSheetHandler extends AbstractNoCodeSheetHandler {

    //excel表格 填入字段名的行
    private int targetRow = 0;
    //excel表格 填入字段名的起始列
    private int targetCol = 0;

    //excel表格 填入字段名的结束列
    private int endCol = 0;

    //表头区域如果存在合并单元格，记录合并单元格的初始索引
    private int headMergedCellIndex = 16384;

    //excel表格合并单元格的最小行数据
    private int rowMergedCellIndex = 0;

    //excel表格数据无效行的索引
    private int nullLineIndex = 0;

    //上一个解析的行的索引
    private int lastRowNum = -1;

    /**
     * Supplies merged regions, pictures, page size and number, and the cache key parts, and
     * receives the total count and the current page of preview data.
     */
    private CustomImportContext ctx;

    //解析后的excel表格数据
    private Map<String, List<ExcelRowMappingInformation>> previewDataMap;

    /**
     * Part of the cache key; NoCodeExcelReader.getPreviewData builds its lookup key from the same
     * pieces.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    private static final String EXCEL_HEAD = "excelHead";
    private static final String EXCEL_ROW = "excelRow";

    /**
     * Same cache region name as NoCodeExcelReader, so entries written here can be read there.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    public CustomSheetHandler() {
    }

    /**
     * Both limits start one past the last allowed row: with targetRow 2 they are 1003, so at most
     * the header plus rows 3..1002 (1000 data rows) are kept.
     */
    public CustomSheetHandler(CustomImportContext ctx, int targetRow, int targetCol) {
        this.ctx = ctx;
        this.targetRow = targetRow;
        this.targetCol = targetCol;
        this.rowMergedCellIndex = targetRow + 1001;
        this.nullLineIndex = targetRow + 1001;
        this.lastRowNum = targetRow - 1;
    }

    /**
     * 标准引入解析单行excel表格数据
     * 1.headMergedCellIndex初始索引值为表格最大列数，所以列索引循环内 如果获取到数据 则说明headMergedCellIndex肯定不是真实的索引
     * 只有读取到 列值为空 或者 列索引等于headMergedCellIndex时表示 表头有合并单元格 此时结束解析。
     * 合并单元格区域内的表头内容不做解析显示。
     *
     * @param row
     */
    @Override public void handleRow(SheetHandler.ParsedRow row) {
        // SAX delivers rows in ascending order, and rows absent from the file are not delivered at
        // all.
        int currRowNum = row.getRowNum();
        //超过1000行无需解析，直接中断解析
        if (currRowNum < targetRow || currRowNum > 1001 + targetRow || currRowNum >= nullLineIndex) {
            return;
        }
        //文件中不存在的表头行（空的表头行）同空行
        if (currRowNum > targetRow && lastRowNum < targetRow) {
            // lastRowNum is still targetRow - 1, so the header row never arrived; setting
            // nullLineIndex to targetRow rejects every later row.
            nullLineIndex = targetRow;
            return;
        }
        // Only rows that pass the two checks above advance this; it is used only to tell whether
        // the header row was seen.
        lastRowNum = currRowNum;

        //excel表格解析获取的行数据
        Map<Integer, String> rowData = row.getData();
        //空行
        if (CollectionUtil.isEmpty(rowData)) {
            // The first empty row ends the table: every row at or after it is dropped by the first
            // check.
            nullLineIndex = currRowNum;
            return;
        }
        //移除点targetCol列小的数据
        rowData.keySet().removeIf(index -> index < targetCol);
        //表头在起始列及其后没有数据，同空行
        if (currRowNum == targetRow && rowData.isEmpty()) {
            // nullLineIndex equal to targetRow also blocks all data rows, so no preview rows are
            // produced.
            nullLineIndex = currRowNum;
            return;
        }
        //数据行(合并单元格的起始行)以后的不需要解析
        if (currRowNum > targetRow && currRowNum >= rowMergedCellIndex) {
            // rowMergedCellIndex is lowered by setRowMergedCellIndex when the header is processed,
            // so data rows from the first merged region in the header columns onward are skipped.
            return;
        }
        //保存解析数据,默认为前台请求的第一页数据
        buildPreviewData(row);
    }

    private void buildPreviewData(SheetHandler.ParsedRow row) {
        // Created lazily on the first accepted row; if none is accepted, endDocument creates the
        // empty structure instead.
        if (previewDataMap == null) {
            previewDataMap = new LinkedHashMap<>();
            List<ExcelRowMappingInformation> excelRowInformations = new LinkedList<>();
            List<ExcelRowMappingInformation> excelHeadInformations = new LinkedList<>();
            previewDataMap.put(EXCEL_HEAD, excelHeadInformations);
            previewDataMap.put(EXCEL_ROW, excelRowInformations);
        }
        int currRowNum = row.getRowNum();
        Map<Integer, String> rowData = row.getData();
        Map<String, CellMappingInformation> cellInfors = new LinkedHashMap<>();
        // 处理表头
        if (currRowNum == targetRow) {
            // Header processing also sets endCol and rowMergedCellIndex, which later data rows
            // depend on.
            rowData = collateTableHead(rowData);
            ExcelRowMappingInformation excelHeadInformation = buildRowPreviewData(currRowNum, rowData, cellInfors);
            excelHeadInformation.setRowSeq(String.valueOf(currRowNum));
            previewDataMap.get(EXCEL_HEAD).add(excelHeadInformation);
        } else {
            // Runs after the header row because rows before targetRow are rejected and rows arrive
            // in order, so endCol is already set.
            rowData = setDefault(rowData);
            ExcelRowMappingInformation excelRowInformation = buildRowPreviewData(currRowNum, rowData, cellInfors);
            excelRowInformation.setRowSeq(String.valueOf(currRowNum));
            previewDataMap.get(EXCEL_ROW).add(excelRowInformation);
        }

    }

    /**
     * Builds one entry per cell, keyed by the column index as a string. For each cell it scans
     * every picture for one anchored at this row and column, so the cost grows with cells times
     * pictures.
     */
    private ExcelRowMappingInformation buildRowPreviewData(int rowIndex, Map<Integer, String> rowData, Map<String, CellMappingInformation> cellInfors) {
        Set<Integer> keys = rowData.keySet();
        for (Integer key : keys) {
            CellMappingInformation cellMappingInformation = new CellMappingInformation(String.valueOf(key), rowData.get(key));
            cellInfors.put(String.valueOf(key), cellMappingInformation);
            Set<PictureInformation> pictureInformations = ctx.getPictureInformations();
            Set<PictureInformation> cellpics = new LinkedHashSet<>();
            for (PictureInformation pictureInformation : pictureInformations) {
                if (rowIndex == pictureInformation.getCurRow() && key.equals(pictureInformation.getCurCol())) {
                    cellpics.add(pictureInformation);
                }
            }
            cellMappingInformation.setPictureInformations(cellpics);
        }
        return new ExcelRowMappingInformation(cellInfors);
    }

    /**
     * Keeps the smallest first column of any merged region that starts on the header row at or
     * after targetCol; with no such region the 16384 sentinel stays, which is beyond every column
     * index of an xlsx sheet.
     */
    private void setHeadMergedCellIndex() {
        List<CellRangeAddress> mergedRegions = ctx.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            if (firstRow == targetRow && firstColumn >= targetCol) {
                headMergedCellIndex = Math.min(headMergedCellIndex, firstColumn);
            }
        }
    }

    /**
     * Takes the smallest first row of any merged region that starts at or below the header and
     * begins within the header columns targetCol..endCol. It must run after endCol is set.
     */
    private void setRowMergedCellIndex() {
        List<CellRangeAddress> mergedRegions = ctx.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            if (firstRow >= targetRow && firstColumn >= targetCol && firstColumn <= endCol) {
                rowMergedCellIndex = Math.min(rowMergedCellIndex, firstRow);
            }
        }
    }

    //过滤出真实表头
    private Map<Integer, String> collateTableHead(Map<Integer, String> rowData) {
        Map<Integer, String> realHead = new LinkedHashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        // The last key in the map's iteration order is taken as the rightmost column; the map is
        // non-empty because handleRow returns earlier for an empty header.
        Integer maxCol = integers[integers.length - 1];
        endCol = maxCol;
        //查找表格头是否存在合并单元格
        setHeadMergedCellIndex();
        // Example: with targetCol 1 and cells {1:"A",2:"B",3:"",4:"D"}, the loop stops at 3, so
        // endCol is 2 and only columns 1 and 2 form the header. A merged cell starting at column 2
        // would stop it at 2 instead.
        for (int i = targetCol; i <= maxCol; i++) {
            String colVal = rowData.get(i);
            if (StringUtils.isBlank(colVal) || i == headMergedCellIndex) {
                endCol = i - 1;
                break;
            }
            realHead.put(i, colVal);
        }
        //查找数据行是否存在合并单元格
        setRowMergedCellIndex();
        return realHead;
    }

    //行数据有空值 返回空字符串
    private Map<Integer, String> setDefault(Map<Integer, String> rowData) {
        // Keeps only columns targetCol..endCol and fills gaps with "". Example: with range 1..3,
        // {1:"x",3:"z",5:"w"} becomes {1:"x",2:"",3:"z"}. It also inserts the blanks into the
        // caller's map.
        Map<Integer, String> realRowData = new LinkedHashMap<>(rowData.size());
        for (int i = targetCol; i <= endCol; i++) {
            rowData.putIfAbsent(i, "");
            realRowData.put(i, rowData.get(i));
        }
        return realRowData;
    }

    //将解析数据缓存
    @Override public void endDocument() throws SAXException {
        super.endDocument();
        //没有表头（目标行及其后无数据或表头为空）时为空的预览数据
        if (previewDataMap == null) {
            previewDataMap = new LinkedHashMap<>();
            previewDataMap.put(EXCEL_HEAD, new LinkedList<>());
            previewDataMap.put(EXCEL_ROW, new LinkedList<>());
        }
        // The key combines file URL, sheet name and the header row and column, so a different
        // header position gets its own entry.
        cache.put(ctx.getUrl() + PREVIEW_DATA + ctx.getSheetName() + "_row_" + ctx.getRow() + "_col_" + ctx.getCol(),
                SerializationUtils.toJsonString(previewDataMap), 1, TimeUnit.HOURS);
        createPreviewData();
    }

    //从缓存中读取数据 组装给前端
    public void createPreviewData(Map<String, List<ExcelRowMappingInformation>> cacheData) {
        // The cached map came from JSON parsed as a plain Map, so each list is serialized again
        // and parsed as ExcelRowMappingInformation to get typed entries before paging.
        this.previewDataMap = cacheData;
        //字符串转换
        List<ExcelRowMappingInformation> headInformations = SerializationUtils.fromJsonStringToList(
                SerializationUtils.toJsonString(cacheData.get(EXCEL_HEAD)), ExcelRowMappingInformation.class);
        List<ExcelRowMappingInformation> rowInformations = SerializationUtils.fromJsonStringToList(
                SerializationUtils.toJsonString(cacheData.get(EXCEL_ROW)), ExcelRowMappingInformation.class);
        this.previewDataMap.replace(EXCEL_HEAD, headInformations);
        this.previewDataMap.replace(EXCEL_ROW, rowInformations);
        createPreviewData();
    }

    /**
     * 将解析的数据进行分页，存入ctx中，用于前端创建映射字段
     */
    private void createPreviewData() {
        int pageSize = ctx.getPageSize();
        int pageNo = ctx.getPageNo();
        // Pages are 1-based. Example: 25 rows, page size 10, page 3 gives startRow 20 and endRow
        // 25, so 5 rows. A page past the end gives startRow ≥ endRow and an empty list.
        int excelDataTotal = previewDataMap.get(EXCEL_ROW).size();
        ctx.setTotalCount(excelDataTotal);
        int pageTotal = excelDataTotal / pageSize;
        if (excelDataTotal % pageSize != 0) {
            pageTotal++;
        }
        int startRow = pageSize * (pageNo - 1);
        int endRow = Math.min(pageSize * pageNo, excelDataTotal);
        Map<String, List<ExcelRowMappingInformation>> previewData = new LinkedHashMap<>();
        // The header list goes into every page, not only the first.
        previewData.put(EXCEL_HEAD, previewDataMap.get(EXCEL_HEAD));
        List<ExcelRowMappingInformation> rowList = new LinkedList<>();
        for (int i = startRow; i < endRow; i++) {
            rowList.add(previewDataMap.get(EXCEL_ROW).get(i));
        }
        previewData.put(EXCEL_ROW, rowList);
        ctx.setPreviewData(previewData);
    }

}
