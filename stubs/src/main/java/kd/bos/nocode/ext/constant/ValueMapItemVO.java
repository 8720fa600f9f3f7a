// Stand-in for the platform's kd.bos.nocode.ext.constant.ValueMapItemVO: a drop-down item as the front end sees it.
package kd.bos.nocode.ext.constant;

public class ValueMapItemVO {

    private String value;

    private String name;

    public ValueMapItemVO() {
    }

    public ValueMapItemVO(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return value;
    }
}
