/*
 * Interns values as long ids in two maps kept in step, one from value to id and one from id to
 * value, so resolve and get undo each other.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.Objects;

import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.map.primitive.MutableObjectLongMap;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;
import org.eclipse.collections.impl.factory.primitive.ObjectLongMaps;

/**
 * {@link EntityPool} kept in Eclipse Collections primitive maps. Ids count from 1.
 */
public class EclipseEntityPool implements EntityPool {
    private final MutableObjectLongMap<Object> ids = ObjectLongMaps.mutable.empty();
    private final MutableLongObjectMap<Object> values = LongObjectMaps.mutable.empty();

    @Override
    public long resolve(Object value) {
        // Null never enters the maps, because 0 is the wildcard id and is never handed to a value.
        if (value == null) {
            return 0L;
        }
        return ids.getIfAbsentPut(value, () -> {
            // Ids follow the size of the id-to-value map, so the first value gets 1 and the second
            // gets 2. A value already present returns its stored id without running this.
            long id = values.size() + 1L;
            values.put(id, value);
            return id;
        });
    }

    @Override
    public Object get(long id) {
        return values.get(id);
    }

    @Override
    public String getString(long id) {
        // An unknown id, 0 included, finds no value and gives null rather than the text "null".
        return Objects.toString(values.get(id), null);
    }
}
