package com.zenvatra.soaas.common.rdf;

public final class EntityPoolFactory {
    private EntityPoolFactory() {
    }

    /**
     * @return a new, empty pool kept in Eclipse Collections primitive maps
     */
    public static EntityPool eclipse() {
        return new EclipseEntityPool();
    }
}
