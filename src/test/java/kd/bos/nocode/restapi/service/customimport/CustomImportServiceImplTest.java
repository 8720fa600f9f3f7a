/*
 * Drives the custom Excel import endpoints through the test gateway on the expense seed. upload
 * builds a real .xlsx with POI and registers it, then getsheet, datapreview, getpropertyconfig,
 * impreview, dataimport and clear are posted and their JSON is checked. impreview tags each row as
 * new, replace or error, and dataimport is always preceded by an impreview of the same file and
 * form. Column keys in cellInfors are absolute 0-based sheet columns, while row and col in
 * requests count from 1.
 */
package kd.bos.nocode.restapi.service.customimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.TestGateway;

class CustomImportServiceImplTest {

    /**
     * A header plus five rows. Dates that match upload's pattern become date cells; the third data
     * row's date does not match, so it is written as text. The last row has a blank title.
     */
    private static final Object[][] EXPENSES = {
        {"标题", "金额", "日期", "类别", "申请人"},
        {"办公椅", 1200, "2026-04-01", "办公", "张三"},
        {"北京出差", 1500.5, "2026-01-05", "差旅", "张三"},
        {"周年庆", 800, "2026-02-30", "招待", "管理员"},
        {"培训费", 300, "2026-05-06", "培训", "管理员"},
        {"", 50, "2026-06-01", "办公", "孙七"}};

    /**
     * Maps columns 0 to 4, for a sheet written from its first column.
     */
    private static final String CONFIG = config(0);

    private final TestGateway gateway = TestGateway.seed("expense");

    /**
     * JUnit gives each test a fresh temporary directory.
     */
    @TempDir
    File dir;

