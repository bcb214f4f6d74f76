// Stand-in for the maker's framework library: BaseModel, a server object known by its id and kept in a cache.
package com.monkeytechy.framework.models;

import com.monkeytechy.framework.caches.BaseCache;

public abstract class BaseModel {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The cache that holds objects of this model. */
    public abstract BaseCache getInstanceOfCache();

    protected abstract Class getType();
}
