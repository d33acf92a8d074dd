/*
 * Loads all ExperimentalFeature plugins through PluginsManager once, caches them in a shared
 * static list, and hands them out or configures them. The cache is filled lazily on first use, and
 * resetFeatures empties it so the next call loads again. configureFeatures builds a name-to-value
 * map for each feature from its configuration definitions, using a resolver supplied by the
 * caller, then passes that map to the feature's configure method.
 */
package com.zenvatra.soaas.experimental;

import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.common.configuration.ConfigurationDefinition;
import com.zenvatra.soaas.plugin.PluginsManager;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentalFeatures {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The field is volatile so that a list published by double-checked locking in getFeatures is
     * seen fully built by other threads.
     */
    private static volatile List<ExperimentalFeature> features;

    private ExperimentalFeatures() {}

    /**
     * Retrieve a registered {@link ExperimentalFeature}
     *
     * @param featureType - the feature type
     * @return a feature extension instance
     */
    public static <E extends ExperimentalFeature> E getFeature(Class<E> featureType) {
        // Returns the first match in list order, which is the Order-sorted order from loadPlugins;
        // an unregistered type raises IllegalArgumentException.
        return getFeatures().stream()
                .filter(featureType::isInstance)
                .map(featureType::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Extension " + featureType + " is not registered as a service extension"
                ));
    }

    public static <E> void configureFeatures(BiFunction<String, Class<E>, E> configurationResolver) {
        List<ExperimentalFeature> features = getFeatures();
        for (ExperimentalFeature feature : features) {
            Map<String, Object> configurations = new HashMap<>();
            for (ConfigurationDefinition configValue : feature.featureConfigurations()) {
                String config = configValue.getName();
                if (feature.experimental()) {
                    // For experimental features, a definition named "timeout" is resolved as
                    // "experimental.features.timeout", but the map key stays "timeout".
                    config = "experimental.features." + config;
                }
                Object property = configurationResolver.apply(config, (Class<E>) configValue.getValueType());
                // The old name is tried unprefixed, and only when the current name resolved to
                // null.
                if (property == null && configValue.getOldName() != null) {
                    property = configurationResolver.apply(configValue.getOldName(), (Class<E>) configValue.getValueType());
                    if (property != null) {
                        LOGGER.warn("The configuration '{}' has been deprecated. It's replaced by '{}'", configValue.getOldName(),
                                configValue.getName());
                    }
                }
                configurations.put(configValue.getName()
                        , ObjectsUtil.getOrDefault(property, configValue.getDefaultValue()));
            }
            feature.configure(configurations);
        }
    }

    private static List<ExperimentalFeature> getFeatures() {
        // The second null check inside the lock stops two racing threads from loading the plugins
        // twice.
        if (features == null) {
            synchronized (ExperimentalFeatures.class) {
                if (features == null) {
                    features = PluginsManager.loadPlugins(ExperimentalFeature.class);
                }
            }
        }
        return features;
    }

    static void resetFeatures() {
        if (features == null) {
            return;
        }
        // Clearing also empties the list for any caller still holding it from getFeatures.
        features.clear();
        features = null;
    }
}
