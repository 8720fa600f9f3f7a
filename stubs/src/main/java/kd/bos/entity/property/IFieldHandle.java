// Stand-in for the platform's kd.bos.entity.property.IFieldHandle.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    FilterField createFilterField(MainEntityType entityType, String fieldName);

    List<FilterField> createFilterFields(MainEntityType entityType);

    String getFilterControlType();
}
