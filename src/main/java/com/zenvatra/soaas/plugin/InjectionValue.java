package com.zenvatra.soaas.plugin;

import java.util.function.Supplier;

/**
 * A value to inject into every {@link Inject} point whose argument type is assignable from {@link #getType()}.
 */
public class InjectionValue {
    private final Class<?> type;
    private final Supplier<?> injectable;

    public InjectionValue(Object injectable) {
        this.type = injectable.getClass();
        this.injectable = () -> injectable;
    }

    public <E> InjectionValue(Class<E> injectionType, Supplier<E> injectable) {
        this.type = injectionType;
        this.injectable = injectable;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * @return the object, or a value of the supplier, which is called on each call
     */
    public Object getValue() {
        return injectable.get();
    }
}
