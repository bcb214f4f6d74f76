// Stand-in for the maker's framework library: BaseCache, an in-memory store of models keyed by id.
package com.monkeytechy.framework.caches;

import com.monkeytechy.framework.models.BaseModel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCache<T extends BaseModel> {

    // Parsers fill the cache on worker threads while screens read it on the main thread.
    private final Map<Long, T> objects = new ConcurrentHashMap<>();

    protected abstract Class getType();

    /** A live view of the cached objects: later additions and removals show through it. */
    public Collection<T> getAllObjects() {
        return objects.values();
    }

    public T getObjectById(Long id) {
        return id == null ? null : objects.get(id);
    }

    /** Stores the object under its id, replacing any object with the same id. */
    public void addObject(T object) {
        if (object != null && object.getId() != null)
            objects.put(object.getId(), object);
    }

    public void removeObjectById(Long id) {
        if (id != null)
            objects.remove(id);
    }
}
