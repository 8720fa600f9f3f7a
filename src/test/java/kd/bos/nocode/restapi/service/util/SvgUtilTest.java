/*
 * Calls SvgUtil's getSvgMap and getLineSvgMap with no arguments through a gateway seeded with
 * "runtime". Each must map exactly the names svg1 to svg3, and svg2 must be one line running from
 * <svg to </svg>.
 */
package kd.bos.nocode.restapi.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;

class SvgUtilTest {

    private final TestGateway gateway = TestGateway.seed("runtime");

    @Test
    void listsTheShippedIconsOfBothStyles() {
        for (String method : Arrays.asList("getSvgMap", "getLineSvgMap")) {
            JSONObject icons = gateway.call("{'service':'kd.bos.nocode.restapi.service.util.SvgUtil','method':'"
                + method + "','args':[]}").getJSONObject("data");
            // Comparing TreeSets ignores the order of the keys.
            assertEquals(new TreeSet<>(Arrays.asList("svg1", "svg2", "svg3")), new TreeSet<>(icons.keySet()));
            assertTrue(icons.getString("svg2").startsWith("<svg") && icons.getString("svg2").endsWith("</svg>"));
            assertTrue(!icons.getString("svg2").contains("\n"));
        }
    }
}
