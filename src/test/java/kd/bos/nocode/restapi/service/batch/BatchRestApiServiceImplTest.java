package kd.bos.nocode.restapi.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class BatchRestApiServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("batch");

    private JSONObject batch(String operation, String ids, String fields) {
        return gateway.call("{'method':'BATCH','app':'svc','form':'repair','body':{'operation':'" + operation
            + "','filter':'(id IN \\u0027" + ids + "\\u0027)','fields':[" + fields + "]}}");
    }

    private JSONArray rows() {
        return gateway.call("{'method':'GET','app':'svc','form':'repair','query':{'select':'title,tags',"
            + "'order_by':'id asc','isDyObjResult':true}}").getJSONObject("data").getJSONArray("rows");
    }

    @Test
    void editUpdatesATextAndAddsToAMultiValueField() {
        JSONObject response = batch("edit", "1,2,5", "{'field':'title','updateMode':'update','value':'已检修'},"
            + "{'field':'tags','updateMode':'add','value':'B'}");
        assertEquals(3, response.getJSONObject("data").getIntValue("successCount"));
        JSONArray rows = rows();
        assertEquals("已检修", rows.getJSONObject(4).getString("title"));
        assertEquals("A,B", rows.getJSONObject(0).getString("tags"));
        assertEquals("B", rows.getJSONObject(1).getString("tags"));
        assertEquals("A,C,B", rows.getJSONObject(4).getString("tags"));
    }

    @Test
    void editOfAnUnknownFieldIsRefused() {
        assertEquals("字段[remark]可能已经被删除或者属性不存在，请刷新列表后重试",
            batch("edit", "1", "{'field':'remark','updateMode':'update','value':'x'}").getString("message"));
    }

    @Test
    void editReportsRequiredAndLockedRowsAndSavesNothing() {
        JSONObject data = batch("edit", "1,3", "{'field':'title','updateMode':'update','value':''}").getJSONObject("data");
        assertEquals(2, data.getIntValue("failCount"));
        JSONObject locked = data.getJSONArray("result").getJSONObject(0);
        assertEquals("3", locked.getString("id"));
        assertEquals(2, locked.getJSONArray("errors").size());
        assertEquals("空调", rows().getJSONObject(0).getString("title"));
    }

    @Test
    void buttonStartsItsProcessOnEachRow() throws InterruptedException {
        assertEquals(2, batch("dispatch", "1,5", "").getJSONObject("data").getIntValue("successCount"));
        long count = 0;
        for (int i = 0; i < 100 && count < 2; i++) {
            Thread.sleep(20);
            count = gateway.call("{'service':'WfProcessDataService','method':'getTaskCount','args':[1,'toHandle']}")
                .getLongValue("data");
        }
        assertEquals(2, count);
    }

    @Test
    void buttonRefusesRowsOutsideItsEnableFilter() {
        JSONObject item = batch("dispatch", "1,6", "").getJSONObject("data").getJSONArray("result").getJSONObject(0);
        assertEquals("6", item.getString("id"));
        assertEquals("不支持派单", item.getJSONArray("errors").getString(0));
    }
}
