package kd.bos.nocode.restapi.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

/** The request filter on each property type, as RestApiFilterBuilder writes it. */
class QueryFilterTest {

    private final TestGateway gateway = TestGateway.seed("purchase");

    static JSONObject get(TestGateway gateway, String query) {
        return gateway.call("{'method':'GET','app':'buy','form':'purchase','query':{'select':'title','order_by':'id asc',"
            + query.replace("`", "\\u0027") + "}}");
    }

    private List<Long> ids(String filter) {
        return get(gateway, "'filter':'" + filter + "'").getJSONObject("data").getJSONArray("rows").stream()
            .map(row -> ((JSONObject) row).getLong("id")).collect(Collectors.toList());
    }

    private static List<Long> list(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toList());
    }

    @Test
    void textContainsEscapesWildcardsNotContainsAndEquals() {
        assertEquals(list(12), ids("(title CS `100%`)"));
        assertEquals(list(12, 13, 15, 16), ids("(title NC `笔`)"));
        assertEquals(list(13), ids("(title EQ `显示器`)"));
    }

    @Test
    void decimalRangeAndEmpty() {
        assertEquals(list(11, 13), ids("(amount BQ `1500`) AND (amount LT `52000`)"));
        assertEquals(list(16), ids("(amount EQ )"));
    }

    @Test
    void dateMatchesTheWholeDayOrMonth() {
        assertEquals(list(11), ids("(billdate EQ `2026-03-05`)"));
        assertEquals(list(13, 14), ids("(billdate EQ `2026-04`)"));
        assertEquals(list(15, 16), ids("(billdate BT `2026-04-30`)"));
        assertEquals(list(12, 13), ids("(billdate IN `2026-03-20,2026-04-01`)"));
        assertEquals(list(11, 14, 15, 16), ids("(billdate NI `2026-03-20,2026-04-01`)"));
    }

    @Test
    void comboInAndNotInWithEmpty() {
        assertEquals(list(11, 13, 15), ids("(category IN `1`)"));
        assertEquals(list(12, 14, 16), ids("(category NI `1`)"));
    }

    @Test
    void multiComboMatchesRowsWhoseOptionsAllLieInTheValues() {
        assertEquals(list(11, 13, 16), ids("(tags IN `A,B`)"));
        assertEquals(list(12, 14, 15), ids("(tags NI `A,B`)"));
    }

    @Test
    void referenceAndMultiReference() {
        assertEquals(list(11, 12, 13), ids("(applicant IN `2,3`)"));
        assertEquals(list(11, 12), ids("(members IN `3`)"));
        assertEquals(list(13, 16), ids("(members EQ )"));
    }

    @Test
    void attachmentAndPictureEmptyChecks() {
        assertEquals(list(12, 14, 15, 16), ids("(attach EQ )"));
        assertEquals(list(11, 13), ids("(attach NQ )"));
        assertEquals(list(11, 14), ids("(photo NQ )"));
    }

    @Test
    void orAndNestedParentheses() {
        assertEquals(list(12, 13),
            ids("((category IN `1`) AND (amount LT `5000`)) OR ((category IN `2`) AND (amount BT `100`))"));
        assertEquals(list(11, 14), ids("(title CS `笔`) OR (title CS `纸`) AND (amount BT `1000`)"));
    }

    @Test
    void entryFieldFilterListsTheBills() {
        assertEquals(list(13), ids("(entryentity.item CS `支`)"));
    }

    @Test
    void searchLooksInTheSelectedTextColumns() {
        JSONObject data = get(gateway, "'select':'title,nocodebillnofield','search':'CG-3'").getJSONObject("data");
        assertEquals(13L, data.getJSONArray("rows").getJSONObject(0).getLongValue("id"));
        assertEquals(1, data.getIntValue("totalCount"));
    }

    private String filterInfo(String args) {
        JSONObject response = gateway.call("{'service':'kd.bos.nocode.mservice.NoCodeDefValueCalculatorServiceImpl',"
            + "'method':'getFilterInfo','args':[" + args + "]}");
        return response.getBooleanValue("success") ? response.getString("data") : response.getString("message");
    }

    @Test
    void filterInfoQuotesTextValuesOfAnyFieldTypeAndTakesOnlyFieldNames() {
        assertEquals("(amount > (500)) AND (applicant in (${model.applicant_id},'zhangsan'))",
            filterInfo("[{'fieldName':'amount','fieldType':'decimal','compareType':'16','value':[{'fieldValue':'500'}]},"
                + "{'fieldName':'applicant','fieldType':'refbill','compareType':'14',"
                + "'value':[{'fieldValue':'${model.applicant}'},{'fieldValue':'zhangsan'}]}]"));
        assertEquals("(title like ('笔''s')) AND (amount > ('500元'))",
            filterInfo("[{'fieldName':'title','compareType':'12','value':[{'fieldValue':'笔\\u0027s'}]},"
                + "{'fieldName':'amount','compareType':'16','value':[{'fieldValue':'500元'}]}],'purchase'"));
        assertEquals("构建filter串失败，请检查参数是否正确：过滤条件中的字段[bill date]不存在",
            filterInfo("[{'fieldName':'bill date','compareType':'10','value':[{'fieldValue':'1'}]}]"));
    }

    @Test
    void unknownFieldIsRefused() {
        assertEquals("过滤条件中的字段[nosuch]不存在", get(gateway, "'filter':'(nosuch EQ `1`)'").getString("message"));
    }
}
