// Stand-in for the platform's kd.bos.nocode.ext.constant.CompareTypeEnum: compare types the module names.
package kd.bos.nocode.ext.constant;

public enum CompareTypeEnum {

    EQ("10"), NQ("11"), CS("12"), NC("13"), IN("14"), NI("15"), BT("16"), BQ("17"), LT("18"), LQ("19"),
    EMPTY("20"), NOT_EMPTY("21"), ENUM_EQ("30"), CURRENT_USER("701");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
