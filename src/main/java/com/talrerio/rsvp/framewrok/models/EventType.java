/*
 * Named event type record whose only own state is name; EventTypeCache is the cache instance it
 * hands to BaseModel, and Event keeps a list of these.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.EventTypeCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class EventType extends BaseModel {
    private String name;

    @Override
    public BaseCache getInstanceOfCache() {
        return EventTypeCache.getInstance();
    }

    @Override
    protected Class getType() {
        return EventType.class;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
