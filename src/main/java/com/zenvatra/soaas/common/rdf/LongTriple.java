/*
 * Holds a subject, predicate and object as ids, together with the pool that issued them, so the
 * values can be read back only through that pool.
 */
package com.zenvatra.soaas.common.rdf;

/**
 * A triple of ids of one {@link EntityPool}.
 */
public class LongTriple {
    private final long subject;
    private final long predicate;
    private final long object;
    /**
     * The same value can carry different ids in different pools, so the ids mean nothing without
     * this pool.
     */
    private final EntityPool pool;

    public LongTriple(long subject, long predicate, long object, EntityPool pool) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
        this.pool = pool;
    }

    public long getSubject() {
        return subject;
    }

    public long getPredicate() {
        return predicate;
    }

    public long getObject() {
        return object;
    }

    public EntityPool getPool() {
        return pool;
    }
}
