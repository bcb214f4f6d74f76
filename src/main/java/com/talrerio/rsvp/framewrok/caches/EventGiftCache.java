package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.EventGift;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of EventGift objects, built lazily by getInstance on first use and reused after
 * that; getType gives BaseCache the model class.
 */
public class EventGiftCache extends BaseCache<EventGift> {

    private static EventGiftCache instance;

    public static EventGiftCache getInstance() {
        if (null == instance)
            instance = new EventGiftCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return EventGift.class;
    }
}
