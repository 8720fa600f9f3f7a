/*
 * Exercises the filter-config endpoint against data seeded as "listview". A GET with a headField
 * returns one row whose groupInfo counts the rows per value of that field, narrowed by the other
 * filter rows sent in the body. A POST with getEnumData returns the same counts, and a POST with
 * getFilter turns filter rows into filter strings. A plain POST saves sets of rows, reports each
 * set's filter string, and refuses two enum rows on one field.
 */
package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class SysFilterConfigServiceImplTest {

    /**
     * A filter row on amount with compareType '16' and one value '10'. It is shared by several
     * requests, and the getFilter check expects it rendered as (amount BT '10').
     */
    private static final String AMOUNT_OVER_10 = "{'fieldName':'amount','compareType':'16','value':[{'fieldValue':'10'}]}";

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test starts
     * from a freshly seeded gateway.
     */
    private final TestGateway gateway = TestGateway.seed("listview");

    /**
     * Query and body are spliced in as raw text, so each must already be JSON object or array
     * text. The save calls pass an array of row sets as the body.
     */
    private JSONObject call(String method, String query, String body) {
        return gateway.call("{'method':'" + method + "','url':'/bos_nocode_filterconfig','app':'fin',"
            + "'form':'bos_nocode_filterconfig','query':" + query + ",'body':" + body + "}");
    }

    /**
     * A LinkedHashMap keeps the groups in response order, so toString can be compared with a
     * literal such as {全选=5, 差旅=3, 办公=2}. A repeated group name would keep its first position but
     * take the later count.
     */
    private static Map<String, Integer> counts(JSONArray groups) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            counts.put(group.getString("name"), group.getJSONObject("value").getIntValue("count"));
        }
        return counts;
    }

    @Test
    void countsTheGroupsOfAHeadFieldUnderTheOtherFilterRows() {
        // The empty body means no other rows narrow the counts: 5 in all, split 3 and 2.
        JSONObject row = call("GET", "{'formid':'expense','appid':'fin','headField':'category'}", "{}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("{全选=5, 差旅=3, 办公=2}", counts(row.getJSONArray("groupInfo")).toString());

        // The body holds a row on the head field itself plus AMOUNT_OVER_10. Both category groups
        // still appear, at 2 and 1, so only the amount row narrows the counts, and
        // configuredFilter lists a single item.
        row = call("GET", "{'formid':'expense','appid':'fin','headField':'category'}", "{'filterRows':["
            + "{'fieldName':'category','compareType':'30','value':[{'fieldValue':'1'}]}," + AMOUNT_OVER_10 + "]}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("{全选=3, 差旅=2, 办公=1}", counts(row.getJSONArray("groupInfo")).toString());
        assertEquals(1, row.getJSONObject("configuredFilter").getJSONArray("items").size());

        // The enum route takes its rows under the lowercase key filterrows. With only the amount
        // row, it must give the same 3/2/1 counts as the GET above.
        JSONObject enums = call("POST", "{'getEnumData':'true','enumField':'category'}",
            "{'appid':'fin','formid':'expense','filterrows':[" + AMOUNT_OVER_10 + "]}").getJSONObject("data");
        assertEquals("{全选=3, 差旅=2, 办公=1}", counts(enums.getJSONArray("rows")).toString());
    }

    @Test
    void matchesSavedRowsOfTheOrgParentAndCountsByParent() {
        JSONObject row = call("GET", "{'formid':'bos_adminorg','headField':'parent'}",
            "{'filterRows':[{'fieldName':'parent','compareType':'30','value':[{'fieldValue':'总部'}]}]}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("parent", row.getJSONObject("configuredFilter").getJSONArray("items").getJSONObject(0)
            .getString("fieldName"));
        // Rows without a parent form their own empty-value group: 1 + 2 + 1 = 4.
        assertEquals("{全选=4, 空值=1, 总部=2, 研发部=1}", counts(row.getJSONArray("groupInfo")).toString());
    }

    @Test
    void looksAnAttachmentHeadFieldUpAndMatchesItsSavedRowsUnderTheNameColumn() {
        // This test uses its own "export" seed, where expense has an attach field. The saved row
        // is keyed by the sub-column attach.fbasedataid.name, and the response maps headField
        // attach to that same name.
        JSONObject row = TestGateway.seed("export").call("{'method':'GET','url':'/bos_nocode_filterconfig','app':'fin',"
            + "'form':'bos_nocode_filterconfig','query':{'formid':'expense','appid':'fin','headField':'attach'},"
            + "'body':{'filterRows':[{'fieldName':'attach.fbasedataid.name','compareType':'20','value':[]}]}}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("attach.fbasedataid.name", row.getJSONObject("fieldFilterConfig").getString("fieldName"));
        assertEquals(1, row.getJSONObject("configuredFilter").getJSONArray("items").size());
        // All 6 rows land in the empty-value group.
        assertEquals("{全选=6, 空值=6}", counts(row.getJSONArray("groupInfo")).toString());
    }

    @Test
    void buildsFilterStringsOfRowsAndRefusesTwoEnumRowsOnAField() {
        assertEquals("(amount BT '10')", call("POST", "{'getFilter':'true'}",
            "{'formid':'expense','filterrows':[" + AMOUNT_OVER_10 + "]}").getJSONObject("data").getJSONArray("rows")
            .getJSONObject(0).getString("filter"));
        // The second set carries no appid or formid. extra.filters holds one string per set, in
        // the order the sets were sent.
        JSONObject saved = call("POST", "{}", "[{'appid':'fin','formid':'expense','filterrows':[" + AMOUNT_OVER_10
            + "]},{'filterrows':[{'fieldName':'title','compareType':'12','value':[{'fieldValue':'出差'}]}]}]");
        assertEquals("[\"(amount BT '10')\",\"(title CS '出差')\"]",
            saved.getJSONObject("data").getJSONObject("extra").getString("filters"));
        String enumRow = "{'fieldName':'category','compareType':'30','value':[{'fieldValue':'1'}]}";
        // The refusal comes back as the top-level message, not as a per-row error.
        assertEquals("字段category配置了多个枚举操作", call("POST", "{}", "[{'appid':'fin','formid':'expense',"
            + "'filterrows':[" + enumRow + "," + enumRow + "]}]").getString("message"));
        JSONObject types = call("GET", "{'getCompareTypes':'true'}", "{}").getJSONObject("data").getJSONArray("rows")
            .getJSONObject(0);
        assertEquals("combofield", types.getString("combo"));
    }
}
