/*
 * Checks role management through perm_role and how roles shape what a user may do and see on the
 * expense form. The tests cover saving, reordering, copying and deleting roles, the /perm/func
 * lookup, hiding a field, refusing users who do not manage the app, and row rules and shares on a
 * GET. Small helpers build the gateway requests, and each test starts from the "roles" seed.
 */
package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class SysRoleServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("roles");

    /**
     * No user is named, and the text is placed inside the body braces, so callers pass object
     * members such as 'data':[...].
     */
    private JSONObject save(String body) {
        return gateway.call("{'method':'POST','form':'perm_role','body':{" + body + "}}");
    }

    /**
     * Returns the id of the first result row. This is only meaningful when the save succeeded.
     */
    private String add(String role) {
        return save("'data':[" + role + "]").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    /**
     * An error response without data makes this throw a NullPointerException rather than return an
     * empty array.
     */
    private JSONArray rows(String request) {
        return gateway.call(request).getJSONObject("data").getJSONArray("rows");
    }

    /**
     * Collects the titles of expense rows the user can see, ordered by id, from the first page of
     * up to 9. Extra query text is appended inside the query object, so it must start with a
     * comma, e.g. ",'shareId':'s1'".
     */
    private List<Object> titles(int user, String query) {
        List<Object> titles = new ArrayList<>();
        for (Object row : rows("{'method':'GET','app':'fin','form':'expense','user':" + user
            + ",'query':{'select':'title','order_by':'id asc','page_no':1,'page_size':9" + query + "}}")) {
            titles.add(((JSONObject) row).get("title"));
        }
        return titles;
    }

    @Test
    void aRoleGivesTheUserViewButNotDeleteAndHidesAField() {
        // Listing amount under fieldPermSet.view is what the GET below turns into a hidden amount
        // column.
        add("{'appId':'fin','name':'查看','users':[{'id':'2'}],'formPerm':{'expense':{'funcPermSet':['view'],"
            + "'record':'0','fieldPermSet':{'view':['amount']}}}}");
        JSONObject perms = rows("{'method':'GET','url':'/perm/func','user':2,'query':{'formid':'expense','appid':'fin'}}")
            .getJSONObject(0);
        assertTrue(perms.getBooleanValue("view"));
        assertFalse(perms.getBooleanValue("delete"));
        JSONObject row = rows("{'method':'GET','app':'fin','form':'expense','user':2,'query':{'select':'title,amount',"
            + "'page_no':1,'page_size':9}}").getJSONObject(0);
        // A TreeSet sorts the keys, so the check does not depend on map order. Only id and title
        // remain.
        assertEquals(Arrays.asList("id", "title"), new ArrayList<>(new TreeSet<>(row.keySet())));
        JSONObject delete = gateway.call("{'method':'DELETE','app':'fin','form':'expense','user':2,'query':{'filter':'(id EQ 11)'}}");
        assertEquals("无权限", delete.getString("message"));
        // User 1 holds no role from this test and still gets both rows.
        assertEquals(2, titles(1, "").size());
    }

    @Test
    void reordersCopiesQueriesAndDeletesACopy() {
        String first = add("{'appId':'fin','name':'甲','users':[{'id':'2'}],'formPerm':{'expense':{'funcPermSet':['view'],'record':'1'}}}");
        String second = add("{'appId':'fin','name':'乙','orgs':[{'id':'101'}]}");
        // With reorder set, the data array gives the ids in their new order.
        assertTrue(save("'reorder':true,'data':[{'id':'" + second + "'},{'id':'" + first + "'}]").getBooleanValue("success"));
        // Passing an existing id with copy:true creates a new role and returns its id.
        String copy = add("{'id':'" + first + "','copy':true}");
        assertNotNull(copy);
        // Listing by app id follows the saved order: the reorder put the second role first, and
        // the copy comes last with the -复制 suffix.
        JSONArray roles = rows("{'method':'GET','form':'perm_role','query':{'id':'fin'}}");
        assertEquals(Arrays.asList("乙", "甲", "甲-复制"), Arrays.asList(roles.getJSONObject(0).get("name"),
            roles.getJSONObject(1).get("name"), roles.getJSONObject(2).get("name")));
        // The org id 101 saved on the role comes back resolved to a name.
        assertEquals("研发部", roles.getJSONObject(0).getJSONArray("orgs").getJSONObject(0).get("name"));
        JSONObject copied = rows("{'method':'GET','form':'perm_role','query':{'roleId':'" + copy + "'}}").getJSONObject(0);
        assertEquals("张三", copied.getJSONArray("users").getJSONObject(0).get("name"));
        JSONObject perm = copied.getJSONObject("formPerm").getJSONObject("expense");
        assertEquals("[\"view\"]", perm.getString("funcPermSet"));
        // The record level comes back as the string "1", as it was saved.
        assertEquals("1", perm.get("record"));
        assertTrue(gateway.call("{'method':'DELETE','form':'perm_role','body':{'data':[{'id':'" + copy + "'}]}}")
            .getBooleanValue("success"));
        assertEquals(2, rows("{'method':'GET','form':'perm_role','query':{'id':'fin'}}").size());
    }

    @Test
    void refusesADollarInTheNameAndAUserWhoDoesNotManageTheApp() {
        // The name check fails the row, and its message sits under errors[0].rowMsg.
        JSONObject response = save("'data':[{'appId':'fin','name':'a$b'}]");
        assertFalse(response.getBooleanValue("success"));
        assertEquals("角色名称不可包含特殊字符", response.getJSONObject("data").getJSONArray("result").getJSONObject(0)
            .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").get(0));
        // Listing and reordering report the refusal as the top-level message. A copy reports it
        // per row instead.
        assertEquals("没有应用的管理权限", gateway.call("{'method':'GET','form':'perm_role','user':2,'query':{'id':'fin'}}")
            .getString("message"));
        String first = add("{'appId':'fin','name':'甲'}");
        String second = add("{'appId':'fin','name':'乙'}");
        assertEquals("没有应用的管理权限", gateway.call("{'method':'POST','form':'perm_role','user':2,'body':{'reorder':true,"
            + "'data':[{'id':'" + second + "'},{'id':'" + first + "'}]}}").getString("message"));
        assertEquals("没有应用的管理权限", gateway.call("{'method':'POST','form':'perm_role','user':2,'body':{'data':[{'id':'"
            + first + "','copy':true}]}}").getJSONObject("data").getJSONArray("result").getJSONObject(0)
            .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").get(0));
        // After the refused calls, the order is unchanged and no copy exists.
        JSONArray roles = rows("{'method':'GET','form':'perm_role','query':{'id':'fin'}}");
        assertEquals(Arrays.asList("甲", "乙"), Arrays.asList(roles.getJSONObject(0).get("name"), roles.getJSONObject(1).get("name")));
        assertEquals(2, roles.size());
    }

    @Test
    void dataRulesAndSharesDecideTheRowsOfAGet() {
        // The first role grants app-level view to org 101 with useType own. The second grants user
        // 3 view on expense with record '2' and a title filter on 文具.
        add("{'appId':'fin','name':'本人','orgs':[{'id':'101'}],'useType':'own','appPerm':{'funcPermSet':['view']}}");
        add("{'appId':'fin','name':'文具','users':[{'id':'3'}],'formPerm':{'expense':{'funcPermSet':['view'],'record':'2',"
            + "'filters':[{'fieldName':'title','compareType':'10','value':[{'fieldValue':'文具'}]}]}}}");
        // User 2 sees only 出差, and user 3 only the row matched by the title filter. User 4 sees
        // both through share s1, and without a share is refused.
        assertEquals(Arrays.asList("出差"), titles(2, ""));
        assertEquals(Arrays.asList("文具"), titles(3, ""));
        assertEquals(Arrays.asList("出差", "文具"), titles(4, ",'shareId':'s1'"));
        assertEquals("无表单权限", gateway.call("{'method':'GET','app':'fin','form':'expense','user':4}").getString("message"));
    }
}
