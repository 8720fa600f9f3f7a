/*
 * One GET on the seeded expense form that checks selected columns, descending order, the page
 * size, the total count and the lastPage flag together.
 */
package kd.bos.nocode.restapi.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class QueryRestApiServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("expense");

    @Test
    void listsSelectedColumnsOfOnePageInOrderWithTheTotal() {
        JSONObject response = gateway.call("{'method':'GET','app':'fin','form':'expense','query':"
            + "{'select':'title,amount','order_by':'amount desc','page_no':1,'page_size':3}}");
        assertTrue(response.getBooleanValue("success"));
        JSONObject data = response.getJSONObject("data");
        JSONArray rows = data.getJSONArray("rows");
        assertEquals(3, rows.size());
        assertEquals("上海出差", rows.getJSONObject(0).getString("title"));
        assertEquals(1004L, rows.getJSONObject(0).getLongValue("id"));
        // id is returned even though select names only title and amount.
        assertEquals(new TreeSet<>(Arrays.asList("amount", "id", "title")), new TreeSet<>(rows.getJSONObject(1).keySet()));
        assertEquals(4, data.getIntValue("totalCount"));
        // Three rows out of four total leave one more row, so this first page is not the last.
        assertFalse(data.getBooleanValue("lastPage"));
    }
}
