package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class SysFormMenuTemplateTest {

    /** A single quote that survives TestGateway's quote replacement. */
    private static final String Q = "\\u0027";

    private final TestGateway gateway = TestGateway.seed("forms");

    private JSONObject rest(String method, String form, String more) {
        return gateway.call("{'method':'" + method + "','app':'fin','form':'" + form + "'" + more + "}");
    }

    private JSONArray forms(String filter) {
        return rest("GET", "bos_formmeta", ",'query':{'filter':'" + filter.replace("'", Q) + "','metadata':'true'}")
            .getJSONObject("data").getJSONArray("rows");
    }

    private JSONArray menus() {
        return rest("GET", "bos_devportal_appmenu", "").getJSONObject("data").getJSONArray("rows");
    }

    private static List<String> types(JSONObject form, String part) {
        return form.getJSONObject("metadata").getJSONObject(part).getJSONArray("Items").stream()
            .map(i -> ((JSONObject) i).getString("_Type_")).collect(Collectors.toList());
    }

    @Test
    void createsListsCopiesAndDeletesForms() {
        JSONObject created = rest("POST", "bos_formmeta", ",'body':[{'name':'付款单','menuInfo':{'image':'/img/f.png'}},{'name':'收款单'}]");
        assertTrue(created.getBooleanValue("success"));
        String payId = created.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");

        JSONArray rows = forms("(bizappid EQ 'fin')");
        assertEquals(4, rows.size());
        JSONObject pay = rows.stream().map(JSONObject.class::cast).filter(r -> payId.equals(r.getString("id"))).findFirst().get();
        assertEquals("/img/f.png", pay.getString("image"));
        assertEquals("财务", pay.getJSONObject("app").getString("name"));
        assertEquals("/img/m.png", rows.getJSONObject(0).getString("image"));
        assertEquals(2, rows.getJSONObject(0).getJSONObject("setting").getIntValue("cols"));
        assertEquals("/img/v.png", rows.getJSONObject(1).getString("backImage"));
        JSONObject page = rest("GET", "bos_formmeta", ",'query':{'filter':'(bizappid EQ " + Q + "fin" + Q + ")','page_no':2,'page_size':3}")
            .getJSONObject("data");
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals(4, page.getIntValue("totalCount"));

        JSONObject copied = rest("POST", "bos_formmeta", ",'body':[{'sourceFormId':'purchase','name':'采购单2'}]");
        String copyId = copied.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        JSONObject copy = forms("(id EQ '" + copyId + "')").getJSONObject(0);
        assertTrue(copy.getJSONObject("metadata").toJSONString().contains("$" + copyId + ".goods"));

        JSONObject denied = gateway.call("{'method':'DELETE','app':'fin','form':'bos_formmeta','user':2,'query':{'filter':'(id EQ " + Q + payId + Q + ")'}}");
        assertEquals(payId, denied.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id"));
        JSONObject deleted = rest("DELETE", "bos_formmeta", ",'query':{'filter':'(name IN " + Q + "付款单,收款单,采购单" + Q + ")'}");
        JSONArray result = deleted.getJSONObject("data").getJSONArray("result");
        assertEquals(3, result.size());
        assertEquals(2, deleted.getJSONObject("data").getIntValue("successCount"));
        assertEquals("表单被供应商引用，不能删除", result.getJSONObject(0).getJSONArray("errors").getString(0));
        assertEquals(3, forms("(bizappid EQ 'fin')").size());
        assertEquals(1, rest("GET", "bos_devportal_unitrelform", ",'query':{'filter':'(form EQ " + Q + "purchase" + Q + ")'}")
            .getJSONObject("data").getIntValue("totalCount"));
    }

    @Test
    void copiesOnlyIntoAManagedAppAndCleansTheName() {
        String mine = gateway.call("{'method':'POST','form':'bos_devportal_bizapp','user':2,'body':[{'name':'我的应用','image':'/img/a.png'}]}")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        JSONObject refused = gateway.call("{'method':'POST','app':'" + mine + "','form':'bos_formmeta','user':2,'body':[{'sourceFormId':'purchase','name':'副本'}]}");
        assertFalse(refused.getJSONObject("data").getJSONArray("result").getJSONObject(0).getBooleanValue("billStatus"));
        assertEquals(2, forms("(bizappid EQ 'fin')").size());

        String copyId = rest("POST", "bos_formmeta", ",'body':[{'sourceFormId':'purchase','name':'<b>采购</b>'}]")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        assertEquals("&lt;b&gt;采购&lt;/b&gt;", forms("(id EQ '" + copyId + "')").getJSONObject(0).getString("name"));
    }

    @Test
    void aMissingTemplateGivesABlankForm() {
        assertTrue(rest("POST", "bos_formmeta", ",'body':[{'name':'空白','templateId':'999'}]").getBooleanValue("success"));
        assertEquals(3, forms("(bizappid EQ 'fin')").size());
    }

    @Test
    void deletesEveryMatchedFormWhenOneIsRefused() {
        gateway.call("{'method':'POST','form':'perm_role','body':{'data':[{'appId':'fin','name':'删除','users':[{'id':'2'}],"
            + "'formPerm':{'vendor':{'funcPermSet':['delete']}}}]}}");
        JSONObject deleted = gateway.call("{'method':'DELETE','app':'fin','form':'bos_formmeta','user':2,'query':{'filter':'(bizappid EQ " + Q + "fin" + Q + ")'}}")
            .getJSONObject("data");
        assertEquals(2, deleted.getJSONArray("result").size());
        assertEquals(1, deleted.getIntValue("successCount"));
        assertEquals(1, deleted.getIntValue("failCount"));
        assertEquals(1, forms("(bizappid EQ 'fin')").size());
    }

    @Test
    void savedTwiceTheFormHasOneLockFieldAndOneWrappedGrid() {
        String first = rest("POST", "bos_formmeta", ",'body':[{'sourceFormId':'purchase','name':'一'}]")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        String second = rest("POST", "bos_formmeta", ",'body':[{'sourceFormId':'" + first + "','name':'二'}]")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        JSONObject form = forms("(id EQ '" + second + "')").getJSONObject(0);
        assertEquals(1, types(form, "entitymeta").stream().filter("NoCodeSelectItemField"::equals).count());
        assertEquals(1, types(form, "formmeta").stream().filter("NoCodeAdvConAp"::equals).count());
        assertEquals(1, types(form, "formmeta").stream().filter("OperationColumnAp"::equals).count());
    }

    @Test
    void groupsMovesListsAndDeletesMenus() {
        JSONObject saved = rest("POST", "bos_devportal_appmenu", ",'body':[{'name':'采购管理'},{'name':'坏','parentId':'nosuch'}]");
        String group = saved.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        assertEquals("parentId有误:nosuch", saved.getJSONObject("data").getJSONArray("result").getJSONObject(1)
            .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));
        rest("POST", "bos_devportal_appmenu", ",'body':[{'id':'m_pur','name':'采购单','formId':'purchase','parentId':'" + group + "'}]");

        JSONArray tree = menus();
        assertEquals(1, tree.size());
        JSONObject child = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("m_pur", child.getString("id"));
        assertEquals(1, child.getIntValue("seq"));
        assertEquals(0, rest("GET", "bos_devportal_appmenu", ",'query':{'filter':'(id EQ " + Q + "nosuch" + Q + ")'}")
            .getJSONObject("data").getJSONArray("rows").size());

        JSONObject refused = rest("DELETE", "bos_devportal_appmenu", ",'query':{'id':'" + group + "'}");
        assertFalse(refused.getBooleanValue("success"));
        assertEquals(1, menus().size());
        assertEquals("url中无id", rest("DELETE", "bos_devportal_appmenu", "").getString("message"));
    }

    @Test
    void deletingAMenuDeletesItsFormUnlessTheFormIsLockedOrReferred() {
        JSONObject created = rest("POST", "bos_formmeta", ",'body':[{'sourceFormId':'purchase','name':'锁','menuInfo':{'seq':5}}]");
        String formId = created.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        String menuId = created.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONObject("extra").getString("menuId");
        String rowId = rest("POST", formId, ",'body':[{'amount':1,'lockstatus':'1'}]").getJSONObject("data")
            .getJSONArray("result").getJSONObject(0).getString("id");
        String deleteMenu = ",'query':{'id':'" + menuId + "'}";
        assertEquals("流程锁定中，不可删除", rest("DELETE", "bos_devportal_appmenu", deleteMenu).getString("message"));

        assertEquals("表单被供应商引用，不能删除", rest("DELETE", "bos_devportal_appmenu", ",'query':{'id':'m_pur'}").getString("message"));
        assertEquals(2, menus().size());
        assertEquals(1, rest("GET", "bos_nocode_rule", ",'query':{'filter':'(formid EQ " + Q + "purchase" + Q + ")'}")
            .getJSONObject("data").getIntValue("totalCount"));
        assertEquals(1, rest("GET", "bos_devportal_unitrelform", ",'query':{'filter':'(form EQ " + Q + "purchase" + Q + ")'}")
            .getJSONObject("data").getIntValue("totalCount"));

        rest("POST", formId, ",'body':[{'id':" + rowId + ",'lockstatus':'0'}]");
        assertTrue(rest("DELETE", "bos_devportal_appmenu", deleteMenu).getBooleanValue("success"));
        assertEquals(1, menus().size());
        assertFalse(rest("GET", "bos_formmeta", ",'query':{'filter':'(id EQ " + Q + formId + Q + ")'}").getBooleanValue("success"));
    }

    @Test
    void listsTheBusinessButtonsARecordEnables() {
        JSONArray all = rest("GET", "bos_formmeta", ",'url':'/fin/bos_formmeta/purchase/bizbuttons/2001'").getJSONObject("data").getJSONArray("rows");
        assertEquals("open,submit", all.stream().map(r -> ((JSONObject) r).getString("key")).collect(Collectors.joining(",")));
        JSONArray some = rest("GET", "bos_formmeta", ",'url':'/fin/bos_formmeta/purchase/bizbuttons/2002'").getJSONObject("data").getJSONArray("rows");
        assertEquals(1, some.size());
    }

    @Test
    void savesListsAndDeletesTemplatesAsTheirCreator() {
        JSONObject saved = rest("POST", "bos_nocode_templateconfig",
            ",'body':[{'name':'采购模板','type':'0','formid':'purchase','domains':[1],'users':[2]},{'name':'','type':'0','formid':'purchase'}]");
        assertEquals("模板名称不能为空", saved.getJSONObject("data").getJSONArray("result").getJSONObject(1)
            .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));
        JSONObject template = rest("GET", "bos_nocode_templateconfig", ",'query':{'template_filter':'1'}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertTrue(template.getBooleanValue("edit"));
        assertEquals("采购", template.getJSONArray("domains").getJSONObject(0).getString("name"));
        assertEquals("李四", template.getJSONArray("users").getJSONObject(0).getString("name"));

        String created = rest("POST", "bos_formmeta", ",'body':[{'name':'我的采购','templateId':'" + template.getString("id") + "'}]")
            .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        assertTrue(types(forms("(id EQ '" + created + "')").getJSONObject(0), "formmeta").contains("NoCodeAdvConAp"));

        String delete = ",'query':{'filter':'(name EQ " + Q + "采购模板" + Q + ")'}";
        JSONObject refused = gateway.call("{'method':'DELETE','app':'fin','form':'bos_nocode_templateconfig','user':2" + delete + "}");
        assertEquals("非创建人不可删除模板", refused.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("errors").getString(0));
        assertTrue(rest("DELETE", "bos_nocode_templateconfig", delete).getBooleanValue("success"));
        assertEquals(0, rest("GET", "bos_nocode_templateconfig", "").getJSONObject("data").getIntValue("totalCount"));
        assertEquals(3, forms("(bizappid EQ 'fin')").size());
    }

    @Test
    void listsOnlyTheRequestedPageOfTemplates() {
        rest("POST", "bos_nocode_templateconfig", ",'body':[{'name':'模板1','type':'0','formid':'purchase'},"
            + "{'name':'模板2','type':'0','formid':'purchase'},{'name':'模板3','type':'0','formid':'purchase'}]");
        JSONObject page = rest("GET", "bos_nocode_templateconfig", ",'query':{'page_no':2,'page_size':2,'order_by':'name asc'}")
            .getJSONObject("data");
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals("模板3", page.getJSONArray("rows").getJSONObject(0).getString("name"));
        assertEquals(3, page.getIntValue("totalCount"));
        assertTrue(page.getBooleanValue("lastPage"));
    }
}
