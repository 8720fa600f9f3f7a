/*
 * Converts a filter value for a base data field to the referenced entity's key type. A blank value
 * gives null, a Long key goes through LongConvert, and any other key type receives the value as
 * text.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

/**
 * 过滤值转换为基础资料主键，类型随被引用实体的主键
 */
public class BasedataConvert extends BaseConvert {

    public BasedataConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }

    @Override
    public Object convert() {
        if (isBlank()) {
            return null;
        }
        // The property must be a BasedataProp; any other property makes this cast throw
        // ClassCastException.
        String entity = ((BasedataProp) property).getBaseEntityId();
        if (EntityMetadataCache.getDataEntityType(entity).getPrimaryKey() instanceof LongProp) {
            return new LongConvert(property, value).convert();
        }
        return value.toString();
    }
}
