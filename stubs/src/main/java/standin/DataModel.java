// Part of the stand-in platform: a form's data model over one object of the form.
package standin;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel implements IDataModel {

    private final DynamicObject data;

    /** A new object of the form with the given values, as the form shows it before saving. */
    @JSONCreator
    public DataModel(@JSONField(name = "formId") String formId, @JSONField(name = "values") Map<String, Object> values) {
        this.data = Gateway.toObject(Store.type(formId), values == null ? Collections.emptyMap() : values);
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return data.getDataEntityType().getProperty(key);
    }
}
