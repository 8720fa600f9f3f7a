// Stand-in for the platform's kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {

    @Override
    public String getFilterControlType() {
        return "checkbox";
    }
}
