/*
 * Tests ListSchemaService, which keeps each user's saved list views of a form, by calling it by
 * service name through a gateway seeded with "listview". One test runs the whole lifecycle: read
 * the default view, add a view, update it and make it active, copy it, have a second user refused,
 * then delete views until only the last one is left. The steps depend on their order, because ids
 * returned by earlier calls feed the later ones.
 */
package kd.bos.nocode.restapi.service.sys.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class ListSchemaServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("listview");

    /**
     * args must be a JSON array literal of the service method's parameters. user is sent as the
     * acting user.
     */
    private JSONObject call(String method, String args, long user) {
        return gateway.call("{'service':'kd.bos.nocode.restapi.service.sys.service.ListSchemaService','method':'"
            + method + "','args':" + args + ",'user':" + user + "}");
    }

    @Test
    void keepsAUsersViewsOfAFormAndNeverDeletesTheLast() {
        // Arguments are user 1 and form expense. The starting state is a single active view named
        // 全部.
        JSONArray views = call("get", "[1,'expense']", 1).getJSONArray("data");
        assertEquals(1, views.size());
        assertEquals("全部", views.getJSONObject(0).getString("name"));
        assertTrue(views.getJSONObject(0).getBooleanValue("active"));
        long all = views.getJSONObject(0).getLongValue("id");

        long big = call("add", "[{'formId':'expense','name':'大额'}]", 1).getJSONObject("data").getLongValue("id");
        // Setting active on the new view is expected to clear it on 全部 (see the next checks),
        // leaving one active view per user and form.
        JSONObject updated = call("update", "[{'id':'" + big + "','pageSize':5,'active':true,"
            + "'filterRows':[{'fieldName':'amount','compareType':'16','value':[{'fieldValue':'10'}]}]}]", 1);
        assertEquals(5, updated.getJSONObject("data").getIntValue("pageSize"));
        views = call("get", "[1,'expense']", 1).getJSONArray("data");
        // Views come back in creation order, so index 1 is the view just added.
        assertEquals("大额", views.getJSONObject(1).getString("name"));
        assertFalse(views.getJSONObject(0).getBooleanValue("active"));
        assertTrue(views.getJSONObject(1).getBooleanValue("active"));
        assertEquals(big, call("getActiveSchemaId", "[1,'expense']", 1).getLongValue("data"));

        // A copy is expected to keep the source's pageSize and filter rows.
        JSONObject copy = call("copy", "[{'copySchemaId':'" + big + "','name':'副本'}]", 1).getJSONObject("data");
        assertEquals(5, copy.getIntValue("pageSize"));
        assertEquals("amount", call("getFilterRows", "[" + copy.getLongValue("id") + "]", 1).getJSONArray("data")
            .getJSONObject(0).getString("fieldName"));

        // User 2 does not own the view, so update and delete return a message instead of
        // succeeding.
        assertEquals("没有权限修改此视图", call("update", "[{'id':'" + big + "','name':'x'}]", 2).getString("message"));
        assertEquals("没有权限删除此视图", call("delete", "[" + big + "]", 2).getString("message"));
        assertTrue(call("delete", "[" + big + "]", 1).getBooleanValue("success"));
        assertTrue(call("delete", "[" + copy.getLongValue("id") + "]", 1).getBooleanValue("success"));
        // After the other two views are deleted, the last remaining view is refused deletion and
        // still listed.
        assertEquals("至少要存在一个视图", call("delete", "[" + all + "]", 1).getString("message"));
        assertEquals(1, call("get", "[1,'expense']", 1).getJSONArray("data").size());
    }
}
