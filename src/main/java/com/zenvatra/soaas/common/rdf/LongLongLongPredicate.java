package com.zenvatra.soaas.common.rdf;

/**
 * Receives triples of pool ids. An answer of false means no more triples are wanted.
 */
@FunctionalInterface
public interface LongLongLongPredicate {
    boolean test(long subject, long predicate, long object);
}
