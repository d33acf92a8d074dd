package com.zenvatra.soaas.plugin;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry class for loading and configuring plugins
 *
 * <p>
 *     {@link PluginsManager} can be used to load Java services using {@link java.util.ServiceLoader} and configured
 *     after loading to inject injectable dependencies. For example, if a loaded plugin has method that must be injected with a specific value,
 *     and this value is registered with {@link PluginsManager#addConfig} methods, it will be injected. Or you can register individual
 *     plugins using the {@link #registerPlugin(Object)} methods. Keep in mind that the latter are used globally, the services registered with
 *     {@link #addConfig(Object)} and {@link  #addConfig(Class, Supplier)} can be overriden in {@link #loadPlugins(Class)} and related
 *     methods. In addition to the service injections, there is also bean resolving mechanism through the use of {@link BeanResolver}.
 *     {@link PluginsManager} also provides basic plugin filtering using {@link PluginFilter} to allow flexible deployment configurations.
 * </p>
 *
 * @see Inject
 */
public class PluginsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Global state shared by every loadPlugins call until reset.
     */
    private static Set<Plugin> registeredPlugins = ConcurrentHashMap.newKeySet();
    private static Set<InjectionValue> pluginConfigurations = ConcurrentHashMap.newKeySet();
    private static Set<Injector> customInjections = ConcurrentHashMap.newKeySet();
    private static BeanResolver beanResolver;
    /**
     * Filters are consulted in insertion order, and the check stops at the first DISABLED.
     */
    private static Set<PluginFilter> pluginFilters = new CopyOnWriteArraySet<>();

    private PluginsManager() {

    }

    /**
     * Allows to configure the plugin with a configuration object.
     * The type to which this instance will be injected will be the {@link Object#getClass()}
     * of the injected instance
     *
     * @param injectable - the instance to inject
     */
    public static void addConfig(Object injectable) {
        pluginConfigurations.add(new InjectionValue(injectable));
    }

    /**
     * Allows to configure the plugin with a configuration object.
     * The type to which this instance will be injected will be the specified injectionType
     *
     * @param injectable    - the injectable for a specific plugin
     * @param injectionType - the type that will run the {@link Class#isAssignableFrom(Class)} while deciding if it should inject the provided type
     * @param <E>           - the type
     */
    public static <E> void addConfig(Class<E> injectionType, Supplier<E> injectable) {
        pluginConfigurations.add(new InjectionValue(injectionType, injectable));
    }

    /**
     * Adds a new configuration object to this plugin manager. The configuration will be used for all subsequent
     * {@link #loadPlugins(Class, Set, Set, ClassLoader)} calls. In case it's added to two or more calls, the injection
     * value should be a singleton that will be provided to each service.
     *
     * @param injection - the specific injection object
     */
    public static void addConfig(InjectionValue injection) {
        pluginConfigurations.add(Objects.requireNonNull(injection));
    }

    /**
     * Adds a new custom injector to this {@link PluginsManager}. The injector will be used for all subsequent
     * calls to {@link #loadPlugins(Class)} and its overloads.
     *
     * @param injection - the injector instance
     */
    public static void addConfig(Injector injection) {
        customInjections.add(Objects.requireNonNull(injection));
    }

    /**
     * Retrieves a {@link PluginLoader} assignable to {@code pluginType}.
     *
     * @param pluginType the plugin type
     * @param <T>        the plugin type
     * @return the {@link PluginLoader}
     */
    public static <T> PluginLoader<T> loader(Class<T> pluginType) {
        return new PluginLoader<>(pluginType);
    }

    /**
     * Retrieves a {@link PluginLoader} assignable to {@code pluginType}.
     *
     * @param pluginType  the plugin type
     * @param classLoader - the class loader to use for {@link ServiceLoader}
     * @param <T>         the plugin type
     * @return the {@link PluginLoader}
     */
    public static <T> PluginLoader<T> loader(Class<T> pluginType, ClassLoader classLoader) {
        return new PluginLoader<>(pluginType, classLoader);
    }

    /**
     * Loads a plugin of type from registered loaded plugins, using the thread class loader.
     *
     * @param pluginType - the plugin type
     */
    public static <T> List<T> loadPlugins(Class<T> pluginType) {
        // Uses the calling thread's context class loader, so results depend on which thread loads.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return loadPlugins(pluginType, Collections.emptySet(), Collections.emptySet(), classLoader);
    }

    /**
     * Loads a plugin of type from registered loaded plugins using a specific {@link ClassLoader}
     * The {@link ClassLoader} is used to load Java services.
     *
     * @param pluginType  - the plugin type
     * @param classLoader - the plugin class loader
     */
    public static <T> List<T> loadPlugins(Class<T> pluginType, ClassLoader classLoader) {
        return loadPlugins(pluginType, Collections.emptySet(), Collections.emptySet(), classLoader);
    }

    /**
     * Loads a plugin with a specific extension class, using the configuration
     * specified with {@link #addConfig(InjectionValue)}.
     *
     * @param pluginType        - the plugin class
     * @param additionalPlugins - additional plugins to register
     * @param <T>               - the plugin type
     * @return the list of plugins
     */
    public static <T> List<T> loadPlugins(Class<T> pluginType, Set<Plugin> additionalPlugins, Set<InjectionValue> additionalValues, ClassLoader classLoader) {
        // Candidates are gathered in a fixed order: ServiceLoader providers, then beans, then
        // globally registered plugins, then additionalPlugins. The LinkedHashSet keeps that order
        // and skips a Plugin equal to one already added.
        Objects.requireNonNull(pluginType, "The extension point cannot be null");

        Set<Plugin> plugins2Load = new LinkedHashSet<>(loadExtensions(pluginType, classLoader));

        loadBeans(pluginType, plugins2Load);
        loadRuntimePlugins(pluginType, plugins2Load, registeredPlugins);
        loadRuntimePlugins(pluginType, plugins2Load, additionalPlugins);

        // Every candidate is instantiated and injected before filtering, so a disabled plugin is
        // still created and configured. Sorting is stable, so plugins with equal Order keep the
        // gathering order.
        return plugins2Load.stream()
                .map(configurePlugin(additionalValues))
                .filter(instance -> isPluginApplicable(pluginType, instance))
                .map(pluginType::cast)
                .sorted(Order.Comparator.sortByOrder())
                .collect(Collectors.toList());
    }

    /**
     * Per-call values are applied before global ones. injectedValues caches the first value given
     * to each argument type, so a later global value for the same type reuses the cached per-call
     * value instead of replacing it.
     */
    private static Function<Plugin, Object> configurePlugin(Set<InjectionValue> additionalValues) {
        return plugin -> {
            Object pluginInstance = plugin.get();
            //a cache of all injected object
            Map<Class<?>, Object> injectedValues = new HashMap<>();
            List<Injection> injectors = plugin.injectors();
            Consumer<InjectionValue> injectionValueConsumer = injectionValue -> {
                // getValue is called at most once per value, and only when some injection matches
                // its type and that type has no cached value yet.
                Supplier<Object> valueToInject = Suppliers.memoize(injectionValue::getValue);
                for (Injection injection : injectors) {
                    Class<?> argumentType = injection.argumentType();
                    if (argumentType.isAssignableFrom(injectionValue.getType())) {
                        injection.inject(pluginInstance, injectedValues.computeIfAbsent(argumentType, key -> valueToInject.get()));
                    }
                }
            };

            additionalValues.forEach(injectionValueConsumer);
            pluginConfigurations.forEach(injectionValueConsumer);
            // Custom injectors run after value injection and receive the instance directly, not
            // through the Injection list.
            customInjections.forEach(injection -> injection.injectInto(pluginInstance));

            // Bean resolution runs last, so it only supplies argument types that no configuration
            // value has filled.
            injectBeans(pluginInstance, injectors, injectedValues);

            return pluginInstance;
        };
    }

    private static void injectBeans(Object pluginInstance, List<Injection> injectors, Map<Class<?>, Object> injectedValues) {
        if (beanResolver == null) {
            // Without a resolver this only compares counts. For example, 3 injections with 2
            // cached types logs a warning, and nothing is thrown even for required injections.
            if (injectors.size() > injectedValues.size()) {
                LOGGER.warn("There are missing injection values for {}", pluginInstance.getClass());
            }
            //there is not configured bean resolver
            return;
        }
        for (Injection injection : injectors) {
            Class<?> argumentType = injection.argumentType();
            // A null resolver result counts as empty and the first bean is taken. computeIfAbsent
            // stores no null, so an unresolved type is looked up again for the next injection.
            Object bean = injectedValues.computeIfAbsent(argumentType, beanType ->
                    //TODO - what bean to take if multiple available?
                    Objects.requireNonNullElse(beanResolver.resolveBeans(beanType), Collections.emptyList())
                            .stream()
                            .findFirst()
                            .orElse(null)
            );
            // Optional injections receive null when no bean exists. A required one throws
            // NoSuchInjectionException, which aborts the whole loadPlugins call.
            if (bean != null || !injection.required()) {
                injection.inject(pluginInstance, bean);
            } else {
                throw getNoSuchBeanException(argumentType);
            }
        }
    }

    private static NoSuchInjectionException getNoSuchBeanException(Class<?> beanType) {
        return new NoSuchInjectionException("Could not resolve bean of type " + beanType);
    }

    private static <T> void loadRuntimePlugins(Class<T> pluginClass, Collection<Plugin> plugins2Load, Set<Plugin> registeredPlugins) {
        for (Plugin plugin : registeredPlugins) {
            // Matching uses the Plugin's declared type, so a supplier registered for an endpoint
            // is not instantiated just to be checked.
            if (pluginClass.isAssignableFrom(plugin.type())) {
                plugins2Load.add(plugin);
            }
        }
    }

    private static <T> boolean isPluginApplicable(Class<T> pluginClass, Object plugin) {
        if (pluginFilters.isEmpty()) {
            return pluginClass.isInstance(plugin);
        } else {
            // DEFAULT and ENABLED both keep the plugin; any single DISABLED drops it, and the type
            // check applies in every case.
            return pluginClass.isInstance(plugin)
                    && pluginFilters.stream().allMatch(filter -> filter.getPluginState(pluginClass, plugin) != PluginState.DISABLED);
        }
    }

    private static <T> void loadBeans(Class<T> pluginClass, Collection<Plugin> extensions) {
        if (beanResolver != null) {
            // Beans of the plugin type itself become candidates; a null result means none.
            Collection<T> beans = beanResolver.resolveBeans(pluginClass);
            if (beans != null) {
                for (T bean : beans) {
                    extensions.add(Plugin.from(bean));
                }
            }
        }
    }

    private static <T> List<Plugin> loadExtensions(Class<T> extensionClass, ClassLoader classLoader) {
        ServiceLoader<T> serviceLoader = ServiceLoader.load(extensionClass, classLoader);
        List<Plugin> extensions = new ArrayList<>();
        // Iterating the ServiceLoader instantiates each provider found through the given class
        // loader.
        for (T extension : serviceLoader) {
            extensions.add(Plugin.from(extension));
        }
        return extensions;
    }

    /**
     * @return the globally configured bean resolver with this {@link PluginsManager}
     */
    public static BeanResolver getBeanResolver() {
        return beanResolver;
    }

    /**
     * Sets the globally configured bean resolver for this {@link PluginsManager}
     *
     * @param beanResolver - the bean resolver
     */
    public static void setBeanResolver(BeanResolver beanResolver) {
        PluginsManager.beanResolver = beanResolver;
    }

    /**
     * @return all globally registered plugin filters for this {@link PluginsManager}
     */
    public static Set<PluginFilter> getPluginFilter() {
        // Returns a read-only view, not a copy, so later filter changes show through.
        if (pluginFilters.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(pluginFilters);
    }

    /**
     * Registers a new plugin filter with this {@link PluginsManager}
     *
     * @param pluginFilter - the plugin filter
     */
    public static void addPluginFilter(PluginFilter pluginFilter) {
        if (pluginFilter != null) {
            pluginFilters.add(pluginFilter);
        }
    }

    /**
     * Removes the plugin filter from this {@link PluginsManager}
     *
     * @param pluginFilter - the plugin filter to remove
     */
    public static void removePluginFilter(PluginFilter pluginFilter) {
        if (pluginFilter != null) {
            pluginFilters.remove(pluginFilter);
        }
    }

    /**
     * Registers a new plugin instance with the plugin type determined by {@link Object#getClass()}
     *
     * @param pluginInstance - the plugin instance
     */
    public static void registerPlugin(Object pluginInstance) {
        registeredPlugins.add(Plugin.from(pluginInstance));
    }

    /**
     * Registers a new plugin instance with the specified plugin endpoint
     *
     * @param pluginEndpoint         - the plugin endpoint
     * @param pluginInstanceSupplier - the plugin instance
     * @param <E>                    - the plugin type
     */
    public static <E> void registerPlugin(Class<E> pluginEndpoint, Supplier<E> pluginInstanceSupplier) {
        registeredPlugins.add(Plugin.fromSupplier(pluginEndpoint, pluginInstanceSupplier));
    }

    /**
     * Removes a plugin instance from the globally registered plugins with this {@link PluginsManager}
     * using the plugin type determined by {@link Object#getClass()}
     *
     * @param pluginInstance - the plugin instance
     */
    public static void unregisterPlugin(Object pluginInstance) {
        // Removal only succeeds if Plugin.from yields a Plugin equal to the registered one.
        registeredPlugins.remove(Plugin.from(pluginInstance));
    }

    /**
     * Removes a plugin instance from the globally registered plugins with this {@link PluginsManager}
     * using the specified plugin endpoint
     *
     * @param pluginEndpoint         - the plugin endpoint
     * @param pluginInstanceSupplier - the plugin instance
     * @param <E>                    - the plugin type
     */
    public static <E> void unregisterPlugin(Class<E> pluginEndpoint, Supplier<E> pluginInstanceSupplier) {
        registeredPlugins.remove(Plugin.fromSupplier(pluginEndpoint, pluginInstanceSupplier));
    }

    /**
     * Clears global state only; plugins already returned by loadPlugins keep their injected
     * values.
     */
    @VisibleForTesting
    public static void reset() {
        registeredPlugins.clear();
        pluginConfigurations.clear();
        customInjections.clear();
        beanResolver = null;
        pluginFilters.clear();
    }

    /**
     * Functional interface for resolving beans in plugin instances.
     * When used, on each call to any of the plugin loading methods, all dependencies
     * of all plugins will be searched based on their type in this bean resolver.
     */
    @FunctionalInterface
    public interface BeanResolver extends Function<Class<?>, Collection<?>> {
        /**
         * The cast is unchecked: elements not of type T fail only where they are used.
         */
        default <T> Collection<T> resolveBeans(Class<T> type) {
            return (Collection<T>) apply(type);
        }
    }

    /**
     * Filter interface used to allow disabling specific plugin endpoints
     */
    @FunctionalInterface
    public interface PluginFilter {
        /**
         * Determines if a plugin should be enabled, disabled or not affected
         *
         * @param pluginType     - the plugin endpoint, passed along with the plugin instance
         * @param pluginInstance - the plugin instance instantiated from the plugin endpoint
         * @return the {@link PluginState} of the specified plugin
         */
        PluginState getPluginState(Class<?> pluginType, Object pluginInstance);
    }

    /**
     * Only DISABLED changes the outcome of loading; DEFAULT and ENABLED are treated alike.
     */
    public enum PluginState {
        DEFAULT,
        ENABLED,
        DISABLED
    }
}
