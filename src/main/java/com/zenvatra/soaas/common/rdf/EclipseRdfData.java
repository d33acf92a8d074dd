/*
 * Stores RDF triples as pool-assigned long ids in a two-level map from subject to predicate to a
 * duplicate-free object list, translating to and from strings through the entity pool inherited
 * from AbstractRdfData. Adds create missing levels on demand, and removals prune a predicate whose
 * list empties and then a subject whose map empties. Filter methods walk this structure for a
 * triple pattern in which an object of 0L means any object, pass each match to a
 * LongLongLongPredicate callback and return as soon as the callback answers false.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import org.eclipse.collections.api.LongIterable;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.iterator.MutableLongIterator;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.factory.primitive.LongLists;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;

public class EclipseRdfData extends AbstractRdfData implements RdfData {

    /**
     * Subject id to (predicate id to object ids); inner lists are DistinctLongList, so an object
     * appears at most once per subject and predicate.
     */
    private MutableLongObjectMap<MutableLongObjectMap<MutableLongList>> data;

    public EclipseRdfData() {
        this(EntityPoolFactory.eclipse());
    }

    public EclipseRdfData(EntityPool pool) {
        super(pool);
        this.data = new OrderedLongObjectMap();
    }

    /**
     * Returns the object count for the subject and predicate after the call, which is unchanged
     * when the object was already present.
     */
    public int add(long subject, long predicate, long object) {
        MutableLongList objects = this.data.getIfAbsentPut(subject, OrderedLongObjectMap::new)
                .getIfAbsentPut(predicate, DistinctLongList::new);
        objects.add(object);
        return objects.size();
    }

    public boolean remove(long subject, long predicate, long object) {
        // getIfAbsent with fresh empty defaults reads without inserting, so removing an unknown
        // triple leaves the stored map unchanged.
        MutableLongList objects = this.data.getIfAbsent(subject, LongObjectMaps.mutable::empty)
                .getIfAbsent(predicate, DistinctLongList::new);
        if (objects.isEmpty()) {
            removeSubjectAndPredicateIfNeeded(subject, predicate);
            return false;
        } else {
            boolean removed = objects.remove(object);
            if (objects.isEmpty()) {
                removeSubjectAndPredicateIfNeeded(subject, predicate);
            }
            return removed;
        }
    }

    /**
     * get(subject) returns either the stored mutable map or a new empty mutable one, so the cast
     * holds, and for an absent subject the remove is a no-op.
     */
    private void removeSubjectAndPredicateIfNeeded(long subject, long predicate) {
        LongObjectMap<LongList> subjectMapping = get(subject);
        if (subjectMapping.isEmpty()) {
            this.data.remove(subject);
        } else {
            ((MutableLongObjectMap) subjectMapping).remove(predicate);
            if (subjectMapping.isEmpty()) {
                data.remove(subject);
            }
        }

    }

    /**
     * Predicate and object ids are turned back into values through the pool; when the resolved
     * subject id has no entry an empty map is returned.
     */
    public Map<String, Collection<Object>> get(String subject) {
        MutableLongObjectMap<MutableLongList> predicateValues = this.data.get(this.pool.resolve(subject));
        if (predicateValues == null) {
            return Collections.emptyMap();
        } else {
            Map<String, Collection<Object>> result = new LinkedHashMap<>(predicateValues.size());
            predicateValues.forEachKeyValue((predicate, values) -> result.put(this.pool.getString(predicate), this.convert(values)));
            return result;
        }
    }

    public Collection<Object> get(String subject, String predicate) {
        MutableLongObjectMap<MutableLongList> predicateValues = this.data.get(this.pool.resolve(subject));
        if (predicateValues == null) {
            return Collections.emptyList();
        } else {
            // An unknown predicate gives null here, which convert turns into an empty list.
            LongIterable values = predicateValues.get(this.pool.resolve(predicate));
            return this.convert(values);
        }
    }

    protected LongObjectMap<LongList> get(long subject) {
        // fakeCast passes the map through a raw type so the stored map of MutableLongList can be
        // returned as a LongObjectMap of LongList without copying.
        return this.fakeCast(this.data.getIfAbsent(subject, LongObjectMaps.mutable::empty));
    }

    protected LongList get(long subject, long predicate) {
        MutableLongObjectMap<MutableLongList> predicateValues = this.data.get(subject);
        if (predicateValues == null) {
            return LongLists.immutable.empty();
        } else {
            // A missing predicate yields a new, unstored DistinctLongList, so callers get an empty
            // list rather than null.
            return predicateValues.getIfAbsent(predicate, DistinctLongList::new);
        }
    }

    private List<Object> convert(LongIterable list) {
        if (list == null) {
            return new ArrayList<>(0);
        } else {
            // Maps each id back to its value through the pool, keeping list order.
            return list.collect(pool::get).toList();
        }
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    public RdfTree toTree() {
        return new EclipseRdfTree(this);
    }
    /**
     * A non-zero object is looked up and reported at most once; with 0L every object under the
     * subject and predicate is reported.
     */
    @Override
    protected void filterByKnownPredicate(LongLongLongPredicate resultTriples, long subject, long predicate, long object) {
        LongList objects = this.get(subject, predicate);
        // Only one triple can be reported on this branch, so the callback's answer ends nothing.
        if (object != 0L) {
            if(matchObjectValue(object, objects)) {
                resultTriples.test(subject, predicate, object);
            }
        } else if (objects != null) {
            appendValues(resultTriples, subject, predicate, objects);
        }
    }

    /**
     * With a bound object, each predicate of the subject that holds it yields one triple;
     * otherwise all its objects are listed. Either loop returns at the first false from the
     * callback.
     */
    @Override
    protected void filterByAnyPredicate(LongLongLongPredicate resultTriples, long subject, long object) {
        if (object != 0L) {
            for (LongObjectPair<? extends LongList> entry : get(subject).keyValuesView()) {
                long pred = entry.getOne();
                if (matchObjectValue(object, entry.getTwo()) && !resultTriples.test(subject, pred, object)) {
                    return;
                }
            }
        } else {
            for (LongObjectPair<? extends LongList> entry : get(subject).keyValuesView()) {
                long pred = entry.getOne();
                if (!appendValues(resultTriples, subject, pred, entry.getTwo())) {
                    return;
                }
            }
        }
    }
    // ?s ?p <value>
    @Override
    protected void filterByObjectTest(LongLongLongPredicate resultTriples, LongPredicate objectTest) {
        // Scans every stored triple and tests only the object, so the cost grows with the total
        // number of triples.
        for (LongObjectPair<MutableLongObjectMap<MutableLongList>> perSubject : data.keyValuesView()) {
            long subj = perSubject.getOne();

            for (LongObjectPair<MutableLongList> perPredicate : perSubject.getTwo().keyValuesView()) {
                long pred = perPredicate.getOne();
                MutableLongIterator valuesIt = perPredicate.getTwo().longIterator();
                while(valuesIt.hasNext()) {
                    long value = valuesIt.next();
                    if(objectTest.test(value) && !resultTriples.test(subj, pred, value)) {
                        return;
                    }
                }
            }
        }
    }
     // ?s <predicate> ?value
    @Override
    protected void filterByPredicate(LongLongLongPredicate resultTriples, long predicate, long object) {
        LongList values;
        for (LongObjectPair<MutableLongObjectMap<MutableLongList>> entry : data.keyValuesView()) {
            long subject = entry.getOne();
            // Subjects without this predicate give null, which matchObjectValue rejects and
            // appendValues skips, so the scan moves on.
            values = entry.getTwo().get(predicate);
            if (object != 0L) {
                if(matchObjectValue(object, values) && !resultTriples.test(subject, predicate, object)) {
                    return;
                }
            } else if (!appendValues(resultTriples, subject, predicate, values)) {
                return;
            }
        }
    }

    /**
     * Feeds each value to resultTriples and stops at the first false result, which it returns so
     * that callers stop too. A null list reports nothing.
     */
    private boolean appendValues(LongLongLongPredicate resultTriples, long subject, long predicate, LongIterable values) {
        if (values == null) {
            return true;
        }
        LongIterator iterator = values.longIterator();
        while (iterator.hasNext()) {
            if(!resultTriples.test(subject, predicate, iterator.next())) {
               return false;
            }
        }
        return true;
    }

    private boolean matchObjectValue(long object, LongList objects) {
        // On a DistinctLongList, contains is a set lookup rather than a scan of the list.
        return objects != null && objects.contains(object);
    }

    private LongObjectMap fakeCast(LongObjectMap map) {
        return map;
    }
}
