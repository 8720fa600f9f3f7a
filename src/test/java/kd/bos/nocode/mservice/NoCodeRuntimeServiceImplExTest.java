package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.restapi.TestGateway;
import kd.bos.service.ServiceFactory;

class NoCodeRuntimeServiceImplExTest {

    private final TestGateway gateway = TestGateway.seed("runtime");

    private JSONObject call(String method, long pk, String expression) {
        return gateway.call("{'service':'NoCodeRuntimeService','method':'" + method + "','args':[{'type':'bill',"
            + "'entityNumber':'expense','pkId':" + pk + ",'expression':'" + expression + "'}]}");
    }

    @Test
    void evaluatesArithmeticAndComparisonsOnTheRecord() {
        assertEquals(0, new BigDecimal("2000").compareTo(call("getExpressionValue", 1001, "${model.amount} * 2")
            .getBigDecimal("data")));
        assertEquals(true, call("getExpressionValue", 1001,
            "${model.amount} > 500 AND ${model.category} = \\u00271\\u0027 AND ${model.applicant} = 2").get("data"));
        assertEquals(false, call("getExpressionValue", 1002,
            "${model.amount} > 500 OR ${model.title} = \\u0027北京出差\\u0027").get("data"));
    }

    @Test
    void checkGivesTheReasonOfABadExpression() {
        assertEquals("表达式校验失败，请检查核对", call("checkExpression", 1001, "(${model.amount} * 2").get("data"));
        JSONObject failed = call("getExpressionValue", 1001, "${model.title} * 2");
        assertFalse(failed.getBooleanValue("success"));
        assertEquals("FormulaException", failed.getString("error"));
        assertEquals(failed.getString("message"), call("checkExpression", 1001, "${model.title} * 2").get("data"));
        assertNull(call("checkExpression", 1001, "${model.amount} / 4").get("data"));
    }

    @Test
    void notifyTextFillsTheFields() {
        assertEquals("报销单BX-001：北京出差，申请人张三，审批同意", call("getNotifyExpression", 1001,
            "报销单{model.nocodebillnofield}：${model.title}，申请人{model.applicant}，审批consent").get("data"));
    }

    @Test
    void aConditionAndANotifyTextOnTheSameParametersReadTheirOwnForm() {
        Map<String, Object> shared = new HashMap<>();
        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
        assertEquals(true, service.getExpressionValue(new NoCodeExpBillCtx("expense", 1001, "${model.applicant} = 2", shared)));
        assertEquals("申请人张三", service.getNotifyExpression(new NoCodeExpBillCtx("expense", 1001, "申请人{model.applicant}", shared)));
    }

    @Test
    void aTextWithQuotesIsComparedAsItsText() {
        long pk = gateway.call("{'method':'POST','app':'fin','form':'expense','body':[{'title':'O\\u0027Neil\\u0027s'}]}")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getLongValue("id");
        assertEquals(true, call("getExpressionValue", pk, "${model.title} = \\u0027O\\u0027\\u0027Neil\\u0027\\u0027s\\u0027").get("data"));
        assertEquals(false, call("getExpressionValue", pk, "\\u0027${model.title}\\u0027 = \\u0027x\\u0027").get("data"));
    }

    @Test
    void aBlankReferenceIsNull() {
        assertEquals("null", call("tryGetExpressionValue", 1002, "${model.applicant}").get("data"));
        assertEquals(true, call("getExpressionValue", 1002, "${model.applicant} <> \\u0027\\u0027").get("data"));
    }
}
