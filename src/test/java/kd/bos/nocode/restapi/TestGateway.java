package kd.bos.nocode.restapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.io.IOUtils;

import standin.Gateway;

/**
 * Starts the example gateway on a seed of the tests and runs requests through it as JSON.
 */
public final class TestGateway {

    private final Gateway gateway = new Gateway();

    private TestGateway() {
    }

    /** A gateway loaded with src/test/resources/seeds/{name}.json. */
    @SuppressWarnings("unchecked")
    public static TestGateway seed(String name) {
        try (InputStream in = TestGateway.class.getResourceAsStream("/seeds/" + name + ".json")) {
            TestGateway testGateway = new TestGateway();
            testGateway.gateway.seed(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8),
                LinkedHashMap.class, Feature.OrderedField));
            return testGateway;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one request given as JSON (single quotes allowed) and gives the printed response. */
    @SuppressWarnings("unchecked")
    public JSONObject call(String request) {
        Map<String, Object> map = JSON.parseObject(request.replace('\'', '"'), LinkedHashMap.class, Feature.OrderedField);
        return JSON.parseObject(Gateway.toJson(gateway.handle(map)));
    }
}
