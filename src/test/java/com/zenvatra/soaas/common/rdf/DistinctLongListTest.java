/*
 * Checks that a long list refusing duplicates keeps one copy of each value, in insertion order,
 * through adds, positional inserts, sets and removals. It also checks that contains follows
 * removals.
 */
package com.zenvatra.soaas.common.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.collections.impl.factory.primitive.LongLists;
import org.junit.jupiter.api.Test;

class DistinctLongListTest {

    @Test
    void addsEachValueOnce() {
        DistinctLongList list = new DistinctLongList(3, 1);

        // 3 is already present, so add reports false and changes nothing.
        assertFalse(list.add(3));
        // 1 is present and 2 is new, and the second 2 is then present, so the list becomes 3, 1, 2
        // and the call reports true.
        assertTrue(list.addAll(1, 2, 2));
        // Both values are present, so nothing is added.
        assertFalse(list.addAll(LongLists.immutable.of(3, 2)));
        assertEquals(LongLists.immutable.of(3, 1, 2), list);
    }

    @Test
    void addAtIndexAndSetRefuseAPresentValue() {
        DistinctLongList list = new DistinctLongList(3, 1);

        list.addAtIndex(0, 2);
        // 1 is present, so a positional insert throws instead of making a duplicate.
        assertThrows(IllegalStateException.class, () -> list.addAtIndex(0, 1));
        // set returns the replaced 2, which can then be added again at the end.
        assertEquals(2, list.set(0, 4));
        // 3 is still present at index 1.
        assertThrows(IllegalStateException.class, () -> list.set(0, 3));
        assertTrue(list.add(2));
        assertEquals(LongLists.immutable.of(4, 3, 1, 2), list);
    }

    @Test
    void removalsKeepContainsInStep() {
        DistinctLongList list = new DistinctLongList(1, 2, 3, 4);

        assertTrue(list.remove(2));
        // Retaining 3 and 4 drops 1, and the later add of 1 succeeds because contains no longer
        // finds it.
        assertTrue(list.retainAll(3, 4));
        assertFalse(list.contains(1));
        assertFalse(list.contains(2));
        assertTrue(list.add(1));
        assertEquals(LongLists.immutable.of(3, 4, 1), list);
    }

    @Test
    void removeAtIndexReleasesZero() {
        DistinctLongList list = new DistinctLongList(0, 5);

        // 0 is an ordinary element here: removing it frees it to be added again at the end.
        assertEquals(0, list.removeAtIndex(0));
        assertFalse(list.contains(0));
        assertTrue(list.add(0));
        assertEquals(LongLists.immutable.of(5, 0), list);
    }
}
