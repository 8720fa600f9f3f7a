package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import standin.Store;

class NoCodeQingServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("runtime");

    @Test
    void filterOfTwoRowsMatchesTheListWithTheSameFilter() {
        String rows = "[{\"fieldName\":\"amount\",\"compareType\":\"16\",\"value\":[{\"fieldValue\":500}]},"
            + "{\"fieldName\":\"category\",\"compareType\":\"14\",\"value\":[{\"fieldValue\":\"1\"}]}]";
        JSONObject response = gateway.call("{'service':'NoCodeQingService','method':'getQFilter','args':['expense','"
            + rows.replace("\"", "\\'") + "']}");
        assertTrue(response.getBooleanValue("success"));
        assertEquals("amount", response.getJSONObject("data").getString("property"));
        QFilter filter = ServiceFactory.getService(NoCodeQingService.class).getQFilter("expense", rows);
        List<Object> ids = Store.select("expense", new QFilter[]{filter}, "id").stream()
            .map(row -> row.getPkValue()).collect(Collectors.toList());
        List<Object> listed = gateway.call("{'method':'GET','app':'fin','form':'expense','query':{'select':'title',"
            + "'order_by':'id','filter':'(amount BT \\u0027500\\u0027) AND (category IN \\u00271\\u0027)'}}").getJSONObject("data")
            .getJSONArray("rows").stream().map(row -> ((JSONObject) row).getLong("id"))
            .collect(Collectors.toList());
        assertEquals(Arrays.asList(1001L, 1003L), listed);
        assertEquals(listed, ids);
        assertNull(ServiceFactory.getService(NoCodeQingService.class).getQFilter("expense", "[]"));
    }

    @Test
    void ignoredFieldsFollowTheFormsSettings() {
        assertEquals(new TreeSet<>(Arrays.asList("lockstatus", "nocodecreatorfield", "nocodecreatedatefield",
            "nocodemodifierfield", "nocodemodifydatefield")), new TreeSet<>(gateway.call(
            "{'service':'NoCodeQingService','method':'getIgnoreFields','args':['expense']}").getJSONArray("data")
            .toJavaList(String.class)));
    }
}
