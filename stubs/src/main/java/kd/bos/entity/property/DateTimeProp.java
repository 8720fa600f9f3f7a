// Stand-in for the platform's kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends FieldProp {

    @Override
    public String getFilterControlType() {
        return "date";
    }
}