    /** An .xlsx typed as a person would: the rows from the given row and column, dates as date cells. */
    private String upload(int firstRow, int firstCol, Object[][] rows, boolean extras) throws IOException {
        // A second upload in the same test overwrites this file, so each file is registered with
        // the gateway right after it is written.
        File file = new File(dir, "import.xlsx");
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("报销");
            // One data format index is shared by all date cells.
            short dateFormat = book.createDataFormat().getFormat("yyyy-mm-dd");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(firstRow + r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object value = rows[r][c];
                    // Numbers become numeric cells, so 1500.5 is read back as 1500.5 and 1200 as a
                    // number.
                    if (value instanceof Number) {
                        row.createCell(firstCol + c).setCellValue(((Number) value).doubleValue());
                    } else if (value.toString().matches("2026-0[1-6]-0\\d")) {
                        row.createCell(firstCol + c).setCellValue(java.sql.Date.valueOf(value.toString()));
                        // Each date cell gets a new style carrying the yyyy-mm-dd format; without
                        // one, POI would show the raw date serial number.
                        row.getCell(firstCol + c).setCellStyle(book.createCellStyle());
                        row.getCell(firstCol + c).getCellStyle().setDataFormat(dateFormat);
                    } else {
                        row.createCell(firstCol + c).setCellValue(value.toString());
                    }
                }
            }
            // extras adds what the reader must cope with: a picture anchored at row 1, column 0
            // (the first data cell under a header at row 0), a merged total row right after the
            // data, a row beyond it, and a second, empty sheet.
            if (extras) {
                Drawing<?> drawing = sheet.createDrawingPatriarch();
                ClientAnchor anchor = book.getCreationHelper().createClientAnchor();
                anchor.setRow1(1);
                anchor.setCol1(0);
                drawing.createPicture(anchor, book.addPicture(new byte[] {1, 2, 3}, Workbook.PICTURE_TYPE_PNG));
                sheet.createRow(firstRow + rows.length).createCell(firstCol).setCellValue("合计");
                sheet.addMergedRegion(new CellRangeAddress(firstRow + rows.length, firstRow + rows.length, firstCol, firstCol + 1));
                sheet.createRow(firstRow + rows.length + 1).createCell(firstCol).setCellValue("不读");
                book.createSheet("说明");
            }
            book.write(out);
        }
        // The gateway's upload step stores the file and answers with the fileUrl that every later
        // request names.
        return gateway.call("{'upload':'" + file.getAbsolutePath() + "'}").getString("fileUrl");
    }

    /** Maps the five columns from the given one to title, amount, billdate, category, applicant. */
    private static String config(int first) {
        // Each \\' in the source becomes \', and TestGateway turns every ' into ", leaving \"
        // escapes inside the config string. seq is the absolute column index. category may add
        // missing options, and applicant is matched by name.
        return String.format("{\\'title\\':{\\'seq\\':%d},\\'amount\\':{\\'seq\\':%d},\\'billdate\\':{\\'seq\\':%d},"
            + "\\'category\\':{\\'seq\\':%d,\\'dataAutoOptions\\':true},"
            + "\\'applicant\\':{\\'seq\\':%d,\\'billMatchCond\\':\\'name\\'}}", first, first + 1, first + 2, first + 3,
            first + 4);
    }

    private JSONObject post(String action, String body) {
        // The body is raw JSON in the single-quote form that TestGateway accepts.
        return gateway.call("{'method':'POST','url':'/customimport/" + action + "','body':" + body + "}");
    }

    private JSONObject preview(String url, int row, int col, String config) {
        // This overload matches existing bills by title.
        return preview(url, row, col, "title", config);
    }

    /** impreview matching existing bills by the given fields (comma-separated). */
    private JSONObject preview(String url, int row, int col, String updateConds, String config) {
        // updateCond is a JSON array inside a string, so title,amount becomes ["title","amount"]
        // after the quote replacement.
        return post("impreview", "{'fileUrl':'" + url + "','sheetName':'报销','formId':'expense','row':" + row
            + ",'col':" + col + ",'pageSize':10,'pageNo':1,'isNeedMsg':true,'isUpdate':true,"
            + "'updateCond':'[\\'" + updateConds.replace(",", "\\',\\'") + "\\']','config':'" + config + "'}");
    }

    private JSONObject datapreview(String url, String sheet, int row, int col) {
        return post("datapreview", "{'fileUrl':'" + url + "','sheetName':'" + sheet + "','row':" + row + ",'col':"
            + col + ",'pageSize':10,'pageNo':1}");
    }

    /**
     * Concatenates every row's rowTag, so a whole preview can be compared as one string.
     */
    private static String tags(JSONObject rows) {
        String tags = "";
        for (int i = 0; i < rows.getJSONArray("excelRow").size(); i++) {
            tags += cell(rows, i, "rowTag");
        }
        return tags;
    }

    private static String cell(JSONObject data, int row, String key) {
        return data.getJSONArray("excelRow").getJSONObject(row).getJSONObject("cellInfors").getJSONObject(key)
            .getString("cellValue");
    }

    @Test
    void getsheetListsTheSheetsAndPreviewsTheFirstWithItsPictures() throws IOException {
        String url = upload(0, 0, EXPENSES, true);
        JSONObject data = post("getsheet", "{'fileUrl':'" + url + "'}").getJSONObject("data");
        // Reading the upload leaves POI's minimum inflate ratio at 0.01.
        assertEquals(0.01d, ZipSecureFile.getMinInflateRatio());
        assertEquals("[\"报销\",\"说明\"]", data.getJSONArray("sheetNames").toJSONString());
        // Five data rows are counted; the merged total row and the row after it are not.
        assertEquals(5, data.getIntValue("totalCount"));
        JSONObject preview = data.getJSONObject("previewData");
        // Keys are 0-based sheet columns: key 4 is the fifth header cell, key 2 the date, and key
        // 1 the amount.
        assertEquals("申请人", preview.getJSONArray("excelHead").getJSONObject(0).getJSONObject("cellInfors")
            .getJSONObject("4").getString("cellValue"));
        assertEquals("2026-04-01", cell(preview, 0, "2"));
        assertEquals("1500.5", cell(preview, 1, "1"));
        // The picture anchored at row 1, column 0 lands on the first data row's key-0 cell and is
        // stored as a .png holding the three bytes written.
        JSONArray pictures = preview.getJSONArray("excelRow").getJSONObject(0).getJSONObject("cellInfors")
            .getJSONObject("0").getJSONArray("pictureInformations");
        assertEquals(1, pictures.size());
        assertTrue(pictures.getJSONObject(0).getString("url").endsWith(".png"));
        assertEquals(3, FileServiceFactory.getImageFileService().getInputStream(pictures.getJSONObject(0)
            .getString("url")).available());
    }

    @Test
    void datapreviewReadsAPageBelowALaterHeaderUpToTheFirstMergedRow() throws IOException {
        // Data starts at 0-based row 2, column 1, so the header is requested as row 3, column 2,
        // counting from 1. Page 2 of size 2 holds the third and fourth data rows, and the title
        // sits under key 1, its absolute column.
        String url = upload(2, 1, EXPENSES, true);
        JSONObject data = post("datapreview", "{'fileUrl':'" + url + "','sheetName':'报销','row':3,'col':2,"
            + "'pageSize':2,'pageNo':2}").getJSONObject("data");
        assertEquals(5, data.getIntValue("totalCount"));
        JSONObject preview = data.getJSONObject("previewData");
        assertEquals(2, preview.getJSONArray("excelRow").size());
        assertEquals("周年庆", cell(preview, 0, "1"));
    }

    @Test
    void datapreviewOfAnAreaWithoutAHeaderIsEmpty() throws IOException {
        String url = upload(2, 1, EXPENSES, true);
        // an empty sheet; a header row left empty (not in the file); a header row with cells left of the column only
        for (JSONObject response : new JSONObject[] {datapreview(url, "说明", 1, 1), datapreview(url, "报销", 1, 1),
            datapreview(url, "报销", 3, 7)}) {
            // Column 7 counted from 1 is 0-based column 6, to the right of the header cells at 1
            // to 5. In each case the result is a zero count with no rows, rather than an error.
            assertEquals(0, response.getJSONObject("data").getIntValue("totalCount"));
            assertEquals(0, response.getJSONObject("data").getJSONObject("previewData").getJSONArray("excelRow").size());
        }
    }

    @Test
    void getpropertyconfigDescribesTheFieldsOfTheForm() {
        // Lists the form's fields with their types, including system fields such as the creator
        // and the lock status.
        JSONArray fields = post("getpropertyconfig", "{'fileUrl':'u','formId':'expense','isBack':false}")
            .getJSONArray("data");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            types.add(fields.getJSONObject(i).getString("id") + ":" + fields.getJSONObject(i).getString("fieldType"));
        }
        assertEquals("[nocodebillnofield:text, title:text, amount:number, billdate:date, category:combo, "
            + "applicant:user, nocodecreatorfield:creator, nocodecreatedatefield:date, lockstatus:combo]", types.toString());
        // The sixth field, applicant, offers name as its second match item, the one CONFIG uses.
        assertEquals("name", fields.getJSONObject(5).getJSONObject("config").getJSONArray("fieldItems")
            .getJSONObject(1).getString("id"));
    }

    @Test
    void impreviewTagsEachRowNewReplaceOrError() throws IOException {
        String url = upload(0, 0, EXPENSES, false);
        // The header is at row 1, column 1, counting from 1.
        JSONObject data = preview(url, 1, 1, CONFIG).getJSONObject("data");
        // Error rows 3 and 5 are the positions of the error tags among the data rows, counting
        // from 1.
        assertEquals("新增2条数据，替换1条数据；\n存在2条错误数据，错误行号分别是：3，5", data.getString("promptMessage"));
        assertTrue(data.getBooleanValue("importDataError"));
        JSONObject rows = data.getJSONObject("importpreviewData");
        assertEquals("新增替换错误新增错误", tags(rows));
        // The replaced row carries the id of the existing bill it matched by title.
        assertEquals("1001", rows.getJSONArray("excelRow").getJSONObject(1).getString("billId"));
        // The last row's applicant is not found, and the error is reported on its cell, key 4.
        assertEquals("关联表单不存在", rows.getJSONArray("excelRow").getJSONObject(4).getJSONObject("cellInfors")
            .getJSONObject("4").getString("errMessage"));
    }

    @Test
    void impreviewSplitsByASeparatorAsTyped() throws IOException {
        String url = upload(0, 0, EXPENSES, false);
        // Adds a '|' separator to the category and applicant settings; this time bills are matched
        // by category instead of title.
        String config = CONFIG.replace("true}", "true,\\'split\\':\\'|\\'}")
            .replace("name\\'}", "name\\',\\'split\\':\\'|\\'}");
        JSONObject rows = preview(url, 1, 1, "category", config).getJSONObject("data").getJSONObject("importpreviewData");
        assertEquals("替换替换错误新增错误", tags(rows));
        // selectValue holds the value of the option matched for the first row's category.
        assertEquals("2", rows.getJSONArray("excelRow").getJSONObject(0).getJSONObject("cellInfors").getJSONObject("3")
            .getString("selectValue"));
    }

    @Test
    void impreviewMatchesBillsByDateAndNumberWithBlankCells() throws IOException {
        // The second data row has a blank amount text cell, and the third a blank date text cell.
        String url = upload(0, 0, new Object[][] {EXPENSES[0], {"北京出差", 1000, "2026-01-05", "差旅", "张三"},
            {"打印纸", "", "2026-01-05", "办公", "张三"}, {"购买文具", 35.5, "", "办公", "张三"}}, false);
        JSONObject rows = preview(url, 1, 1, "billdate,amount", CONFIG).getJSONObject("data")
            .getJSONObject("importpreviewData");
        // Only the row with both the date and the amount filled matches bill 1001; the rows with a
        // blank match cell are tagged as new.
        assertEquals("替换新增新增", tags(rows));
        assertEquals("1001", rows.getJSONArray("excelRow").getJSONObject(0).getString("billId"));
    }

    @Test
    void impreviewsOfTwoUsersAtOnceEachGetTheirOwnResult() throws Exception {
        // Two files: the full sheet, which has errors, and a one-row sheet without any.
        String[] urls = {upload(0, 0, EXPENSES, false), upload(0, 0, new Object[][] {EXPENSES[0], EXPENSES[1]}, false)};
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> results = new ArrayList<>();
        // 40 previews alternate between the two files on two threads, and each result must belong
        // to its own file, so validation results are not mixed between concurrent requests.
        for (int i = 0; i < 40; i++) {
            String url = urls[i % 2];
            results.add(pool.submit(() -> {
                JSONObject data = preview(url, 1, 1, CONFIG).getJSONObject("data");
                return data.getIntValue("totalCount") + " " + data.getBooleanValue("importDataError");
            }));
        }
        pool.shutdown();
        for (int i = 0; i < 40; i++) {
            assertEquals(i % 2 == 0 ? "5 true" : "1 false", results.get(i).get());
        }
    }

    @Test
    void impreviewRefusesAReferenceWithoutMatchContent() throws IOException {
        String url = upload(0, 0, EXPENSES, false);
        // applicant is mapped without billMatchCond.
        JSONObject response = preview(url, 1, 1, "{\\'applicant\\':{\\'seq\\':4}}");
        assertFalse(response.getBooleanValue("success"));
        assertEquals("申请人未配置匹配内容。", response.getString("message"));
    }

    @Test
    void dataimportSavesNewAndReplacedRowsAddsOptionsAndReportsFailedRows() throws IOException {
        String url = upload(0, 0, EXPENSES, false);
        // dataimport is posted after an impreview of the same file, sheet and form with CONFIG.
        preview(url, 1, 1, CONFIG);
        JSONObject data = post("dataimport", "{'fileUrl':'" + url + "','sheetName':'报销','formId':'expense',"
            + "'appId':'fin','row':1,'col':1}").getJSONObject("data");
        assertEquals("成功导入4条记录，\n存在1条错误记录导入失败", data.getString("message"));
        // After the import, the cached form config for this file and form is gone.
        assertNull(CustomImportHelper.getCache().get(url + CustomImportHelper.FORM_CONFIG + "expense"));
        JSONArray rows = gateway.call("{'method':'GET','app':'fin','form':'expense','query':{'select':"
            + "'title,amount,category,applicant','order_by':'id asc','page_size':20}}").getJSONObject("data")
            .getJSONArray("rows");
        assertEquals(7, rows.size());
        // The first bill by id, replaced by the import, now holds the sheet's amount, and the last
        // row's category is an option added by the import.
        assertEquals("1500.5", rows.getJSONObject(0).getString("amount"));
        assertEquals("培训", rows.getJSONObject(6).getJSONArray("category").getJSONObject(0).getString("name"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .getInputStream(data.getString("errorReportUrl")); Workbook report = new XSSFWorkbook(in)) {
            Sheet sheet = report.getSheetAt(0);
            // The error report puts the description in column 0 and shifts the sheet columns right
            // by one, so the applicant ends up at cell 5.
            assertEquals("错误描述", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("请填写“标题”。", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("孙七", sheet.getRow(1).getCell(5).getStringCellValue());
        }
    }

    @Test
    void errorReportOfASheetReadFromALaterColumnKeepsItsColumns() throws IOException {
        String url = upload(2, 1, EXPENSES, false);
        // config(1) maps columns 1 to 5, matching data written from column 1.
        preview(url, 3, 2, config(1));
        String report = post("dataimport", "{'fileUrl':'" + url + "','sheetName':'报销','formId':'expense',"
            + "'appId':'fin','row':3,'col':2}").getJSONObject("data").getString("errorReportUrl");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(report);
             Workbook book = new XSSFWorkbook(in)) {
            // The empty column to the left of the read area is not copied: the error is at 0, the
            // title at 1 and the amount at 2, so the blank-title row's amount, 50, is at cell 2.
            assertEquals("50", book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
    }

    @Test
    void errorReportKeepsTheColumnsInSheetOrder() throws IOException {
        // Twelve columns: the first four from EXPENSES, seven filler columns, and the applicant
        // moved to column 11.
        Object[][] wide = new Object[EXPENSES.length][12];
        for (int r = 0; r < EXPENSES.length; r++) {
            System.arraycopy(EXPENSES[r], 0, wide[r], 0, 4);
            Arrays.fill(wide[r], 4, 11, r == 0 ? "备注" : "");
            wide[r][11] = EXPENSES[r][4];
        }
        String url = upload(0, 0, wide, false);
        // Only the applicant mapping moves, to seq 11.
        preview(url, 1, 1, CONFIG.replace("\\'seq\\':4", "\\'seq\\':11"));
        String report = post("dataimport", "{'fileUrl':'" + url + "','sheetName':'报销','formId':'expense',"
            + "'appId':'fin','row':1,'col':1}").getJSONObject("data").getString("errorReportUrl");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(report);
             Workbook book = new XSSFWorkbook(in)) {
            List<String> titles = new ArrayList<>();
            book.getSheetAt(0).getRow(0).forEach(c -> titles.add(c.getStringCellValue()));
            assertEquals("[错误描述, 标题, 金额, 日期, 类别, 申请人, 标签]", titles.toString());
            // The unmapped filler columns are left out, so the applicant still lands at cell 5.
            assertEquals("孙七", book.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());
        }
    }

    @Test
    void clearDropsTheValidatedPreview() throws IOException {
        String url = upload(0, 0, EXPENSES, false);
        preview(url, 1, 1, CONFIG);
        // clear names the file, sheet and form of the earlier impreview.
        assertTrue(post("clear", "{'fileUrl':'" + url + "','sheetName':'报销','formId':'expense'}")
            .getBooleanValue("success"));
        JSONObject data = post("datapreview", "{'fileUrl':'" + url + "','sheetName':'报销','row':1,'col':1,"
            + "'pageSize':10,'pageNo':1}").getJSONObject("data").getJSONObject("previewData");
        // A plain datapreview afterwards has no rowTag, so the validated preview was dropped.
        assertFalse(data.getJSONArray("excelRow").getJSONObject(0).getJSONObject("cellInfors").containsKey("rowTag"));
    }

    @Test
    void anUnknownActionIsRefused() {
        // An action the endpoint does not know, here export, is answered with this message.
        assertEquals("unknown request", post("export", "{}").getString("message"));
    }
}
