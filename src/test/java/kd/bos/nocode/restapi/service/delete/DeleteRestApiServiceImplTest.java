package kd.bos.nocode.restapi.service.delete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class DeleteRestApiServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("batch");

    private JSONObject delete(String query) {
        return gateway.call("{'method':'DELETE','app':'svc','form':'repair','query':{" + query + "}}");
    }

    private int total() {
        return gateway.call("{'method':'GET','app':'svc','form':'repair'}").getJSONObject("data").getIntValue("totalCount");
    }

    @Test
    void deletesTheRowsTheFilterMatches() {
        JSONObject data = delete("'filter':'(amount LT \\u002760\\u0027)'").getJSONObject("data");
        assertEquals(2, data.getIntValue("successCount"));
        assertEquals("BX2", data.getJSONArray("result").getJSONObject(0).getString("number"));
        assertEquals(4, total());
    }

    @Test
    void keepsLockedRowsAndAppliesTheView() {
        JSONObject data = delete("'filter':'(amount LT \\u00271000\\u0027)','schemaId':'8'").getJSONObject("data");
        assertEquals(2, data.getIntValue("successCount"));
        assertEquals(1, data.getIntValue("failCount"));
        JSONObject locked = data.getJSONArray("result").getJSONObject(2);
        assertEquals("3", locked.getString("id"));
        assertEquals("流程锁定中，不可删除", locked.getJSONArray("errors").getString(0));
        assertEquals(4, total());
    }

    @Test
    void refusesADeleteWithoutCondition() {
        assertEquals("删除操作的条件不能为空", delete("").getString("message"));
        assertEquals(6, total());
    }
}
