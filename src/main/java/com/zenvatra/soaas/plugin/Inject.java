package com.zenvatra.soaas.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this element needs to be injected in the respective plugin
 *
 * <p>The element can be a {@link java.lang.reflect.Method} or a {@link java.lang.reflect.Parameter}</p>
 *
 */
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
    /**
     * An optional injection receives null when no value or bean of its type exists.
     */
    boolean required() default true;
}
