// Stand-in for the platform's kd.bos.entity.property.PictureProp.
package kd.bos.entity.property;

/** A picture field: the stored value is the picture's path. */
public class PictureProp extends FieldProp {

    @Override
    public String getFilterControlType() {
        return "picture";
    }
}
