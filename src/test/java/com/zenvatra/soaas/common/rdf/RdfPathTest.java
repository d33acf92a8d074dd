/*
 * Checks building, printing, joining, trimming and folding of linked paths, and that paths from
 * different pools compare by value.
 */
package com.zenvatra.soaas.common.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RdfPathTest {
    private final EntityPool pool = EntityPoolFactory.eclipse();

    @Test
    void buildsJoinsTrimsAndWalksPaths() {
        RdfPath knows = pool.toPath("s1", "knows", "s2");
        // add returns the new tail, yet printing knows afterwards still shows just its own step.
        RdfPath path = knows.add("name", "Bob");

        assertEquals("<s1> <knows> <s2>/<name> <Bob>", path.toString());
        assertEquals("<s1> <knows> <s2>", knows.toString());
        assertEquals(2, path.depth());
        // Appending a triple whose subject is the tail's object gives a path equal to one built
        // with add.
        assertEquals(path, knows.append(pool.toPath("s2", "name", "Bob")));
        assertEquals(path.hashCode(), knows.append(pool.toPath("s2", "name", "Bob")).hashCode());
        assertNotEquals(path, knows.append(pool.toPath("s2", "name", "Al")));
        // s3 is not s2, the tail's object, so the append throws.
        assertThrows(IllegalArgumentException.class, () -> knows.append(pool.toPath("s3", "name", "Bob")));

        RdfPath chain = path.add("likes", "s3");
        // These lines expect trimHead to leave the last two steps, and trimTail at the middle node
        // to give back the first two.
        assertEquals("<s2> <name> <Bob>/<likes> <s3>", chain.previous().trimHead().tail().toString());
        assertEquals(path, chain.previous().trimTail().tail());
        // reduce visits the nodes from head to tail, folding each predicate into the text.
        assertEquals("knows,name,likes,", chain.reduce("", (node, names) -> names + node.getPredicateValue() + ","));
    }

    @Test
    void addsANodeFromAnotherPoolInThisPoolsIds() {
        EntityPool other = EntityPoolFactory.eclipse();
        // The padding shifts the other pool's ids, so the same values get different ids in the two
        // pools.
        other.resolve("padding");
        RdfPath knows = pool.toPath("s1", "knows", "s2");

        // The node's values are translated into this pool, so the result belongs to pool and
        // equals adding by value.
        RdfPath path = knows.add(new LongTriple(other.resolve("s2"), other.resolve("name"), other.resolve("Bob"), other));

        assertEquals(pool, path.getPool());
        assertEquals(pool.resolve("Bob"), path.getObject());
        assertEquals(knows.add("name", "Bob"), path);
        RdfPath otherPath = other.toPath("s1", "knows", "s2").add("name", "Bob");
        // Paths from two pools are equal, and hash equally, when their values match.
        assertEquals(path, otherPath);
        assertEquals(path.hashCode(), otherPath.hashCode());
    }
}
