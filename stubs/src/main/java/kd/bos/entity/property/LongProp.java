// Stand-in for the platform's kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

/** A long integer field. */
public class LongProp extends FieldProp {

    @Override
    public String getFilterControlType() {
        return "number";
    }
}
