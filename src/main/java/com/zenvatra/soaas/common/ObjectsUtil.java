package com.zenvatra.soaas.common;

public final class ObjectsUtil {
    private ObjectsUtil() {
    }

    /**
     * @return the value, or the default value when the value is null
     */
    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
