/*
 * Keeps a distinct list of keys beside the hash map and updates it on each put, insertion, removal
 * and clear. The two overridden key-value iterations walk that list rather than hash order.
 * Putting a key that is already present keeps its first position, because the list holds each key
 * once.
 */
package com.zenvatra.soaas.common.rdf;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.block.function.Function0;
import org.eclipse.collections.api.block.procedure.primitive.LongObjectProcedure;
import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;
import org.eclipse.collections.impl.tuple.primitive.PrimitiveTuples;

/**
 * A {@link LongObjectHashMap} whose iteration follows the insertion order of its keys.
 */
public class OrderedLongObjectMap<V> extends LongObjectHashMap<V> {
    private final DistinctLongList keyOrder = new DistinctLongList();

    @Override
    public V put(long key, V value) {
        keyOrder.add(key);
        return super.put(key, value);
    }

    @Override
    public V getIfAbsentPut(long key, Function0<? extends V> function) {
        keyOrder.add(key);
        return super.getIfAbsentPut(key, function);
    }

    @Override
    public V removeKey(long key) {
        keyOrder.remove(key);
        return super.removeKey(key);
    }

    @Override
    public void clear() {
        keyOrder.clear();
        super.clear();
    }

    @Override
    public RichIterable<LongObjectPair<V>> keyValuesView() {
        // Each key in the list is paired with its current value as the view is iterated.
        return keyOrder.asLazy().collect(key -> PrimitiveTuples.pair(key, get(key)));
    }

    @Override
    public void forEachKeyValue(LongObjectProcedure<? super V> procedure) {
        keyOrder.each(key -> procedure.value(key, get(key)));
    }
}
