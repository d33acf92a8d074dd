package com.zenvatra.models.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sort order of an extension; lower values sort first.
 *
 * @see com.zenvatra.soaas.plugin.Order.Comparator
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    int value() default 0;
}
