/*
 * Writes pending values into a field kept as a comma-separated string. Update mode replaces the
 * field with the converted values. Add mode merges them into the existing entries, keeping the old
 * order and appending only values not already present. Both paths end in updateValue, which picks
 * the stored form by how many values there are.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonFieldUpdater extends AbstractFieldUpdater {
    @Override
    protected void doAdd(DynamicObject dynObj, PendingField pendingField) {
        String fieldName = pendingField.getField();
        Object oldValue = dynObj.get(fieldName);
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        if (Objects.isNull(oldValue) || StringUtils.isBlank(oldValue.toString())) {
            updateValue(dynObj, fieldName, fieldValues);
        } else {
            // Copied into a mutable list so new values can be appended; for example, old "a,b"
            // with new ["b","c"] yields ["a","b","c"].
            List<String> oldValueList = new ArrayList<>(Splitter.on(",").splitToList(oldValue.toString()));
            List<Object> unionFieldValues = getUnionFieldValues(oldValueList, fieldValues);
            updateValue(dynObj, fieldName, unionFieldValues);
        }
    }

    @Override
    protected void doUpdate(DynamicObject dynObj, PendingField pendingField) {
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        updateValue(dynObj, pendingField.getField(), fieldValues);
    }

    private List<Object> getUnionFieldValues(List<String> oldValueList, List<Object> fieldValues) {
        List<Object> unionFieldValues = new ArrayList<>(oldValueList);
        fieldValues.forEach(fieldValue -> {
            // Old entries are Strings from the split, so a new value is skipped only when an
            // element equal to it is already in the list.
            if (!unionFieldValues.contains(fieldValue)) {
                unionFieldValues.add(fieldValue);
            }
        });
        return unionFieldValues;
    }

    private void updateValue(DynamicObject dynObj, String fieldName, List<Object> newValues) {
        // An empty list clears the field, and a single value is stored as is with its own type.
        // Several values are joined, so ["a","c"] becomes "a,c".
        if (CollectionUtils.isEmpty(newValues)) {
            dynObj.set(fieldName, null);
        } else if (newValues.size() == 1){
            Object fieldValue = newValues.get(0);
            dynObj.set(fieldName, fieldValue);
        } else {
            String strValue = newValues.stream()
                    .map(Object::toString).collect(Collectors.joining(","));
            dynObj.set(fieldName, strValue);
        }
    }
}
