// Part of the stand-in platform: a designer metadata item kept as its designer map ("_Type_", "Id", "Key", ...).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;

public class Item {

    private static final String[] PACKAGES = {"kd.bos.nocode.ext.metadata.entity.", "kd.bos.nocode.ext.metadata.entity.field.",
        "kd.bos.nocode.ext.metadata.form.", "kd.bos.nocode.ext.metadata.form.control.", "kd.bos.nocode.ext.metadata.form.container.",
        "kd.bos.metadata.form.container.", "kd.bos.metadata.form.control."};

    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected Item() {
        props.put("_Type_", getClass().getSimpleName());
    }

    /** The typed item of a designer map: the class its "_Type_" names, else the given base class. */
    @SuppressWarnings("unchecked")
    public static <T extends Item> T of(Map<String, Object> map, Class<T> base) {
        Class<?> type = base;
        for (String pkg : PACKAGES) {
            try {
                Class<?> found = Class.forName(pkg + map.get("_Type_"));
                type = base.isAssignableFrom(found) ? found : type;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        try {
            T item = (T) type.getDeclaredConstructor().newInstance();
            item.props.putAll(map);
            item.loaded();
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Item> List<T> list(Object maps, Class<T> base) {
        List<T> items = new ArrayList<>();
        if (maps instanceof List) {
            for (Object map : (List<?>) maps) {
                items.add(of(asMap(map), base));
            }
        }
        return items;
    }

    public static List<Map<String, Object>> maps(List<? extends Item> items) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Item item : items) {
            maps.add(item.toMap());
        }
        return maps;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** Called after the designer map is read in. */
    protected void loaded() {
    }

    /** The designer map of the item. */
    public Map<String, Object> toMap() {
        return props;
    }

    protected String str(String key) {
        Object value = props.get(key);
        return value == null ? null : value.toString();
    }

    protected int num(String key) {
        Object value = props.get(key);
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    public String getId() {
        return str("Id");
    }

    public void setId(String id) {
        props.put("Id", id);
    }

    public String getKey() {
        return str("Key");
    }

    public void setKey(String key) {
        props.put("Key", key);
    }

    public LocaleString getName() {
        return new LocaleString(str("Name"));
    }

    @JSONField(deserialize = false)
    public void setName(LocaleString name) {
        props.put("Name", name == null ? null : name.toString());
    }

    public String getParentId() {
        return str("ParentId");
    }

    public void setParentId(String parentId) {
        props.put("ParentId", parentId);
    }
}
