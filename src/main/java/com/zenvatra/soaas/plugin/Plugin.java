package com.zenvatra.soaas.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A plugin candidate: its type and either an instance or a supplier of instances. Two candidates are equal when
 * they have the same type and the same instance or supplier.
 */
public final class Plugin {
    private final Class<?> type;
    private final Object instance;
    private final Supplier<?> supplier;

    private Plugin(Class<?> type, Object instance, Supplier<?> supplier) {
        this.type = type;
        this.instance = instance;
        this.supplier = supplier;
    }

    public static Plugin from(Object instance) {
        return new Plugin(instance.getClass(), instance, null);
    }

    public static <E> Plugin fromSupplier(Class<E> type, Supplier<E> supplier) {
        return new Plugin(type, null, supplier);
    }

    /**
     * @return the instance, or a new value of the supplier on each call
     */
    public Object get() {
        return supplier != null ? supplier.get() : instance;
    }

    public Class<?> type() {
        return type;
    }

    public List<Injection> injectors() {
        List<Injection> injections = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == 1 && (method.isAnnotationPresent(Inject.class)
                    || method.getParameters()[0].isAnnotationPresent(Inject.class))) {
                injections.add(new Injection(method));
            }
        }
        return injections;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Plugin)) {
            return false;
        }
        Plugin other = (Plugin) obj;
        return type.equals(other.type) && Objects.equals(instance, other.instance)
                && Objects.equals(supplier, other.supplier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, instance, supplier);
    }
}
