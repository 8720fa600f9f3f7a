/*
 * Streams one sheet of an xlsx workbook through SAX callbacks and passes each finished row to the
 * subclass's handleRow as a ParsedRow of a zero-based row number and a column-to-text map.
 * startElement tracks the current row and cell, characters collects text only inside v or t
 * elements, and endElement converts the cell's raw text and stores it. The shared strings table
 * must be set before any cell of type s is parsed. The styles table is optional and only enables
 * date detection. Setting interrupt stops further handleRow calls.
 */
package kd.bos.nocode.restapi.service.impt;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.impt.SheetHandler;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 无代码引入的 sheet 流式解析（SAX）：逐行交给 handleRow，行列号从0开始，只含非空单元格（按列升序）。
 * 日期单元格转为 yyyy-MM-dd（有时间时 yyyy-MM-dd HH:mm:ss），其余数值按原值输出。
 */
public abstract class AbstractNoCodeSheetHandler extends DefaultHandler {

    private SharedStringsTable sharedStringsTable;

    private StylesTable stylesTable;

    private String sheetName;

    private final Map<String, CommentsTable> sheetComments = new HashMap<>();

    /** 子类置为 true 后不再处理后续行 */
    protected boolean interrupt;

    /**
     * Starts at -1 so that a first row with no r attribute becomes row 0 by incrementing.
     */
    private int rowNum = -1;

    /**
     * A TreeMap keeps columns in ascending order, and a new map is made for each row so every
     * ParsedRow owns its own data.
     */
    private Map<Integer, String> rowData;

    private int colNum = -1;

    private String cellType;

    private String cellStyle;

    private StringBuilder cellText;

    /**
     * True only between the start and end of a v or t element, so text in other children of a
     * cell, such as a formula in f, is not captured.
     */
    private boolean inText;

    public abstract void handleRow(SheetHandler.ParsedRow row);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Namespace-aware parsers fill localName; otherwise only qName is set.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("row".equals(name)) {
            String r = attributes.getValue("r");
            // The r attribute is 1-based, so r="5" gives rowNum 4; when it is absent, the row
            // number follows the previous one.
            rowNum = r == null ? rowNum + 1 : Integer.parseInt(r) - 1;
            rowData = new TreeMap<>();
            colNum = -1;
        } else if ("c".equals(name)) {
            String r = attributes.getValue("r");
            // CellReference turns a reference such as "C5" into column index 2; without r, the
            // column follows the previous cell of the row.
            colNum = r == null ? colNum + 1 : new CellReference(r).getCol();
            cellType = attributes.getValue("t");
            cellStyle = attributes.getValue("s");
            cellText = new StringBuilder();
        } else if (("v".equals(name) || "t".equals(name)) && cellText != null) {
            inText = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            cellText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("v".equals(name) || "t".equals(name)) {
            inText = false;
        } else if ("c".equals(name)) {
            String value = cellValue(cellText.toString());
            // Empty results are dropped, so rowData holds only non-empty cells.
            if (value != null && !value.isEmpty()) {
                rowData.put(colNum, value);
            }
            // Clearing cellText closes the cell so that later v or t elements outside a cell are
            // ignored.
            cellText = null;
        } else if ("row".equals(name) && !isInterrupt()) {
            handleRow(new SheetHandler.ParsedRow(rowNum, rowData));
        }
    }

    private String cellValue(String raw) {
        if (raw.isEmpty()) {
            return raw;
        }
        // For shared-string cells the raw text is an index into the shared strings table.
        if ("s".equals(cellType)) {
            return sharedStringsTable.getItemAt(Integer.parseInt(raw)).getString();
        }
        if ("b".equals(cellType)) {
            return "1".equals(raw) ? "TRUE" : "FALSE";
        }
        // Other explicit types, such as str or inlineStr, are returned as read.
        if (cellType != null && !"n".equals(cellType)) {
            return raw;
        }
        // A numeric cell with a style is tested for a date format and a valid Excel date serial;
        // without a style it is always treated as a plain number.
        if (stylesTable != null && cellStyle != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            double number = Double.parseDouble(raw);
            if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
                && DateUtil.isValidExcelDate(number)) {
                Date date = DateUtil.getJavaDate(number);
                // A fractional serial carries a time of day, so a serial ending in .5 formats with
                // 12:00:00, while a whole serial gives the date only.
                boolean hasTime = number != Math.floor(number);
                return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
            }
        }
        // The result is a plain decimal without exponent or trailing zeros, e.g. "1.50" becomes
        // "1.5" and "1E+3" becomes "1000".
        return new BigDecimal(raw).stripTrailingZeros().toPlainString();
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        // Keyed by sheet name; a second call with the same name replaces the earlier table.
        sheetComments.put(sheetName, comments);
    }

    public boolean isInterrupt() {
        return interrupt;
    }
}
