package kd.bos.nocode.restapi.service.sys.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.TestGateway;
import standin.Store;

class ListExportServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("export");

    private JSONObject post(String action, String body) {
        return gateway.call("{'method':'POST','url':'/export" + action + "','body':" + body + "}");
    }

    private JSONObject row(String action, String taskId) {
        return post(action, "{'taskId':'" + taskId + "'}").getJSONObject("data").getJSONObject("row");
    }

    /** The lines of the exported sheet once the export has finished, cells joined by |. */
    private List<String> lines(String taskId) throws Exception {
        JSONObject progress = row("/progress", taskId);
        for (int i = 0; i < 100 && progress.getDoubleValue("progress") < 100; i++) {
            Thread.sleep(50);
            progress = row("/progress", taskId);
        }
        assertEquals("2", progress.getString("status"));

        String url = row("/download", taskId).getJSONArray("urls").getString(0);
        List<String> lines = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService()
            .getInputStream(url.substring(url.indexOf("path=") + 5)); XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Row sheetRow : book.getSheet("报销单")) {
                List<String> cells = new ArrayList<>();
                sheetRow.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                lines.add(String.join("|", cells));
            }
        }
        return lines;
    }

    @Test
    void exportsTheSelectedColumnsOfTheRowsOfFilterAndActiveViewAsTheListShowsThem() throws Exception {
        String taskId = post("", "{'formid':'expense','selects':'category,title,applicant',"
            + "'filter':'(amount BQ \\u0027100\\u0027)'}").getJSONObject("data").getJSONObject("row").getString("taskId");
        assertEquals("[类别|标题|申请人, 差旅|北京出差|张三, 招待|客户晚宴|管理员, 差旅|上海出差|, 招待|团队聚餐|管理员]",
            lines(taskId).toString());
    }

    @Test
    void submitRefusesFieldsItCannotExportAndUsersWithoutTheExportPermission() {
        assertEquals("unsupported export property:attach",
            post("", "{'formid':'expense','selects':'title,attach'}").getString("message"));
        assertEquals("unknown property:nothing",
            post("", "{'formid':'expense','selects':'nothing'}").getString("message"));
        assertEquals("无权限", gateway.call("{'method':'POST','url':'/export','user':2,'body':{'formid':'expense'}}")
            .getString("message"));
    }

    @Test
    void cancelStopsAnExportThatHasNotEndedAndDownloadTellsWhy() throws Exception {
        String taskId;
        // the export cannot read the form's rows until the lock is let go, so it is still running when cancelled
        synchronized (Store.table("expense")) {
            taskId = post("", "{'formid':'expense'}").getJSONObject("data").getJSONObject("row").getString("taskId");
            assertTrue(row("/cancel", taskId).getBooleanValue("canceled"));
        }
        assertEquals("4", row("/progress", taskId).getString("status"));
        assertEquals("invalid task status:已取消", post("/download", "{'taskId':'" + taskId + "'}").getString("message"));
        assertFalse(row("/cancel", taskId).getBooleanValue("canceled"));
        assertEquals("unknown task", post("/download", "{'taskId':'1'}").getString("message"));
    }

    @Test
    void progressDownloadAndCancelRefuseAUserWithoutTheExportPermissionOfTheTasksForm() throws Exception {
        String taskId = post("", "{'formid':'expense'}").getJSONObject("data").getJSONObject("row").getString("taskId");
        lines(taskId);
        for (String action : Arrays.asList("/progress", "/download", "/cancel")) {
            assertEquals("无权限", gateway.call("{'method':'POST','url':'/export" + action + "','user':2,'body':{'taskId':'"
                + taskId + "'}}").getString("message"));
        }
    }

    @Test
    void colsTellWhichFieldsCanBeExportedAndAnExportWithoutSelectsWritesThoseTheUserMaySee() throws Exception {
        JSONArray cols = post("/cols", "{'formid':'expense'}").getJSONObject("data").getJSONArray("rows");
        assertEquals("[title, amount, category, applicant, attach, lockstatus]",
            cols.stream().map(c -> ((JSONObject) c).getString("key")).collect(Collectors.toList()).toString());
        assertFalse(cols.getJSONObject(4).getBooleanValue("canExport"));
        assertEquals("此表单内容的类型不支持导出", cols.getJSONObject(4).getString("reason"));
        assertTrue(cols.getJSONObject(0).getBooleanValue("canExport"));

        gateway.call("{'method':'POST','form':'perm_role','body':{'data':[{'appId':'fin','name':'导出','users':[{'id':'2'}],"
            + "'formPerm':{'expense':{'funcPermSet':['view','export'],'record':'0','fieldPermSet':{'view':['amount']}}}}]}}");
        cols = gateway.call("{'method':'POST','url':'/export/cols','user':2,'body':{'formid':'expense'}}")
            .getJSONObject("data").getJSONArray("rows");
        assertEquals("[title, category, applicant, attach, lockstatus]",
            cols.stream().map(c -> ((JSONObject) c).getString("key")).collect(Collectors.toList()).toString());
        String taskId = gateway.call("{'method':'POST','url':'/export','user':2,'body':{'formid':'expense'}}")
            .getJSONObject("data").getJSONObject("row").getString("taskId");
        assertEquals("标题|类别|申请人|流程锁定状态", lines(taskId).get(0));
    }
}
