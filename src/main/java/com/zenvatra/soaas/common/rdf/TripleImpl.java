/*
 * Holds a subject, predicate and object as plain values that do not change after construction, and
 * prints them in angle brackets.
 */
package com.zenvatra.soaas.common.rdf;

public class TripleImpl implements Triple {
    private final String subject;
    private final String predicate;
    private final Object object;

    public TripleImpl(String subject, String predicate, Object object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getPredicate() {
        return predicate;
    }

    @Override
    public Object getObject() {
        return object;
    }

    /**
     * @return {@code <subject> <predicate> <object>}
     */
    @Override
    public String toString() {
        // Example: subject s1, predicate age and object 30 print as <s1> <age> <30>. A null part
        // prints as null inside its brackets.
        return "<" + subject + "> <" + predicate + "> <" + object + ">";
    }
}
