// Stand-in for the platform's kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

import kd.bos.nocode.ext.metadata.entity.field.IDateFormatSupport;

/** A date and time field. */
public class DateTimeProp extends FieldProp implements IDateFormatSupport {

    @Override
    public String getFilterControlType() {
        return "date";
    }

    /** The display format of a no-code date field (its designer FormatType). */
    private String formatType;

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
}
