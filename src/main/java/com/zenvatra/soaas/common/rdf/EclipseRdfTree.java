/*
 * Lists every path from a subject by walking its triples depth first, in the order the data yields
 * predicates and objects. Each path is a chain of linked nodes. A branch ends at an object that
 * has no triples of its own, or at a subject already on the path.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.ArrayList;
import java.util.List;

/**
 * A path goes on through an object that is itself a subject with triples, and stops where that subject is
 * already on the path.
 */
public class EclipseRdfTree implements RdfTree {
    private final EclipseRdfData data;

    public EclipseRdfTree(EclipseRdfData data) {
        this.data = data;
    }

    @Override
    public List<RdfPath> paths(String subject) {
        List<RdfPath> paths = new ArrayList<>();
        collect(data.pool.resolve(subject), null, paths);
        return paths;
    }

    /**
     * path is null only at the first level, where a fresh node is made from the pool. Deeper
     * levels extend the path they were handed.
     */
    private void collect(long subject, RdfPath path, List<RdfPath> paths) {
        data.get(subject).forEachKeyValue((predicate, objects) -> objects.forEach(object -> {
            RdfPath node = path == null ? data.pool.toPath(subject, predicate, object) : path.add(predicate, object);
            // Example: s1 knows s2, s2 knows s3, s3 knows s1. When s1 comes up again it is already
            // on the path, so the path ends at s3 knows s1 instead of looping.
            if (data.get(object).isEmpty() || isOnPath(object, node)) {
                paths.add(node);
            } else {
                collect(object, node, paths);
            }
        }));
    }

    /**
     * Walks back from the tail through the previous nodes, comparing each node's subject.
     */
    private static boolean isOnPath(long subject, RdfPath node) {
        for (RdfPath current = node; current != null; current = current.previous()) {
            if (current.getSubject() == subject) {
                return true;
            }
        }
        return false;
    }
}
