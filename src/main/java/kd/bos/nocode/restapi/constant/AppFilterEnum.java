/*
 * Maps each app list filter entry to its string code, "1" for MY_CREATE and "2" for MY_COLLECT.
 */
package kd.bos.nocode.restapi.constant;

/**
 * 应用列表的筛选入口（app_filter）
 */
public enum AppFilterEnum {
    MY_CREATE("1"),
    MY_COLLECT("2");

    private final String code;

    AppFilterEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
