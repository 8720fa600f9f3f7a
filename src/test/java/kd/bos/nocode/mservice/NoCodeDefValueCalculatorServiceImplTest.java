/*
 * Tests the default-value service through the test gateway on the runtime seed. It covers fixed
 * default values, a default taken from the top record of a related form filtered by the current
 * form's values, and the formula string built from filter rows.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class NoCodeDefValueCalculatorServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("runtime");

    /**
     * Single quotes in defVal are escaped, so TestGateway's quote replacement turns them into
     * escaped double quotes inside the JSON string argument.
     */
    private Object getValue(String defVal) {
        return gateway.call("{'service':'NoCodeDefValueCalculatorService','method':'getValue','args':[null,null,null,0,"
            + "'" + defVal.replace("'", "\\'") + "']}").get("data");
    }

    private JSONObject record(String title, String result) {
        // The related-form setting filters expense by a title like the current title and sorts by
        // amount ascending, so the smallest matching amount becomes the top record.
        String expression = "{'value':{'relationFormId':'expense','filterInfos':[{'fieldName':'title','compareType':'12',"
            + "'value':[{'fieldValue':'${model.title}'}]}],'result':[" + result + "],"
            + "'sortInfos':[{'number':'amount','isAsc':true}]}}";
        // The last argument passes the current form's id and values; ${model.title} in the filter
        // is read from them.
        return gateway.call("{'service':'NoCodeDefValueCalculatorService','method':'getQueryFormRecord','args':["
            + "'" + expression.replace("'", "\\'") + "',null,{'formId':'expense','values':{'title':'" + title + "'}}]}")
            .getJSONObject("data");
    }

    @Test
    void fixedValueComesFromTheSetting() {
        assertEquals("差旅", getValue("{'valueType':0,'value':'差旅'}"));
        // valueType 1 gives null even though a value is set, while a plain string that is not a
        // setting comes back as itself.
        assertNull(getValue("{'valueType':1,'value':'x'}"));
        assertEquals("默认标题", getValue("默认标题"));
    }

    @Test
    void relatedFormGivesItsTopRecordFilteredByTheFormsValue() {
        JSONObject values = record("出差", "{'sourceField':'amount','targetField':'amount'},"
            + "{'sourceField':'currentRecord','targetField':'nocodebillnofield'},"
            + "{'sourceField':'applicant','targetField':'applicant'}");
        assertEquals(1000, values.getIntValue("amount"));
        // currentRecord maps the related record's own id, here 1001, into the target field.
        assertEquals(1001L, values.getLongValue("nocodebillnofield"));
        assertEquals(2L, values.getLongValue("applicant"));
        // When no record matches, the data is null rather than an empty object.
        assertNull(record("无此标题", "{'sourceField':'amount','targetField':'amount'}"));
    }

    @Test
    void aMultiReferenceWhoseRecordsAreGoneFillsNothingButTheOtherFieldsStillCome() {
        JSONObject values = record("打印纸", "{'sourceField':'members.name','targetField':'title'},"
            + "{'sourceField':'applicant','targetField':'applicant'}");
        assertEquals(2L, values.getLongValue("applicant"));
        // The gone multi-reference leaves its target key out entirely, while applicant is still
        // filled.
        assertFalse(values.containsKey("title"));
    }

    @Test
    void filterInfoIsTheFormulaFormOfTheRowsWithTheCurrentUser() {
        String rows = "[{'fieldName':'title','compareType':'12','value':[{'fieldValue':'出差'}]},"
            + "{'fieldName':'amount','compareType':'16','value':[{'fieldValue':500}]},"
            + "{'fieldName':'category','compareType':'14','value':[{'fieldValue':'1'},{'fieldValue':'2'}]},"
            + "{'fieldName':'applicant','compareType':'701','value':[]}]";
        // Compare types 12, 16, 14 and 701 come out as like, >, in and the current user. With a
        // form id, user 2 is written quoted as ('2'); without one, user 3 is written unquoted as
        // (3).
        assertEquals("(title like ('出差')) AND (amount > (500)) AND (category in ('1','2')) AND (applicant = ('2'))",
            gateway.call("{'service':'kd.bos.nocode.mservice.NoCodeDefValueCalculatorServiceImpl','method':'getFilterInfo',"
                + "'user':2,'args':[" + rows + ",'expense']}").get("data"));
        assertEquals("(title like ('出差')) AND (amount > (500)) AND (category in ('1','2')) AND (applicant = (3))",
            gateway.call("{'service':'kd.bos.nocode.mservice.NoCodeDefValueCalculatorServiceImpl','method':'getFilterInfo',"
                + "'user':3,'args':[" + rows + "]}").get("data"));
    }
}
