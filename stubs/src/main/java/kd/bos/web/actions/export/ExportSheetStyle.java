// Stand-in for the platform's kd.bos.web.actions.export.ExportSheetStyle: cell styles of exported sheets.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final Workbook workbook;

    public ExportSheetStyle(Workbook workbook) {
        this.workbook = workbook;
    }

    /** A bold title on grey. */
    public CellStyle getTitleStyle() {
        CellStyle style = getTextStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /** Plain text, top aligned. */
    public CellStyle getTextStyle() {
        CellStyle style = workbook.createCellStyle();
        style.setVerticalAlignment(VerticalAlignment.TOP);
        return style;
    }
}
