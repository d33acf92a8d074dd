package com.zenvatra.soaas.plugin;

import java.util.Collections;
import java.util.List;

/**
 * Loads the plugins of one type through {@link PluginsManager}, with a fixed class loader.
 */
public class PluginLoader<T> {
    private final Class<T> pluginType;
    private final ClassLoader classLoader;

    PluginLoader(Class<T> pluginType) {
        this(pluginType, Thread.currentThread().getContextClassLoader());
    }

    PluginLoader(Class<T> pluginType, ClassLoader classLoader) {
        this.pluginType = pluginType;
        this.classLoader = classLoader;
    }

    public List<T> load() {
        return PluginsManager.loadPlugins(pluginType, Collections.emptySet(), Collections.emptySet(), classLoader);
    }
}
