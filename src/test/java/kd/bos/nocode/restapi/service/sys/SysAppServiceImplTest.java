package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;
import kd.bos.orm.query.QFilter;
import standin.Store;

class SysAppServiceImplTest {

    /** A single quote that survives TestGateway's quote replacement. */
    private static final String Q = "\\u0027";

    private final TestGateway gateway = TestGateway.seed("apps");

    private JSONObject app(String method, int user, String more) {
        return gateway.call("{'method':'" + method + "','form':'bos_devportal_bizapp','user':" + user + more + "}");
    }

    private JSONObject save(int user, String body) {
        return app("POST", user, ",'body':" + body);
    }

    private JSONArray rows(int user, String query) {
        return app("GET", user, ",'query':{" + query + "}").getJSONObject("data").getJSONArray("rows");
    }

    private static String id(JSONObject saved, int index) {
        return saved.getJSONObject("data").getJSONArray("result").getJSONObject(index).getString("id");
    }

    private JSONObject delete(int user, String filter, String force) {
        return app("DELETE", user, ",'query':{'filter':'" + filter.replace("'", Q) + "'" + force + "}");
    }

    /** The new app's forms by name. */
    private Map<String, String> forms(String appId) {
        Map<String, String> forms = new HashMap<>();
        gateway.call("{'method':'GET','form':'bos_formmeta','query':{'filter':'(bizappid EQ " + Q + appId + Q + ")',"
            + "'select':'id,name'}}").getJSONObject("data").getJSONArray("rows")
            .forEach(r -> forms.put(((JSONObject) r).getString("name"), ((JSONObject) r).getString("id")));
        return forms;
    }

    @Test
    void aNewUserCreatesListsCollectsAndUpdatesApps() {
        JSONObject created = save(2, "[{'name':'项目','image':'/i/p.png'},{'name':'合同','image':'/i/c.png'}]");
        assertTrue(created.getBooleanValue("success"));
        String project = id(created, 0);
        String contract = id(created, 1);
        JSONObject list = app("GET", 2, ",'query':{'page_no':1,'page_size':10}").getJSONObject("data");
        assertEquals(2, list.getIntValue("totalCount"));
        assertTrue(list.getJSONArray("rows").getJSONObject(0).getBooleanValue("manage"));

        save(2, "{'id':'" + project + "','collect':true}");
        JSONArray collected = rows(2, "'page_no':1,'page_size':10,'app_filter':'2'");
        assertEquals(1, collected.size());
        assertEquals(project, collected.getJSONObject(0).getString("id"));
        assertEquals(project, rows(2, "'getUsualApp':'true'").getJSONObject(0).getString("id"));

        save(2, "{'id':'" + contract + "','name':'合同台账','image':'/i/c2.png'}");
        save(2, "{'id':'" + contract + "','deploystatus':'1'}");
        JSONObject mine = rows(2, "'page_no':1,'page_size':1,'app_filter':'1','order_by':'name asc',"
            + "'select':'id,name,deploystatus'").getJSONObject(0);
        assertEquals("合同台账", mine.getString("name"));
        assertEquals("1", mine.getString("deploystatus"));
        assertEquals(2, rows(2, "'getAppTree':'true'").size());

        save(2, "{'id':'" + project + "','collect':false}");
        assertTrue(rows(2, "'page_no':1,'page_size':10,'app_filter':'2'").isEmpty());
    }

    @Test
    void anAppSavedAsTemplateMakesAnAppWithItsFormsMenusRowsAndProcesses() {
        assertTrue(save(1, "{'id':'crm','saveAsTemplate':true,'templateConfig':{'name':'客户模板','copyData':true}}")
            .getBooleanValue("success"));
        JSONObject template = gateway.call("{'method':'GET','form':'bos_nocode_templateconfig','query':{'select':'id,appid'}}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        JSONObject created = save(2, "{'templateId':'" + template.getString("id") + "','name':'新客户','copyData':true}");
        assertTrue(created.getBooleanValue("success"));
        String appId = id(created, 0);
        assertEquals(2, rows(2, "'filter':'(id EQ " + Q + appId + Q + ")','select':'id,creater'").getJSONObject(0)
            .getJSONObject("creater").getIntValue("id"));

        JSONObject node = rows(1, "'getAppTree':'true','withFormData':'true'").stream().map(JSONObject.class::cast)
            .filter(r -> appId.equals(r.getString("value"))).findFirst().get();
        assertEquals("新客户", node.getString("label"));
        assertEquals(2, node.getJSONArray("children").size());
        Map<String, String> forms = forms(appId);
        JSONObject cust = node.getJSONArray("children").stream().map(JSONObject.class::cast)
            .filter(c -> c.getString("value").equals(forms.get("客户"))).findFirst().get();
        assertEquals("/i/cust.png", cust.getString("image"));

        JSONObject deal = gateway.call("{'method':'GET','app':'" + appId + "','form':'" + forms.get("商机")
            + "','query':{'select':'title,custref,memo'}}").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("华为", deal.getJSONObject("custref").getString("name"));
        assertEquals(null, deal.get("memo"));
        JSONObject row = gateway.call("{'method':'GET','app':'" + appId + "','form':'" + forms.get("客户")
            + "','query':{'select':'members,contacts'}}").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals(2, row.getJSONArray("members").size());
        assertEquals("张三", row.getJSONArray("contacts").getJSONObject(0).getJSONArray("helpers").getJSONObject(0)
            .getString("name"));
        assertEquals(forms.get("客户"), Store.select("wf_processdefinition",
            new QFilter[] {new QFilter("appid", "=", appId)}, null).get(0).getString("entityid"));
    }

    @Test
    void deletingAnAppNeedsManageAndRemovesItsFormsMenusAndProcesses() {
        JSONObject denied = delete(2, "(id EQ 'crm')", "");
        assertEquals("权限不足", denied.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("errors")
            .getString(0));
        assertEquals("存在页面：备忘录; 存在脚本：脚本1; ", delete(1, "(id EQ 'other')", ",'force':'false'")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("errors").getString(0));

        assertEquals("表单被拜访引用，不能删除", delete(1, "(id EQ 'crm')", "").getJSONObject("data").getJSONArray("result")
            .getJSONObject(0).getJSONArray("errors").getString(0));
        assertEquals(2, forms("crm").size());
        assertTrue(delete(1, "(id EQ 'ext')", "").getBooleanValue("success"));
        assertTrue(delete(1, "(id EQ 'crm')", "").getBooleanValue("success"));
        QFilter[] ofCrm = {new QFilter("bizappid", "=", "crm")};
        assertTrue(Store.select("bos_formmeta", ofCrm, null).isEmpty());
        assertTrue(Store.select("bos_devportal_appmenu", ofCrm, null).isEmpty());
        assertTrue(Store.rows("wf_processdefinition").isEmpty());
        assertEquals(1, rows(1, "'page_no':1,'page_size':10").size());
    }

    @Test
    void everyEntryIsCheckedAndABlankSourceAppIsNamed() {
        JSONObject saved = save(1, "[{'id':'crm','collect':true},{'name':'','image':'/i/x.png'}]");
        assertEquals("应用名称不能为空", saved.getString("message"));
        assertFalse(saved.getBooleanValue("success"));
        JSONObject template = save(2, "{'saveAsTemplate':true,'templateConfig':{'name':'空'}}");
        assertEquals("应用id必须录入", template.getJSONObject("data").getJSONArray("result").getJSONObject(0)
            .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));
    }
}
