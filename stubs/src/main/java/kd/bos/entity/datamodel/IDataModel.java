// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.DataModel;

/** Read from JSON as {"formId": .., "values": {field: value}} (see standin.DataModel). */
@JSONType(mappingTo = DataModel.class)
public interface IDataModel {

    Object getValue(String key);

    IDataEntityProperty getProperty(String key);
}
