/*
 * Integration tests that send GET requests for the seeded purchase form through TestGateway and
 * check the rows, columns and counts that come back. Most requests go through QueryFilterTest.get,
 * which always adds select 'title' and order_by 'id asc' and turns backticks into single quotes.
 * Keys passed by a test follow those defaults, so a test can override them, as the paging test
 * does with a blank order_by. Only the role-permission test changes shared data, and it does so on
 * this instance's own gateway.
 */
package kd.bos.nocode.restapi.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

/** Columns, paging, selected rows, views, permission, statistics and sub-entry rows of a GET. */
class QueryListPathsTest {

    private final TestGateway gateway = TestGateway.seed("purchase");

    private JSONObject data(String query) {
        return QueryFilterTest.get(gateway, query).getJSONObject("data");
    }

    /**
     * Joins row ids with single spaces and trims the trailing one, so three rows give "16 15 14"
     * and no rows give "".
     */
    private static String ids(JSONArray rows) {
        StringBuilder ids = new StringBuilder();
        rows.forEach(row -> ids.append(((JSONObject) row).getLong("id")).append(' '));
        return ids.toString().trim();
    }

    @Test
    void twoPagesOfThreeCoverAllRowsOnceNewestFirst() {
        // A blank order_by replaces get's 'id asc', and the asserts expect ids in descending
        // order.
        JSONObject first = data("'order_by':'','page_no':1,'page_size':3");
        JSONObject second = data("'order_by':'','page_no':2,'page_size':3");
        assertEquals("16 15 14", ids(first.getJSONArray("rows")));
        assertEquals("13 12 11", ids(second.getJSONArray("rows")));
        assertFalse(first.getBooleanValue("lastPage"));
        assertTrue(second.getBooleanValue("lastPage"));
        assertEquals(6, second.getIntValue("totalCount"));
        assertEquals(2, second.getIntValue("pageNo"));
    }

    @Test
    void displayPropertyGivesTheColumnsWhenSelectIsBlank() {
        JSONObject row = data("'select':'','displayProperty':'amount,tags','page_size':1").getJSONArray("rows")
            .getJSONObject(0);
        // A TreeSet sorts the keys so the check ignores column order; id is returned although only
        // amount and tags were listed.
        assertEquals("[amount, id, tags]", new TreeSet<>(row.keySet()).toString());
        assertEquals("进口", row.getJSONArray("tags").getJSONObject(1).getString("name"));
    }

    @Test
    void selectedRowsComeBeforeThePage() {
        // The selected rows lead, in the order given, and then the normal page follows with
        // duplicates dropped: page 11,12 after 15 gives "15 11 12"; after 12,15 it gives "12 15
        // 11".
        assertEquals("15 11 12", ids(data("'page_size':2,'selectedIds':'15'").getJSONArray("rows")));
        assertEquals("12 15 11", ids(data("'page_size':2,'selectedIds':'12,15'").getJSONArray("rows")));
    }

    @Test
    void selectedRowsOutsideTheUsersDataRuleAreLeftOut() {
        // Gives user 3 view permission limited to category 1, which per QueryFilterTest covers
        // rows 11, 13 and 15.
        gateway.call("{'method':'POST','form':'perm_role','body':{'data':[{'appId':'buy','name':'设备','users':[{'id':'3'}],"
            + "'formPerm':{'purchase':{'funcPermSet':['view'],'record':'2','filters':[{'fieldName':'category',"
            + "'compareType':'14','value':[{'fieldValue':'1'}]}]}}}]}}");
        JSONArray rows = gateway.call("{'method':'GET','app':'buy','form':'purchase','user':3,'query':{'select':'title',"
            + "'order_by':'id asc','page_size':1,'selectedIds':'12,15'}}").getJSONObject("data").getJSONArray("rows");
        // Row 12 falls outside the rule and is dropped, while 15 stays; the one-row page under the
        // rule is then 11.
        assertEquals("15 11", ids(rows));
    }

    @Test
    void dynamicObjectResultKeepsTheObjectStructure() {
        JSONObject row = data("'select':'applicant,members','page_size':1,'isDyObjResult':true").getJSONArray("rows")
            .getJSONObject(0);
        assertEquals("zhangsan", row.getJSONObject("applicant").getString("number"));
        // With isDyObjResult, reference fields come back as objects, and each multi-reference
        // entry carries its fbasedataid.
        assertEquals(3, row.getJSONArray("members").getJSONObject(1).getIntValue("fbasedataid"));
    }

