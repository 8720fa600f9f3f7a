/*
 * Tests the workflow actions of NoCodeWfService through a gateway seeded with "workflow":
 * queryByRela, queryByFilter, calc, newBill and updateBill. call passes two arrays, the input
 * parameter objects and the output field specs. row reads every row of a fin form and picks one by
 * id, so a test can check what an action wrote. Expressions refer to fields of the current row,
 * named by form and businessKey, as ${model.field}. This class triggers no process before its
 * tests, so only updateBill starts one.
 */
package kd.bos.nocode.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class NoCodeWfServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("workflow");

    private JSONObject call(String method, String inParams, String outParams) {
        // inParams and outParams are placed inside brackets. Each is a comma-separated list of
        // JSON objects, and an empty string gives an empty array.
        return gateway.call("{'service':'NoCodeWfService','method':'" + method + "','args':[[" + inParams + "],["
            + outParams + "]]}");
    }

    /**
     * Gives null when no row has the id, so a later read fails the test with a
     * NullPointerException.
     */
    private JSONObject row(String form, long id) {
        for (Object row : gateway.call("{'method':'GET','app':'fin','form':'" + form + "'}").getJSONObject("data")
            .getJSONArray("rows")) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    @Test
    void queryByRelaReadsTheRecordTheFieldRefersTo() {
        // Follows the budget reference of expense 1001 into form budget and returns its name.
        // QueryResult is expected to be hasData.
        JSONObject data = call("queryByRela", "{'entityNumber':'expense','businessKey':'1001',"
            + "'refbillField':'${model.budget}','relaFormId':'budget'}", "{'number':'name'}").getJSONObject("data");
        assertEquals("差旅预算", data.getString("name"));
        assertEquals("hasData", data.getString("QueryResult"));
    }

    @Test
    void queryByFilterFindsTheFirstRowMatchingAValueOfTheCurrentRow() {
        // The filter value is itself a JSON string. Each \\' becomes \' in the request, an escaped
        // quote inside that string.
        String filter = "'filter':[{'fieldName':'category','compareType':'10','value':'[{\\'fieldValue\\':"
            + "\\'${model.category}\\'}]'}]";
        // Matches rows by 1002's category, sorts them by limitamount descending, keeps at most 5
        // and returns the first: 办公预算 at 800.
        JSONObject data = call("queryByFilter", "{'entityNumber':'expense','businessKey':'1002','formId':'budget',"
            + filter + ",'orderby':[{'number':'limitamount','isAsc':false}],'topNumber':5}",
            "{'number':'name'},{'number':'limitamount'}").getJSONObject("data");
        assertEquals("办公预算", data.getString("name"));
        assertEquals(800, data.getIntValue("limitamount"));
    }

    @Test
    void calcEvaluatesAFormulaIntoTheRow() {
        // The first item writes amount + 100 into 1002. An expected 135.5 implies 1002's amount
        // was 35.5. The second copies 1001's budget to 1002 through the ref path, so 1002 should
        // reference budget 2001 and output ref YS-1.
        JSONObject data = call("calc", "{'expression':'${model.amount}+100@@','formId':'expense','businessKey':'1002',"
            + "'target':'amount'},{'expression':'${model.budget}','formId':'expense','businessKey':'1001',"
            + "'ref':'expense.budget.1002'}", "{'number':'target'},{'number':'ref'}").getJSONObject("data");
        assertEquals(135.5, row("expense", 1002).getDoubleValue("amount"));
        assertEquals(2001, row("expense", 1002).getJSONObject("budget").getLongValue("id"));
        assertEquals("YS-1", data.getString("ref"));
    }

    @Test
    void newBillCreatesANumberedRowOfAnotherForm() {
        String head = "{'businessFormId':'expense','businessKey':'1001','refFormId':'budget',";
        // Both items share the same head, so they fill two fields of one new budget row. The
        // quoted expression is a string literal, 1200 a number.
        JSONObject data = call("newBill", head + "'expression':'\\'会议预算\\'','t':'name'},"
            + head + "'expression':'1200','t':'limitamount'}", "").getJSONObject("data");
        JSONObject created = row("budget", data.getLongValue("id"));
        assertEquals("会议预算", created.getString("name"));
        assertEquals(1200, created.getIntValue("limitamount"));
        // The new row is expected to get a bill number, BUDGET-00001.
        assertEquals("BUDGET-00001", created.getString("billno"));
    }

    @Test
    void updateBillWritesTheRowAndStartsItsProcess() throws InterruptedException {
        // pkId names the row to write, and triggerProcess starts process 9001 on it after the
        // write.
        call("updateBill", "{'businessFormId':'expense','businessKey':'1001','refFormId':'expense','pkId':1001,"
            + "'triggerProcess':'9001','expression':'\\'审批中\\'','t':'remark'}", "");
        assertEquals("审批中", row("expense", 1001).getString("remark"));
        long count = 0;
        // The task can appear only after a delay, so the count is polled up to 100 times, 20 ms
        // apart (about 2 s), stopping at the first nonzero count.
        for (int i = 0; i < 100 && count == 0; i++) {
            Thread.sleep(20);
            count = gateway.call("{'service':'WfProcessDataService','method':'getTaskCount','args':[2,'toHandle']}")
                .getLongValue("data");
        }
        assertEquals(1, count);
    }

    @Test
    void updateBillWithoutATargetRecordIsRefused() {
        // Without a pkId there is no target row, and the action returns this message.
        assertEquals("修改表单目标记录不存在", call("updateBill", "{'businessFormId':'expense','businessKey':'1001',"
            + "'refFormId':'expense','expression':'1','t':'remark'}", "").getString("message"));
    }
}
