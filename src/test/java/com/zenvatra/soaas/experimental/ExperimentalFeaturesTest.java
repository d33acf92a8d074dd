/*
 * Checks that features are found through the plugin manager, configured from a name lookup, and
 * cached per type. It also checks that they are loaded only once, even when two threads ask at the
 * same moment. Each test resets both the manager and the feature cache afterwards, so
 * registrations do not carry over.
 */
package com.zenvatra.soaas.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvatra.soaas.common.configuration.ConfigurationDefinition;
import com.zenvatra.soaas.plugin.PluginsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExperimentalFeaturesTest {

    static class Feature implements ExperimentalFeature {
        final boolean experimental;
        Map<String, Object> configurations;

        Feature(boolean experimental) {
            this.experimental = experimental;
        }

        /**
         * a has no old name, while b and c have one. Together they cover lookup by new name, by
         * old name and by default.
         */
        public List<ConfigurationDefinition> featureConfigurations() {
            return List.of(new ConfigurationDefinition("a", String.class, null, "default a"),
                    new ConfigurationDefinition("b", String.class, "old.b", "default b"),
                    new ConfigurationDefinition("c", String.class, "old.c", "default c"));
        }

        public boolean experimental() {
            return experimental;
        }

        public void configure(Map<String, Object> configurations) {
            this.configurations = configurations;
        }
    }

    /**
     * Plain needs no constructor argument and is not experimental, so its settings are looked up
     * without the prefix.
     */
    static class Plain extends Feature {
        Plain() {
            super(false);
        }
    }

    @AfterEach
    void reset() {
        PluginsManager.reset();
        ExperimentalFeatures.resetFeatures();
    }

    @Test
    void configuresByPrefixedNameThenOldNameThenDefault() {
        Feature experimental = new Feature(true);
        Plain plain = new Plain();
        PluginsManager.registerPlugin(experimental);
        PluginsManager.registerPlugin(plain);
        // Example: the experimental feature reads experimental.features.a as x, and Plain reads a
        // as plain x. Neither finds b by its new name, so both take old.b as y. old.c is absent,
        // so c falls to its default.
        Map<String, String> settings = Map.of("experimental.features.a", "x", "a", "plain x", "old.b", "y");

        ExperimentalFeatures.configureFeatures((name, type) -> settings.get(name));

        assertEquals(Map.of("a", "x", "b", "y", "c", "default c"), experimental.configurations);
        assertEquals(Map.of("a", "plain x", "b", "y", "c", "default c"), plain.configurations);
        // getFeature returns the configured instance by its class.
        assertSame(plain, ExperimentalFeatures.getFeature(Plain.class));
        // No loaded feature implements Other, so the lookup throws.
        assertThrows(IllegalArgumentException.class, () -> ExperimentalFeatures.getFeature(Other.class));
    }

    @Test
    void threadsRacingOnAnEmptyCacheLoadOnce() throws InterruptedException {
        AtomicInteger loads = new AtomicInteger();
        Thread second = new Thread(() -> ExperimentalFeatures.getFeature(Plain.class));
        // The supplier counts loads. On the first load it starts the second thread and waits, so
        // that thread asks while the cache is still empty.
        PluginsManager.registerPlugin(ExperimentalFeature.class, () -> {
            if (loads.incrementAndGet() == 1) {
                // The second thread finds the cache empty and waits for this load to end.
                second.start();
                // The wait ends only when the second thread is blocked on a monitor, which the
                // test expects getFeature to hold during a load.
                while (second.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
            }
            return new Plain();
        });

        Plain plain = ExperimentalFeatures.getFeature(Plain.class);
        second.join();

        // A single load and the same instance show that the second thread used the cached result.
        assertEquals(1, loads.get());
        assertSame(plain, ExperimentalFeatures.getFeature(Plain.class));
    }

    interface Other extends ExperimentalFeature {
    }
}
