/*
 * Dispatches a triple-pattern query, where an id of 0 means any value, to one of four scans that a
 * subclass supplies. Each scan reports matching triples of pool ids to the callback, and
 * subclasses share the pool through the protected field.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.function.LongPredicate;

/**
 * Routes a triple pattern, 0 being a wildcard, to the matching filterBy... method.
 */
public abstract class AbstractRdfData {
    protected final EntityPool pool;

    protected AbstractRdfData(EntityPool pool) {
        this.pool = pool;
    }

    /**
     * Subject and predicate are checked in that order, and the object is passed on for the scan to
     * test. Example: (5, 0, 9) goes to filterByAnyPredicate with object 9; (0, 0, 0) goes to
     * filterByObjectTest with a test that accepts everything.
     */
    public void filter(long subject, long predicate, long object, LongLongLongPredicate resultTriples) {
        if (subject != 0L && predicate != 0L) {
            filterByKnownPredicate(resultTriples, subject, predicate, object);
        } else if (subject != 0L) {
            filterByAnyPredicate(resultTriples, subject, object);
        } else if (predicate != 0L) {
            filterByPredicate(resultTriples, predicate, object);
        } else {
            // With neither subject nor predicate known, the object id becomes a test, which
            // accepts any object when that id is 0.
            filterByObjectTest(resultTriples, object == 0L ? value -> true : value -> value == object);
        }
    }

    protected abstract void filterByKnownPredicate(LongLongLongPredicate resultTriples, long subject, long predicate, long object);

    protected abstract void filterByAnyPredicate(LongLongLongPredicate resultTriples, long subject, long object);

    protected abstract void filterByObjectTest(LongLongLongPredicate resultTriples, LongPredicate objectTest);

    protected abstract void filterByPredicate(LongLongLongPredicate resultTriples, long predicate, long object);
}
