/*
 * Tests the user queries of the gateway, seeded with "roles". /user/me should return the acting
 * user with profile fields, first org, theme and an administrator flag, where user 1 is admin and
 * user 2 is not. /user should filter users by department, either through a deptId query value or
 * through a filter string on entryentity.dpt.number. The special values noOrg and externalUserType
 * should pick out users with no department and external users.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class UserServiceQueryImplTest {

    private final TestGateway gateway = TestGateway.seed("roles");

    private JSONObject get(String url, int user, String query) {
        // Returns the data object, not its rows, so a test can also read extra.
        return gateway.call("{'method':'GET','url':'" + url + "','user':" + user + ",'query':{" + query + "}}").getJSONObject("data");
    }

    /**
     * Collects each row's number in row order, so comparing with Arrays.asList also checks the
     * order.
     */
    private List<Object> numbers(JSONObject data) {
        List<Object> numbers = new ArrayList<>();
        data.getJSONArray("rows").forEach(row -> numbers.add(((JSONObject) row).get("number")));
        return numbers;
    }

    @Test
    void meGivesTheCurrentUserWithOrgsThemeAndAdministratorFlag() {
        // User 2 has no query values and gets the one row for user 2.
        JSONObject me = get("/user/me", 2, "").getJSONArray("rows").getJSONObject(0);
        assertEquals("男", me.get("gender"));
        assertEquals("19900501", me.get("birthday"));
        assertEquals("RD", me.getJSONArray("orgs").getJSONObject(0).get("orgNum"));
        assertEquals("blue", me.getJSONObject("themeInfo").get("theme"));
        assertFalse(me.getBooleanValue("isAdminUser"));
        JSONObject admin = get("/user/me", 1, "").getJSONArray("rows").getJSONObject(0);
        assertEquals("admin", admin.get("number"));
        assertTrue(admin.getBooleanValue("isAdminUser"));
    }

    @Test
    void filtersByDepartmentWithItsSubordinatesByNoOrgAndByExternalUserType() {
        // The deptId query is expected to include users of subordinate departments.
        assertEquals(Arrays.asList("zs", "ls"), numbers(get("/user", 1, "'deptId':'101'")));
        JSONObject rd = get("/user", 1, "'filter':'(entryentity.dpt.number EQ RD)'");
        assertEquals(Arrays.asList("zs"), numbers(rd));
        // Filter answers are expected to carry extra.managers, the managers of the filtered
        // department.
        assertEquals("张三", rd.getJSONObject("extra").getJSONArray("managers").getJSONObject(0).get("name"));
        // The deptId form and the filter form of noOrg should give the same user, ww.
        assertEquals(Arrays.asList("ww"), numbers(get("/user", 1, "'deptId':'noOrg'")));
        assertEquals(Arrays.asList("ww"), numbers(get("/user", 1, "'filter':'(entryentity.dpt.number EQ noOrg)'")));
        assertEquals(Arrays.asList("wb"), numbers(get("/user", 1, "'filter':'(entryentity.dpt.number EQ externalUserType)'")));
    }
}
