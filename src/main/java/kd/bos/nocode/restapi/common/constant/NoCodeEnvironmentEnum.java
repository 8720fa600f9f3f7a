/*
 * Names the two run environments, each mapped to a lower-case code string returned by getCode.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 运行环境：设计时 / 运行时
 */
public enum NoCodeEnvironmentEnum {

    DESIGN("design"),
    RUNTIME("runtime");

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
