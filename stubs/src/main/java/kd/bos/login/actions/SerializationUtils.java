// Stand-in for the platform's kd.bos.login.actions.SerializationUtils (hands on to fastjson).
package kd.bos.login.actions;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A blank text gives an empty map. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null || text.trim().isEmpty()) {
            return (T) new HashMap<String, Object>();
        }
        return JSON.parseObject(text, type);
    }
}
