/*
 * Tests /list_config/query. With a schemaId, it returns a saved view's settings merged with the
 * form's list items, stats over the rows matching the view's filter, and the form's business
 * buttons. Without one, it returns form defaults and requires appid. Views are created and updated
 * by calling ListSchemaService methods through the gateway's service request form. A DELETE with
 * the schemaId then removes the rows that the view's filter matches.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class ListConfigQueryImplTest {

    /**
     * An unclosed request prefix: callers append 'method' and 'args' and the closing brace.
     */
    private static final String VIEWS = "{'service':'kd.bos.nocode.restapi.service.sys.service.ListSchemaService',";

    private final TestGateway gateway = TestGateway.seed("listview");

    /**
     * Returns the first row on success, otherwise the whole response, so error messages can be
     * read.
     */
    private JSONObject config(String query) {
        JSONObject response = gateway.call("{'method':'GET','url':'/list_config/query','app':'fin','form':'expense',"
            + "'query':" + query + "}");
        return response.getBooleanValue("success") ? response.getJSONObject("data").getJSONArray("rows")
            .getJSONObject(0) : response;
    }

    @Test
    void givesTheSavedSettingsOfAViewWithStatsOfItsRowsAndActivatesIt() {
        gateway.call(VIEWS + "'method':'get','args':[1,'expense']}");
        long id = gateway.call(VIEWS + "'method':'add','args':[{'formId':'expense','name':'大额'}]}")
            .getJSONObject("data").getLongValue("id");
        // Sets page size 5, an amount filter, title hidden, amount descending, and one stat card.
        gateway.call(VIEWS + "'method':'update','args':[{'id':'" + id + "','pageSize':5,"
            + "'filterRows':[{'fieldName':'amount','compareType':'16','value':[{'fieldValue':'10'}]}],"
            + "'listItems':[{'number':'title','display':false,'locked':false}],"
            + "'orderInfo':[{'number':'amount','isAsc':false}],'statCards':[{'title':'合计'}]}]}");

        JSONObject config = config("{'schemaId':'" + id + "'}");
        assertEquals(5, config.getIntValue("configuredPageSize"));
        assertEquals("大额", config.getString("name"));
        JSONArray items = config.getJSONArray("listItemConfig");
        assertEquals("title", items.getJSONObject(0).getString("number"));
        assertFalse(items.getJSONObject(0).getBooleanValue("display"));
        // Only title was sent, yet 4 items come back: the form's other list items are merged in
        // after it.
        assertEquals(4, items.size());
        assertEquals("amount", config.getJSONArray("configuredFilterItems").getJSONObject(0).getString("fieldName"));
        // compareTo ignores scale, so 4235.5 and 4235.50 both pass.
        assertEquals(0, new BigDecimal("4235.5").compareTo(config.getJSONArray("listStatInfo").getJSONObject(0)
            .getBigDecimal("value")));
        // isAsc false on amount becomes "amount desc".
        assertEquals("amount desc", config.getString("orderBy"));
        assertEquals("合计", config.getJSONArray("statCards").getJSONObject(0).getString("title"));
        assertEquals("approve", config.getJSONArray("bizButtons").getJSONObject(0).getString("key"));
        assertEquals(1, config.getJSONArray("bizButtons").size());
        // The new view is now the active one for user 1 on expense.
        assertEquals(id, gateway.call(VIEWS + "'method':'getActiveSchemaId','args':[1,'expense']}").getLongValue("data"));

        // Deleting with the schemaId removes the 3 rows the view's filter matches. Two rows
        // remain, and the view's stat drops to 0.
        JSONObject deleted = gateway.call("{'method':'DELETE','url':'/fin/expense','app':'fin','form':'expense',"
            + "'query':{'schemaId':'" + id + "'}}");
        assertEquals(3, deleted.getJSONObject("data").getIntValue("successCount"));
        JSONArray left = gateway.call("{'method':'GET','app':'fin','form':'expense','query':{'select':'amount'}}")
            .getJSONObject("data").getJSONArray("rows");
        assertEquals(2, left.size());
        assertEquals(0, config("{'schemaId':'" + id + "'}").getJSONArray("listStatInfo").getJSONObject(0)
            .getIntValue("value"));
    }

    @Test
    void givesTheFormDefaultsWithoutAView() {
        JSONObject config = config("{'appid':'fin','formid':'expense'}");
        // Without a view, the defaults apply: page size 20, four filter configs and no stats.
        assertEquals(20, config.getIntValue("configuredPageSize"));
        assertEquals(4, config.getJSONArray("listFilterConfig").size());
        assertTrue(config.getJSONArray("listStatInfo").isEmpty());
        // Omitting appid makes config() return the error response itself.
        assertEquals("appid can not be null", config("{'formid':'expense'}").getString("message"));
    }
}
