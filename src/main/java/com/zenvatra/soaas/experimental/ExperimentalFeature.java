package com.zenvatra.soaas.experimental;

import com.zenvatra.soaas.common.configuration.ConfigurationDefinition;

import java.util.List;
import java.util.Map;

/**
 * A feature plugin, loaded and configured by {@link ExperimentalFeatures}.
 */
public interface ExperimentalFeature {
    /**
     * @return the settings this feature reads
     */
    List<ConfigurationDefinition> featureConfigurations();

    /**
     * @return true when the settings are looked up under the "experimental.features." prefix
     */
    boolean experimental();

    /**
     * @param configurations - each setting's value, keyed by its plain name
     */
    void configure(Map<String, Object> configurations);
}
