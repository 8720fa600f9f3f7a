// Stand-in for the platform's kd.bos.entity.rule.RaiseEventSource: the field change that raised a rule.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RaiseEventSource {

    private final IDataEntityProperty property;

    private final List<?> dataEntities;

    public RaiseEventSource(IDataEntityProperty property, List<?> dataEntities) {
        this.property = property;
        this.dataEntities = dataEntities;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<?> getDataEntities() {
        return dataEntities;
    }
}
