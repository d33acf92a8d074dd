/*
 * Checks loading greeters from every source and their sort order, injection of values from
 * configuration, per-call values, beans and custom injectors, and plugin filters, unregistering
 * and reset. ServiceGreeter shows up in every load of Greeter without being registered here, so
 * every expected list includes it.
 */
package com.zenvatra.soaas.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PluginsManagerTest {

    public interface Greeter {
        String greet();
    }

    public static class ServiceGreeter implements Greeter {
        public String greet() {
            return "service";
        }
    }

    /**
     * This class uses the plugin package's Order annotation, while Last below uses the one from
     * the models package. The expected order shows that both are read.
     */
    @Order(-1)
    static class First implements Greeter {
        public String greet() {
            return "first";
        }
    }

    @com.zenvatra.models.extensions.Order(5)
    static class Last implements Greeter {
        public String greet() {
            return "last";
        }
    }

    /**
     * name is required through the annotation on its method, and number is optional through the
     * annotation on its parameter. custom is set only by a custom injector.
     */
    static class Configured implements Greeter {
        String name;
        Integer number;
        String custom;

        @Inject
        public void setName(String name) {
            this.name = name;
        }

        public void setNumber(@Inject(required = false) Integer number) {
            this.number = number;
        }

        public String greet() {
            return name + number + custom;
        }
    }

    /**
     * A Long fits Number but not Integer, so the two setters can receive different values.
     */
    static class Numbers implements Greeter {
        Number number;
        Integer integer;

        @Inject
        public void setNumber(Number number) {
            this.number = number;
        }

        @Inject
        public void setInteger(Integer integer) {
            this.integer = integer;
        }

        public String greet() {
            return number + " " + integer;
        }
    }

    /**
     * Resets the manager's static state so that registrations and filters from one test do not
     * reach the next.
     */
    @AfterEach
    void reset() {
        PluginsManager.reset();
    }

    private static List<String> greetings(List<Greeter> greeters) {
        return greeters.stream().map(Greeter::greet).collect(Collectors.toList());
    }

    /**
     * Loads with one extra candidate and one per-call value.
     */
    private static List<Greeter> load(Plugin plugin, InjectionValue value) {
        return PluginsManager.loadPlugins(Greeter.class, Set.of(plugin), Set.of(value), Greeter.class.getClassLoader());
    }

    @Test
    void loadsEverySourceSortedByEitherOrder() {
        PluginsManager.registerPlugin(new Last());
        PluginsManager.registerPlugin(Greeter.class, First::new);
        Greeter bean = () -> "bean";
        PluginsManager.setBeanResolver(type -> type == Greeter.class ? List.of(bean) : List.of());

        List<Greeter> loaded = PluginsManager.loadPlugins(Greeter.class, Set.of(Plugin.from((Greeter) () -> "call")),
                Set.of(), Greeter.class.getClassLoader());

        // Example: First has order -1 and Last has 5. The rest share the default 0 and keep their
        // source order: service, then bean, then the call candidate passed in.
        assertEquals(List.of("first", "service", "bean", "call", "last"), greetings(loaded));
    }

    @Test
    void injectsConfigurationPerCallValueFirstAndCustomInjectors() {
        // Trace: the per-call "call" beats the configured "global" for the String setter, the
        // Integer supplier gives 7, and the injector adds "!", giving call7!.
        PluginsManager.addConfig("global");
        PluginsManager.addConfig(Integer.class, () -> 7);
        PluginsManager.addConfig(instance -> {
            if (instance instanceof Configured) {
                ((Configured) instance).custom = "!";
            }
        });
        Configured configured = new Configured();

        load(Plugin.from(configured), new InjectionValue("call"));

        assertEquals("call7!", configured.greet());
    }

    @Test
    void injectsEachArgumentTypeItsOwnFirstValue() {
        PluginsManager.addConfig(7);
        Numbers numbers = new Numbers();

        // 5L is a per-call value and fits Number, so it goes there. Integer gets the configured 7,
        // giving "5 7".
        load(Plugin.from(numbers), new InjectionValue(5L));

        assertEquals("5 7", numbers.greet());
    }

    @Test
    void injectsBeansAndFailsOnlyOnMissingRequiredOnes() {
        // The resolver gives "bean" for String and null for anything else. number is optional, so
        // it stays null, and 3L fits neither setter.
        PluginsManager.setBeanResolver(type -> type == String.class ? List.of("bean") : null);
        Configured configured = new Configured();

        load(Plugin.from(configured), new InjectionValue(3L));

        assertEquals("bean", configured.name);
        assertNull(configured.number);

        PluginsManager.setBeanResolver(type -> List.of());
        // With no bean left for the required String, the load throws.
        assertThrows(NoSuchInjectionException.class, () -> load(Plugin.from(new Configured()), new InjectionValue(3L)));
    }

    @Test
    void filterDropsPluginUntilRemoved() {
        // The filter disables ServiceGreeter instances, and removing the filter brings service
        // back.
        PluginsManager.PluginFilter filter = (type, instance) -> instance instanceof ServiceGreeter
                ? PluginsManager.PluginState.DISABLED : PluginsManager.PluginState.ENABLED;
        PluginsManager.registerPlugin(new First());

        PluginsManager.addPluginFilter(filter);
        assertEquals(List.of("first"), greetings(PluginsManager.loadPlugins(Greeter.class)));

        PluginsManager.removePluginFilter(filter);
        assertEquals(List.of("first", "service"), greetings(PluginsManager.loadPlugins(Greeter.class)));
    }

    @Test
    void unregisterAndResetRemoveRegisteredPlugins() {
        First first = new First();
        Supplier<Greeter> supplier = Last::new;
        PluginsManager.registerPlugin(first);
        PluginsManager.registerPlugin(Greeter.class, supplier);
        assertEquals(List.of("first", "service", "last"), greetings(PluginsManager.loadPlugins(Greeter.class)));

        PluginsManager.unregisterPlugin(first);
        PluginsManager.unregisterPlugin(Greeter.class, supplier);
        assertEquals(List.of("service"), greetings(PluginsManager.loadPlugins(Greeter.class)));

        PluginsManager.registerPlugin(first);
        // reset clears both the re-registered plugin and the filter that disables everything.
        PluginsManager.addPluginFilter((type, instance) -> PluginsManager.PluginState.DISABLED);
        PluginsManager.reset();
        assertEquals(List.of("service"), greetings(PluginsManager.loadPlugins(Greeter.class)));
    }

    @Test
    void loaderLoadsThePlugins() {
        PluginsManager.registerPlugin(new First());

        // loader uses the context class loader, with no extra candidates or values.
        assertEquals(List.of("first", "service"), greetings(PluginsManager.loader(Greeter.class).load()));
    }
}
