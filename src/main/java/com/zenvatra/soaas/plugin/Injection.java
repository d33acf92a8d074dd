package com.zenvatra.soaas.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One injection point of a plugin type: a public method with a single parameter that carries {@link Inject},
 * on the method or on the parameter.
 */
public class Injection {
    private final Method method;

    Injection(Method method) {
        this.method = method;
    }

    public Class<?> argumentType() {
        return method.getParameterTypes()[0];
    }

    public void inject(Object instance, Object value) {
        try {
            method.invoke(instance, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not inject " + method, e);
        }
    }

    /**
     * The method's annotation counts first, then the parameter's.
     */
    public boolean required() {
        Inject inject = method.getAnnotation(Inject.class);
        return (inject != null ? inject : method.getParameters()[0].getAnnotation(Inject.class)).required();
    }
}