    @Test
    void userWithoutViewPermissionIsRefused() {
        JSONObject response = gateway.call("{'method':'GET','app':'buy','form':'purchase','user':2}");
        assertFalse(response.getBooleanValue("success"));
        assertEquals("无表单权限", response.getString("message"));
        // The status code is read as a string here.
        assertEquals("400", response.getString("statusCode"));
    }

    @Test
    void viewFilterRowsOfTheSchemaApplyToTheRowsTheirStatisticsAndTheirEntryRows() {
        // The view's filter and the request filter both apply, leaving only row 13.
        JSONObject data = data("'schemaId':'7','filter':'(amount LT `5000`)'");
        assertEquals("13", ids(data.getJSONArray("rows")));
        assertEquals(1, data.getIntValue("totalCount"));
        data = data("'schemaId':'8','statistics':'[{\\'fieldName\\':\\'amount\\',\\'rptType\\':\\'sum\\'}]'");
        // The sum covers only the view's rows, and totalCount reports those same two rows.
        assertEquals(60000, data.getJSONArray("rows").getJSONObject(0).getIntValue("value"));
        assertEquals(2, data.getIntValue("totalCount"));
        JSONArray rows = data("'schemaId':'8','entryId':'entryentity'").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals("键盘", rows.getJSONObject(1).getString("item"));
    }

    @Test
    void viewThatCannotBeBuiltIsRefusedAndAQuoteInAViewValueIsKept() {
        // A view with an unknown compare type fails the whole request with the build error.
        assertEquals("构建filter串失败，请检查参数是否正确：unknown compare type: 999",
            QueryFilterTest.get(gateway, "'schemaId':'9'").getString("message"));
        // View 10 still answers normally, just with zero rows.
        assertEquals(0, data("'schemaId':'10'").getIntValue("totalCount"));
    }

    @Test
    void adminOrgRowsGetTheirSuperiorsName() {
        JSONArray rows = gateway.call("{'method':'GET','app':'buy','form':'bos_adminorg','query':"
            + "{'select':'name,parent','order_by':'parent desc'}}").getJSONObject("data").getJSONArray("rows");
        // Sorting on parent orders by the superior, and the root org 200 comes last with an empty
        // string as its parent.
        assertEquals("201 202 200", ids(rows));
        assertEquals("集团", rows.getJSONObject(0).getString("parent"));
        assertEquals("", rows.getJSONObject(2).getString("parent"));
    }

    @Test
    void statisticsSumAndCountTheFilteredRows() {
        JSONObject data = data("'filter':'(category IN `1`)','statistics':"
            + "'[{\\'fieldName\\':\\'amount\\',\\'rptType\\':\\'sum\\'},{\\'fieldName\\':\\'amount\\',\\'rptType\\':\\'count\\'}]'");
        // Statistic rows follow the order of the statistics array: the sum of categories 11, 13
        // and 15 first, then their count of 3.
        assertEquals(61500, data.getJSONArray("rows").getJSONObject(0).getIntValue("value"));
        assertEquals(3, data.getJSONArray("rows").getJSONObject(1).getIntValue("value"));
    }

    @Test
    void statisticsCountSkipsEmptyMultiValues() {
        JSONObject data = data("'statistics':'[{\\'fieldName\\':\\'attach\\',\\'rptType\\':\\'count\\'}]'");
        // Only rows 11 and 13 have attachments, matching the attach NQ result in QueryFilterTest.
        assertEquals(2, data.getJSONArray("rows").getJSONObject(0).getIntValue("value"));
    }

    @Test
    void subEntryRowsArePagedAsBills() {
        JSONObject data = data("'entryId':'entryentity','page_size':1");
        JSONObject row = data.getJSONArray("rows").getJSONObject(0);
        // Each entry row carries billId, the id of its bill; the first one here is from bill 11.
        assertEquals(11L, row.getLongValue("billId"));
        assertEquals("主机", row.getString("item"));
        assertEquals(3, data.getIntValue("totalCount"));
    }

    @Test
    void subEntryFilterOnAnEntryFieldKeepsOnlyMatchingEntryRows() {
        // The filter narrows the entry rows themselves, not only the bills, so just one matching
        // row is left.
        JSONArray rows = data("'entryId':'entryentity','filter':'(entryentity.item CS `键`)'").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("键盘", rows.getJSONObject(0).getString("item"));
    }
}
