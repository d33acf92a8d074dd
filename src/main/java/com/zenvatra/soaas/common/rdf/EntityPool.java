package com.zenvatra.soaas.common.rdf;

/**
 * Turns values into ids and back. Id 0 is the wildcard and stands for no value.
 */
public interface EntityPool {
    /**
     * @return the value's id, a new value taking the next free id; 0 for null
     */
    long resolve(Object value);

    Object get(long id);

    /**
     * @return the value's text, null for 0 or an unknown id
     */
    String getString(long id);

    default RdfPath toPath(long subject, long predicate, long object) {
        return new RdfPath(subject, predicate, object, this);
    }

    default RdfPath toPath(String subject, String predicate, Object value) {
        return toPath(resolve(subject), resolve(predicate), resolve(value));
    }

    /**
     * Translates every node of a path from another pool, by value, into this pool's ids.
     *
     * @return the head of the translated path
     */
    default RdfPath toLocalPath(RdfPath path) {
        RdfPath local = null;
        for (RdfPath node = path.head(); node != null; node = node.next()) {
            EntityPool source = node.getPool();
            RdfPath translated = toPath(resolve(source.get(node.getSubject())),
                    resolve(source.get(node.getPredicate())), resolve(source.get(node.getObject())));
            local = local == null ? translated : local.append(translated);
        }
        return local.head();
    }
}
