/*
 * Keeps a primitive long list free of duplicates by pairing the LongArrayList storage with a
 * shadow set of the values it holds. Each insertion path first tries the set and touches the array
 * only when the value is new. Each removal path deletes from both, so order comes from the array
 * while contains is a set lookup. Bulk inserts at an index are refused outright.
 */
package com.zenvatra.soaas.common.rdf;

import org.eclipse.collections.api.LongIterable;
import org.eclipse.collections.api.block.predicate.primitive.LongPredicate;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.LongSets;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

public class DistinctLongList extends LongArrayList {
    /**
     * Mirrors exactly the values held in the array; any override that changes the array must
     * update it too, or add and contains go out of step.
     */
    private final transient MutableLongSet seenSoFar;

    public DistinctLongList() {
        super();
        this.seenSoFar = LongSets.mutable.empty();
    }

    public DistinctLongList(int initialCapacity) {
        super(initialCapacity);
        this.seenSoFar = LongSets.mutable.withInitialCapacity(initialCapacity);
    }

    /**
     * Duplicates in the arguments are dropped, keeping first occurrences: (3, 5, 3) yields [3, 5].
     * The capacity is at least 8 even for an empty array.
     */
    public DistinctLongList(long... array) {
        this(Math.max(8, array.length));
        addAll(array);
    }

    @Override
    public boolean add(long newItem) {
        if (seenSoFar.add(newItem)) {
            return super.add(newItem);
        }
        return false;
    }

    @Override
    public void clear() {
        seenSoFar.clear();
        super.clear();
    }

    @Override
    public boolean contains(long value) {
        return seenSoFar.contains(value);
    }

    /**
     * Returns true if at least one item was new; adding (1, 2) to [1] appends 2 and returns true,
     * and an empty argument returns false at once.
     */
    @Override
    public boolean addAll(long... source) {
        if(source.length < 1) {
            return false;
        }
        this.ensureCapacity(source.length);
        boolean added = false;
        for (long item : source) {
            added |= add(item);
        }
        return added;
    }

    @Override
    public boolean addAll(LongIterable source) {
        return addAll(source.toArray());
    }

    @Override
    public void addAtIndex(int index, long element) {
        if(seenSoFar.add(element)) {
            super.addAtIndex(index, element);
        } else {
            throw new IllegalStateException("Value " + element + " already present.");
        }
    }

    @Override
    public boolean addAllAtIndex(int index, long... source) {
        throw new IllegalStateException("Method is addAllAtIndex not implemented");
    }

    @Override
    public boolean addAllAtIndex(int index, LongIterable source) {
        throw new IllegalStateException("Method is addAllAtIndex not implemented");
    }

    @Override
    public boolean remove(long value) {
        seenSoFar.remove(value);
        return super.remove(value);
    }

    @Override
    public boolean removeIf(LongPredicate predicate) {
        // The wrapping predicate drops each matched value from the set as the array removes it,
        // keeping both in step.
        return super.removeIf((long value) -> {
            if(predicate.test(value)) {
                seenSoFar.remove(value);
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    public boolean removeAll(long... source) {
        seenSoFar.removeAll(source);
        return super.removeAll(source);
    }

    @Override
    public boolean retainAll(LongIterable source) {
        seenSoFar.retainAll(source);
        return super.retainAll(source);
    }

    @Override
    public boolean retainAll(long... source) {
        seenSoFar.retainAll(source);
        return super.retainAll(source);
    }

    @Override
    public long removeAtIndex(int index) {
        long previous = super.removeAtIndex(index);
        seenSoFar.remove(previous);
        return previous;
    }

    /**
     * The new value must be absent from the list, so writing a slot's current value back into it
     * also throws; the old value leaves the set only after the array write.
     */
    @Override
    public long set(int index, long element) {
        if (seenSoFar.add(element)) {
            long previous = super.set(index, element);
            seenSoFar.remove(previous);
            return previous;
        } else {
            throw new IllegalStateException("Value " + element + " already present.");
        }
    }

    @Override
    public MutableLongList distinct() {
        return this;
    }


}
