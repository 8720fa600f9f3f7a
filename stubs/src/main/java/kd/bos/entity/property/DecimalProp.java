// Stand-in for the platform's kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

/** A decimal field. */
public class DecimalProp extends FieldProp {

    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getFilterControlType() {
        return "number";
    }
}
