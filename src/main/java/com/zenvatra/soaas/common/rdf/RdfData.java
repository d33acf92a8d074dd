package com.zenvatra.soaas.common.rdf;

import java.util.Collection;
import java.util.Map;

/**
 * Triples stored as ids of an {@link EntityPool}.
 */
public interface RdfData {
    /**
     * @return the number of objects under this subject and predicate
     */
    int add(long subject, long predicate, long object);

    boolean remove(long subject, long predicate, long object);

    /**
     * @return the subject's values, keyed by predicate
     */
    Map<String, Collection<Object>> get(String subject);

    Collection<Object> get(String subject, String predicate);

    boolean isEmpty();

    RdfTree toTree();

    /**
     * Reports each triple that matches, 0 being a wildcard, until resultTriples answers false.
     */
    void filter(long subject, long predicate, long object, LongLongLongPredicate resultTriples);
}
