package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.EventType;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of EventType objects; getInstance creates the one instance on first call and
 * returns it thereafter, and getType reports the model class to BaseCache.
 */
public class EventTypeCache extends BaseCache<EventType> {

    private static EventTypeCache instance;

    public static EventTypeCache getInstance() {
        if (null == instance)
            instance = new EventTypeCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return EventType.class;
    }

}
