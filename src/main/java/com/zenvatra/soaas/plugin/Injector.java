package com.zenvatra.soaas.plugin;

/**
 * Custom injection logic, run on every plugin instance that {@link PluginsManager} loads.
 */
@FunctionalInterface
public interface Injector {
    void injectInto(Object pluginInstance);
}
