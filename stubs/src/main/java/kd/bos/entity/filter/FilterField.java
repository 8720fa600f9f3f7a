// Stand-in for the platform's kd.bos.entity.filter.FilterField: one filterable column of a form.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;

public class FilterField {

    private final LocaleString caption;

    private String fullFieldName;

    private IDataEntityProperty fieldProp;

    private IDataEntityProperty srcFieldProp;

    public FilterField(LocaleString caption, String fieldName, String entityKey, String refEntityKey, int index) {
        this.caption = caption;
        this.fullFieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp == null ? fieldProp : srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public boolean isFieldPropAliasEmpty() {
        return fieldProp == null || fieldProp.getAlias() == null || fieldProp.getAlias().isEmpty();
    }

    /** The control type of the referenced base entity, empty for plain fields. */
    public String getBaseDataFilterControlType() {
        return getSrcFieldProp() instanceof BasedataProp ? "basedata" : "";
    }

    public List<ValueMapItem> getComboItems() {
        return fieldProp instanceof ComboProp ? ((ComboProp) fieldProp).getComboItems() : new ArrayList<>();
    }
}
