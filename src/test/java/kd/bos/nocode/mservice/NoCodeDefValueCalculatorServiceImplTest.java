package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class NoCodeDefValueCalculatorServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("runtime");

    private Object getValue(String defVal) {
        return gateway.call("{'service':'NoCodeDefValueCalculatorService','method':'getValue','args':[null,null,null,0,"
            + "'" + defVal.replace("'", "\\'") + "']}").get("data");
    }

    private JSONObject record(String title, String result) {
        String expression = "{'value':{'relationFormId':'expense','filterInfos':[{'fieldName':'title','compareType':'12',"
            + "'value':[{'fieldValue':'${model.title}'}]}],'result':[" + result + "],"
            + "'sortInfos':[{'number':'amount','isAsc':true}]}}";
        return gateway.call("{'service':'NoCodeDefValueCalculatorService','method':'getQueryFormRecord','args':["
            + "'" + expression.replace("'", "\\'") + "',null,{'formId':'expense','values':{'title':'" + title + "'}}]}")
            .getJSONObject("data");
    }

    @Test
    void fixedValueComesFromTheSetting() {
        assertEquals("差旅", getValue("{'valueType':0,'value':'差旅'}"));
        assertNull(getValue("{'valueType':1,'value':'x'}"));
        assertEquals("默认标题", getValue("默认标题"));
    }

    @Test
    void relatedFormGivesItsTopRecordFilteredByTheFormsValue() {
        JSONObject values = record("出差", "{'sourceField':'amount','targetField':'amount'},"
            + "{'sourceField':'currentRecord','targetField':'nocodebillnofield'},"
            + "{'sourceField':'applicant','targetField':'applicant'}");
        assertEquals(1000, values.getIntValue("amount"));
        assertEquals(1001L, values.getLongValue("nocodebillnofield"));
        assertEquals(2L, values.getLongValue("applicant"));
        assertNull(record("无此标题", "{'sourceField':'amount','targetField':'amount'}"));
    }
}
