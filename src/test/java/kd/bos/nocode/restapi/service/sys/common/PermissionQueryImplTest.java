/*
 * Tests the permission queries of the REST gateway, using a gateway seeded with "roles". Each test
 * first posts a perm_role record that gives user 3 rights in app fin. It then sends GET requests
 * to /perm/manage, /perm/forms, /perm/func and /perm/user and checks the first row of each answer.
 * The checks cover app manage and use rights, the form list, per-form function rights, and how a
 * data rule on records is widened by a share id or by the workflow node a user is handling.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class PermissionQueryImplTest {

    /**
     * JUnit makes one instance per test method, so seed runs again for every test.
     */
    private final TestGateway gateway = TestGateway.seed("roles");

    /**
     * Builds a single-quoted JSON request and puts the query text inside braces unchanged, so
     * callers pass ready-quoted pairs. It returns rows[0] of data and throws when the answer has
     * no rows.
     */
    private JSONObject first(String url, int user, String query) {
        return gateway.call("{'method':'GET','url':'" + url + "','user':" + user + ",'query':{" + query + "}}")
            .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
    }

    @Test
    void answersManageAndUseOfAnAppAndListsItsForms() {
        // Only user 3 is in this role, and the role grants manage on fin.
        gateway.call("{'method':'POST','form':'perm_role','body':{'data':[{'appId':'fin','name':'设计','manage':true,'users':[{'id':'3'}]}]}}");
        JSONObject perm = first("/perm/manage", 3, "'appid':'fin'");
        assertTrue(perm.getBooleanValue("manage"));
        assertTrue(perm.getBooleanValue("use"));
        // User 4 holds no role in fin, so even use is expected to be false.
        assertFalse(first("/perm/manage", 4, "'appid':'fin'").getBooleanValue("use"));
        JSONObject form = first("/perm/forms", 1, "'appid':'fin'");
        assertEquals("expense", form.get("formId"));
        assertEquals("报销单", form.get("name"));
    }

    @Test
    void aRecordOutsideTheDataRuleHasNoPermissionUnlessSharedOrAtTheUsersWorkflowNode() {
        // The role lets user 3 view and edit expense, with record rule '1' limiting which records
        // apply.
        gateway.call("{'method':'POST','form':'perm_role','body':{'data':[{'appId':'fin','name':'本人','users':[{'id':'3'}],"
            + "'formPerm':{'expense':{'funcPermSet':['view','edit'],'record':'1'}}}]}}");
        String query = "'formid':'expense','appid':'fin','pkid':'12'";
        // Without a pkid the rights are answered for the form as a whole, so edit is true here.
        assertTrue(first("/perm/func", 3, "'formid':'expense','appid':'fin'").getBooleanValue("edit"));
        assertFalse(first("/perm/func", 3, query).getBooleanValue("view"));
        // A shareId is expected to give view to user 4, who has no role at all.
        assertTrue(first("/perm/func", 4, query + ",'shareId':'s1'").getBooleanValue("view"));
        // At node 'fill' of process 70, user 3 is expected to get delete, which the role never
        // granted.
        assertTrue(first("/perm/func", 3, query + ",'userTaskActivityId':'fill','procInstId':'70'").getBooleanValue("delete"));
        assertFalse(first("/perm/func", 2, query + ",'userTaskActivityId':'fill','procInstId':'70'").getBooleanValue("view"));
        // The node grant is expected to hold only for the process's form, so loan gives no view.
        assertFalse(first("/perm/func", 3, "'formid':'loan','appid':'fin','userTaskActivityId':'fill','procInstId':'70'")
            .getBooleanValue("view"));
        assertEquals("admin", first("/perm/user", 1, "'select':'id,number'").getString("number"));
    }
}
