package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.Notification;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of Notification objects: getInstance builds the instance lazily and returns it
 * on every later call, while getType tells BaseCache which class it stores.
 */
public class NotificationCache extends BaseCache<Notification> {

    private static NotificationCache instance;

    public static NotificationCache getInstance() {
        if (null == instance)
            instance = new NotificationCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return Notification.class;
    }
}
