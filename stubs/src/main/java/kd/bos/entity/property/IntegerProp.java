// Stand-in for the platform's kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

/** An integer field. */
public class IntegerProp extends FieldProp {

    @Override
    public String getFilterControlType() {
        return "number";
    }
}
