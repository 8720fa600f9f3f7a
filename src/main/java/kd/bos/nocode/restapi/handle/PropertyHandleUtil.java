/*
 * Converts DynamicObject rows into the maps returned by the interface. toMapListRoot turns each
 * row into a map via toMap, which puts id first and then, for each selected column, reads the
 * value directly or along a dotted path through pathValue before shaping it with format. format
 * dispatches on the value and the field's metadata type, so localized text, dates, combo
 * selections, references, entries, multi-select references and plain collections each get their
 * own form. It recurses for entry rows and collections.
 */
package kd.bos.nocode.restapi.handle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 数据行转为接口返回的 Map：键为字段标识，值为接口展示的形式
 * <ul>
 * <li>日期：yyyy-MM-dd HH:mm:ss 字符串（或保留 Date）</li>
 * <li>下拉：选中项列表 [{value, name}]</li>
 * <li>引用：{id, name}（作文本时为其显示名称；不格式化时为引用记录的主键），多选引用与附件为其列表</li>
 * <li>分录：分录行列表</li>
 * </ul>
 */
public final class PropertyHandleUtil {

    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private PropertyHandleUtil() {
    }

    /**
     * 按所选列转换，列可以是带点的引用路径
     */
    public static List<Map<String, Object>> toMapListRootByColumn(String entityNumber, String root,
                                                                  DynamicObject[] objects, Set<String> select) {
        // Delegates unchanged; dotted columns are handled inside toMap, so both entry points
        // behave the same.
        return toMapListRoot(entityNumber, root, objects, select);
    }

