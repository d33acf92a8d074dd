package com.zenvatra.soaas.common.rdf;

import java.util.List;

/**
 * A read view of RDF data as a tree of paths.
 */
public interface RdfTree {
    /**
     * @return every path from the subject down to a leaf, each as its tail node, in insertion order
     */
    List<RdfPath> paths(String subject);
}
