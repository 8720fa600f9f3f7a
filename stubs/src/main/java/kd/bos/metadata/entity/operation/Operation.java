// Stand-in for the platform's kd.bos.metadata.entity.operation.Operation: an operation of an entity.
package kd.bos.metadata.entity.operation;

import java.util.Collections;

import standin.Item;

public class Operation extends Item {

    public void setOperationType(String operationType) {
        props.put("OperationType", operationType);
    }

    public void setParameter(EntryOpParameter parameter) {
        props.put("Parameter", Collections.singletonMap("EntryId", parameter.getEntryId()));
    }
}
