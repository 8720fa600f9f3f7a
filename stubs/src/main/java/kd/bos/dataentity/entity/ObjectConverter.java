// Stand-in for the platform's kd.bos.dataentity.entity.ObjectConverter (hands on to fastjson's type utils).
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    public static <T> T convert(Object value, Class<T> type) {
        return TypeUtils.castToJavaBean(value, type);
    }
}
