// Stand-in for the platform's kd.bos.permission.nocode.model.AppUseTypeEnum: per-form permissions or app-wide ones.
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {

    CUSTOM("custom"),
    OWN("own");

    private final String value;

    AppUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AppUseTypeEnum of(String value) {
        for (AppUseTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("未知的使用类型:" + value);
    }
}
