// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.IDateFormatSupport: a date field's display format.
package kd.bos.nocode.ext.metadata.entity.field;

public interface IDateFormatSupport {

    String getFormatType();
}
