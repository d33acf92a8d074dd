/*
 * Marks a type with an integer rank and builds comparators that sort objects by it in ascending
 * order. A type carrying neither this annotation nor the models Order gets a default rank, which
 * is 0 in the no-argument overload. PluginsManager.loadPlugins sorts its result with
 * sortByOrder().
 */
package com.zenvatra.soaas.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.ToIntFunction;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    int value() default 0;

    class Comparator {
        private Comparator() {
        }

        public static <T> java.util.Comparator<T> sortByOrder() {
            return sortByOrder(0);
        }

        public static <T> java.util.Comparator<T> sortByOrder(int defaultValue) {
            // Ascending order: ranks -1, an unannotated 0 and 5 sort in that order, and ties keep
            // their stream order.
            return (extension1, extension2) -> {
                // This package's Order is checked before com.zenvatra.models.extensions.Order.
                // When a class carries both, only this one counts.
                ToIntFunction<Object> indexResolver = object -> {
                    // The check uses the object's runtime class, and Order is not @Inherited, so
                    // an annotation on a superclass is ignored.
                    Class<?> clazz = object.getClass();
                    if (clazz.isAnnotationPresent(Order.class)) {
                        return clazz.getAnnotation(Order.class).value();
                    } else if (clazz.isAnnotationPresent(com.zenvatra.models.extensions.Order.class)) {
                        return clazz.getAnnotation(com.zenvatra.models.extensions.Order.class).value();
                    } else {
                        return defaultValue;
                    }
                };
                int order1 = indexResolver.applyAsInt(extension1);
                int order2 = indexResolver.applyAsInt(extension2);
                // Integer.compare is used rather than subtraction, which could overflow for
                // extreme ranks such as Integer.MIN_VALUE.
                return Integer.compare(order1, order2);
            };
        }
    }
}
