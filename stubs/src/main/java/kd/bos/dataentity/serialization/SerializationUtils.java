// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils (hands on to fastjson).
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<?> type) {
        if ((text == null || text.trim().isEmpty()) && Map.class.isAssignableFrom(type)) {
            return (T) new HashMap<String, Object>();
        }
        return (T) JSON.parseObject(text, type, Feature.OrderedField);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseObject(text, new ParameterizedTypeImpl(new Type[] {type}, null, List.class),
            Feature.OrderedField);
    }
}
