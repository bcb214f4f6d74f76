/*
 * Keeps one shared cache of Event models, created on first use; getType reports Event.class to the
 * base cache.
 */
package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.Event;
import com.monkeytechy.framework.caches.BaseCache;

public class EventCache extends BaseCache<Event> {

    private static EventCache instance;

    public static EventCache getInstance() {
        // The first call creates the instance, and every later call returns that same one.
        if (null == instance)
            instance = new EventCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return Event.class;
    }

}
