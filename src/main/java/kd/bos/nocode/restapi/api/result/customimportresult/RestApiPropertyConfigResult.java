/*
 * Describes one importable field for custom import as a plain mutable bean: its id, display name,
 * field type and a free-form config map.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.Map;

/**
 * 自定义导入：可导入字段及其配置
 */
public class RestApiPropertyConfigResult {

    private String id;

    private String name;

    private String fieldType;

    /**
     * Config entries are untyped Object values, and the map stays null until setConfig is called.
     */
    private Map<String, Object> config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
