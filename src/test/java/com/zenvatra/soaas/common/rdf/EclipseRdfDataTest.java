/*
 * Exercises triple storage over an interning pool: adding, reading back by value, removing,
 * filtering with every wildcard shape, ending scans early, and building the path tree with its
 * cycle rule. The helpers turn values into ids through the same pool that the data uses, so a null
 * value becomes 0, the wildcard.
 */
package com.zenvatra.soaas.common.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EclipseRdfDataTest {
    private final EntityPool pool = EntityPoolFactory.eclipse();
    private final EclipseRdfData data = new EclipseRdfData(pool);

    /**
     * Resolving registers new values, so the ids exist before the data sees them.
     */
    private void add(String subject, String predicate, Object object) {
        data.add(pool.resolve(subject), pool.resolve(predicate), pool.resolve(object));
    }

    private long id(Object value) {
        return pool.resolve(value);
    }

    /**
     * Collects each match as space-separated text. The callback returns the result of
     * ArrayList.add, which is true, so the scan runs to the end.
     */
    private List<String> filter(Object subject, Object predicate, Object object) {
        List<String> found = new ArrayList<>();
        data.filter(id(subject), id(predicate), id(object), (s, p, o) ->
                found.add(pool.getString(s) + " " + pool.getString(p) + " " + pool.getString(o)));
        return found;
    }

    @Test
    void addsReadsAndRemovesTriples() {
        add("s1", "name", "Alice");
        add("s1", "knows", "s2");
        // The repeated triple is stored once, as the single Alice read back below shows.
        add("s1", "name", "Alice");
        add("s1", "age", 30);

        assertEquals(Map.of("name", List.of("Alice"), "knows", List.of("s2"), "age", List.of(30)), data.get("s1"));
        // Predicates come back in the order they were first added.
        assertEquals(List.of("name", "knows", "age"), new ArrayList<>(data.get("s1").keySet()));
        assertEquals(List.of("s2"), data.get("s1", "knows"));
        // An unknown predicate gives an empty list and an unknown subject gives an empty map, not
        // null.
        assertEquals(List.of(), data.get("s1", "unknown"));
        assertEquals(Map.of(), data.get("s2"));

        // Removing a triple that was never added reports false.
        assertFalse(data.remove(id("s1"), id("name"), id("Bob")));
        assertTrue(data.remove(id("s1"), id("name"), id("Alice")));
        assertTrue(data.remove(id("s1"), id("knows"), id("s2")));
        // Removing the last object of a predicate also drops that predicate's key.
        assertEquals(List.of("age"), new ArrayList<>(data.get("s1").keySet()));
        assertTrue(data.remove(id("s1"), id("age"), id(30)));
        assertTrue(data.isEmpty());
    }

    @Test
    void filtersByEachWildcardShape() {
        add("s1", "name", "Alice");
        add("s1", "knows", "s2");
        add("s2", "name", "Bob");

        // Each line covers one mix of known and wildcard positions. Matches come in insertion
        // order of subjects, then predicates, then objects.
        assertEquals(List.of("s1 name Alice"), filter("s1", "name", null));
        assertEquals(List.of("s1 knows s2"), filter("s1", "knows", "s2"));
        assertEquals(List.of("s1 name Alice", "s1 knows s2"), filter("s1", null, null));
        assertEquals(List.of("s1 knows s2"), filter("s1", null, "s2"));
        assertEquals(List.of("s1 name Alice", "s2 name Bob"), filter(null, "name", null));
        assertEquals(List.of("s2 name Bob"), filter(null, "name", "Bob"));
        assertEquals(List.of("s1 name Alice", "s1 knows s2", "s2 name Bob"), filter(null, null, null));
        assertEquals(List.of("s1 knows s2"), filter(null, null, "s2"));
    }

    @Test
    void objectQueryPassesOverOtherObjectsOfAPredicate() {
        add("s1", "name", "Alice");
        add("s1", "name", "Bob");
        add("s2", "name", "Bob");

        // Alice, under the same subject and predicate, is passed over, while Bob still matches
        // under both subjects.
        assertEquals(List.of("s1 name Bob", "s2 name Bob"), filter(null, null, "Bob"));
    }

    @Test
    void falseAnswerEndsEveryScan() {
        add("s1", "name", "Alice");
        add("s1", "knows", "s2");
        add("s2", "name", "Bob");
        // The three shapes are subject known, predicate known, and nothing known. Each one must
        // stop after its first triple.
        for (long[] pattern : new long[][] {{id("s1"), 0}, {0, id("name")}, {0, 0}}) {
            List<Long> objects = new ArrayList<>();
            // The callback records the object and then answers false, asking the scan to stop.
            // Alice comes first in every shape.
            data.filter(pattern[0], pattern[1], 0, (s, p, o) -> !objects.add(o));
            assertEquals(List.of(id("Alice")), objects);
        }
    }

    @Test
    void treeFollowsObjectsThatAreSubjectsAndStopsOnACycle() {
        add("s1", "knows", "s2");
        add("s1", "name", "Ann");
        add("s2", "knows", "s3");
        add("s3", "knows", "s1");
        add("s3", "name", "Cy");

        // Trace: s1 knows s2, s2 knows s3, s3 knows s1, and s1 is already on the path, so that
        // branch ends there. s3 name Cy ends at a value with no triples, and s1 name Ann is the
        // last top-level triple.
        List<String> paths = data.toTree().paths("s1").stream().map(RdfPath::toString).collect(Collectors.toList());

        assertEquals(List.of("<s1> <knows> <s2>/<knows> <s3>/<knows> <s1>",
                "<s1> <knows> <s2>/<knows> <s3>/<name> <Cy>",
                "<s1> <name> <Ann>"), paths);
        // An unknown subject has no triples, so it has no paths.
        assertEquals(List.of(), data.toTree().paths("unknown"));
    }
}
