// Part of the stand-in platform: builds runtime entity types from their JSON definitions.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

/**
 * A definition: {"name": caption, "kind": "base"|"bill"|"nocode", "pk": "long"|"string", "table": alias,
 * "billNo": field key, "fields": {key: "PropClass" | {"prop": "PropClass", "name": caption, "entity": referenced
 * entity, "items": {value: caption}, "scale": n, "required": true, "mainDisplay": field, "fields": {...}}}}.
 */
final class Types {

    private static final String[] PROP_PACKAGES = {"kd.bos.entity.property.", "kd.bos.nocode.ext.property."};

    private Types() {
    }

    static MainEntityType build(String name, Map<String, Object> definition) {
        String kind = (String) definition.getOrDefault("kind", "base");
        MainEntityType type = "nocode".equals(kind) ? new NoCodeBillEntityType()
            : "bill".equals(kind) ? new BillEntityType() : new MainEntityType();
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo((String) definition.get("billNo"));
        }
        type.setAppId((String) definition.get("appId"));
        String table = (String) definition.getOrDefault("table", "t_" + name);
        fill(type, name, table, definition, "string".equals(definition.get("pk")) ? new TextProp() : new LongProp());
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void fill(EntityType type, String name, String table, Map<String, Object> definition,
                             DynamicProperty pk) {
        type.setName(name);
        type.setAlias(table);
        type.setDisplayName(new LocaleString(String.valueOf(definition.getOrDefault("name", name))));
        pk.setName("id");
        pk.setAlias(type instanceof EntryType ? "fentryid" : "fid");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        if (type instanceof EntryType) {
            type.addProperty(property(new IntegerProp(), "seq", "fseq", "序号"));
        }
        Map<String, Object> fields = (Map<String, Object>) definition.get("fields");
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Map<String, Object> field = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue()
                : java.util.Collections.singletonMap("prop", entry.getValue());
            type.addProperty(create(type, table, entry.getKey(), field));
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicProperty create(EntityType owner, String table, String key, Map<String, Object> field) {
        DynamicProperty property = instantiate((String) field.get("prop"));
        String caption = String.valueOf(field.getOrDefault("name", key));
        property(property, key, (String) field.getOrDefault("alias", "f" + key.toLowerCase()), caption);
        if (Boolean.TRUE.equals(field.get("required"))) {
            property.setCustomProperty("FieldRequired", "2");
        }
        if (property instanceof BasedataProp) {
            ((BasedataProp) property).setBaseEntityId((String) field.get("entity"));
        }
        if (property instanceof RefBillProp) {
            ((RefBillProp) property).setRefIdProp(property(new LongProp(), key + "_id", "f" + key, caption));
        }
        if (property instanceof NoCodeRefBillProp) {
            ((NoCodeRefBillProp) property).setMainDisplayProperty((String) field.get("mainDisplay"));
        }
        if (property instanceof NoCodeMulRefBillProp) {
            ((NoCodeMulRefBillProp) property).setMainDisplayProperty((String) field.get("mainDisplay"));
        }
        if (property instanceof DecimalProp && field.get("scale") != null) {
            ((DecimalProp) property).setScale(((Number) field.get("scale")).intValue());
        }
        if (property instanceof DateTimeProp) {
            ((DateTimeProp) property).setFormatType((String) field.get("format"));
        }
        if (property instanceof ComboProp) {
            List<ValueMapItem> items = new ArrayList<>();
            Map<String, Object> options = (Map<String, Object>) field.get("items");
            if (options != null) {
                options.forEach((value, label) -> items.add(new ValueMapItem(value, new LocaleString(String.valueOf(label)))));
            }
            ((ComboProp) property).setComboItems(items);
        }
        if (property instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) property;
            mul.setBaseEntityId((String) field.get("entity"));
            property.setAlias(table + "_" + key.toLowerCase());
            DynamicObjectType rowType = new DynamicObjectType(key);
            DynamicProperty pkid = property(new LongProp(), "pkid", "fpkid", "pkid");
            rowType.addProperty(pkid);
            rowType.setPrimaryKey(pkid);
            BasedataProp target = property(new BasedataProp(), Values.BASEDATA_ID, "fbasedataid", caption);
            target.setBaseEntityId(mul.getBaseEntityId());
            rowType.addProperty(target);
            mul.setItemType(rowType);
            mul.setDbType("string".equals(pkKind(mul.getBaseEntityId())) ? 12 : -5);
        }
        if (property instanceof EntryProp) {
            EntryType rowType = new EntryType();
            fill(rowType, key, (String) field.getOrDefault("table", table + "_" + key.toLowerCase()), field,
                new LongProp());
            ((EntryProp) property).setItemType(rowType);
        }
        return property;
    }

    private static String pkKind(String entity) {
        Map<String, Object> definition = Store.definition(entity);
        return definition == null ? "long" : (String) definition.getOrDefault("pk", "long");
    }

    private static <P extends DynamicProperty> P property(P property, String name, String alias, String caption) {
        property.setName(name);
        property.setAlias(alias);
        property.setDisplayName(new LocaleString(caption));
        return property;
    }

    private static DynamicProperty instantiate(String simpleName) {
        for (String pkg : PROP_PACKAGES) {
            try {
                return (DynamicProperty) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown property class: " + simpleName);
    }
}
