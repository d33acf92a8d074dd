package com.zenvatra.soaas.common.configuration;

/**
 * A configuration setting: its name, value type, former name (null when there is none) and default value.
 */
public class ConfigurationDefinition {
    private final String name;
    private final Class<?> valueType;
    private final String oldName;
    private final Object defaultValue;

    public ConfigurationDefinition(String name, Class<?> valueType, String oldName, Object defaultValue) {
        this.name = name;
        this.valueType = valueType;
        this.oldName = oldName;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public String getOldName() {
        return oldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
