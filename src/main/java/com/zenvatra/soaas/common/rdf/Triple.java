package com.zenvatra.soaas.common.rdf;

/**
 * A triple of values.
 */
public interface Triple {
    String getSubject();

    String getPredicate();

    Object getObject();
}