    public static List<Map<String, Object>> toMapListRoot(String entityNumber, String root, DynamicObject[] objects,
                                                          Set<String> select) {
        // Each element must be non-null, since its primary key is read before toMap is called.
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            // Passes true, so dates come out as strings and single references as {id, name} maps.
            rows.add(toMap(object.getPkValue(), entityNumber, root, object, select, true));
        }
        return rows;
    }

    /**
     * 一行数据转为 Map，总带有 id
     *
     * @param useFormatStringValue 日期是否转为字符串，单个引用是否为 {id, name}（否则为引用记录的主键）
     */
    public static Map<String, Object> toMap(Object pk, String entityNumber, String root, DynamicObject object,
                                            Set<String> select, boolean useFormatStringValue) {
        Map<String, Object> row = new LinkedHashMap<>();
        // A null row gives an empty map without id, unlike every non-null row.
        if (object == null) {
            return row;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An explicit pk takes precedence over the row's own primary key.
        row.put(ID, pk == null ? object.getPkValue() : pk);
        for (String column : select) {
            // id is written above and skipped here, so a select that contains id cannot overwrite
            // it with an unformatted value.
            if (ID.equals(column)) {
                continue;
            }
            // Field metadata comes from entityNumber, not from the row; findProperty may give
            // null, and format then goes by the value's runtime type alone.
            IDataEntityProperty property = entityType.findProperty(column);
            // A dotted column is read as a path only when the row type has no property of that
            // exact name and the dot is not the first character; for example "entry.qty" over
            // entry rows yields a list of each row's qty.
            Object value = column.indexOf('.') > 0 && object.getDataEntityType().getProperty(column) == null
                ? pathValue(object, column) : object.get(column);
            row.put(column, format(property, value, useFormatStringValue));
        }
        return row;
    }

    /**
     * 带点的路径：经过分录时取每行的值
     */
    private static Object pathValue(DynamicObject object, String path) {
        // path holds a dot here, since both callers check indexOf('.') > 0 first.
        int dot = path.indexOf('.');
        Object head = object.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        // Through an entry each row yields one value, so a path through two entries gives a list
        // of lists.
        if (head instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                values.add(rest.indexOf('.') > 0 ? pathValue(row, rest) : row.get(rest));
            }
            return values;
        }
        if (head instanceof DynamicObject) {
            return rest.indexOf('.') > 0 ? pathValue((DynamicObject) head, rest) : ((DynamicObject) head).get(rest);
        }
        // Any other head, including null, ends the path with null.
        return null;
    }

    /**
     * 一个值转为接口展示的形式
     */
    public static Object format(IDataEntityProperty property, Object value, boolean useFormatStringValue) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // A new formatter is built per call because SimpleDateFormat keeps mutable state;
            // without formatting the Date object is returned.
            return useFormatStringValue ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : value;
        }
        // Combo fields are checked before references and collections, and the value is split on
        // commas, so a combo always yields a list of items, even for one choice.
        if (property instanceof ComboProp) {
            return comboItems((ComboProp) property, value.toString());
        }
        // A null property also counts as a reference, so path columns and unresolved fields
        // holding an object still become {id, name} or the primary key.
        if (value instanceof DynamicObject && (property instanceof BasedataProp || property == null)) {
            return useFormatStringValue ? reference((DynamicObject) value, property)
                : ((DynamicObject) value).getPkValue();
        }
        // Entry rows are rebuilt from the entry's row type, formatting every property of each row
        // with the same flag.
        if (value instanceof DynamicObjectCollection && property instanceof EntryProp) {
            DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (IDataEntityProperty entryProperty : rowType.getProperties()) {
                    map.put(entryProperty.getName(),
                        format(entryProperty, entryRow.get(entryProperty.getName()), useFormatStringValue));
                }
                rows.add(map);
            }
            return rows;
        }
        // Each multi-select row holds its target under fbasedataid; rows without a target are
        // skipped, and targets become {id, name} maps whatever useFormatStringValue is.
        if (value instanceof DynamicObjectCollection && property instanceof MulBasedataProp) {
            List<Object> refs = new ArrayList<>();
            for (DynamicObject mulRow : (DynamicObjectCollection) value) {
                DynamicObject target = mulRow.getDynamicObject("fbasedataid");
                if (target != null) {
                    refs.add(reference(target, property));
                }
            }
            return refs;
        }
        // Other collections, such as the lists built by pathValue, format each element with the
        // same property.
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object one : (Collection<?>) value) {
                values.add(format(property, one, useFormatStringValue));
            }
            return values;
        }
        // Numbers, text and anything unmatched pass through unchanged.
        return value;
    }

    /**
     * 选中的下拉项，多选值以逗号分隔
     */
    private static List<ValueMapItemVO> comboItems(ComboProp property, String value) {
        List<ValueMapItemVO> items = new ArrayList<>();
        // For example "A,,B" gives two items: the empty piece between the doubled commas is
        // skipped.
        for (String one : value.split(",")) {
            if (one.isEmpty()) {
                continue;
            }
            // An unmatched value uses itself as its name; if several combo items share a value,
            // the last match wins.
            String name = one;
            for (ValueMapItem item : property.getComboItems()) {
                if (item.getValue().equals(one)) {
                    name = item.getName().getLocaleValue();
                }
            }
            items.add(new ValueMapItemVO(one, name));
        }
        return items;
    }

    /**
     * 引用的对象：主键与显示名称，作文本时（如通知消息）为显示名称
     */
    private static Map<String, Object> reference(DynamicObject target, IDataEntityProperty property) {
        // toString returns the name or an empty string, so when the map is concatenated into text
        // only the display name shows.
        Map<String, Object> ref = new LinkedHashMap<String, Object>() {
            @Override
            public String toString() {
                return Objects.toString(get(NAME), "");
            }
        };
        ref.put(ID, target.getPkValue());
        // The display property falls back to name unless the field sets a main display property.
        String display = NAME;
        if (property instanceof INoCodeRefBillProp && ((INoCodeRefBillProp) property).getMainDisplayProperty() != null) {
            display = ((INoCodeRefBillProp) property).getMainDisplayProperty();
        }
        // A display property missing from the target leaves name null rather than failing.
        Object name = target.containsProperty(display) ? target.get(display) : null;
        ref.put(NAME, name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name);
        // url is copied only when the target has that property.
        if (target.containsProperty("url")) {
            ref.put("url", target.get("url"));
        }
        return ref;
    }
}
