package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of GuestRelation objects; getInstance creates its single instance on the first
 * call and reuses it afterwards, and getType names the model class for BaseCache.
 */
public class GuestRelatiobCache extends BaseCache<GuestRelation> {

    private static GuestRelatiobCache instance;

    public static GuestRelatiobCache getInstance() {
        if (null == instance)
            instance = new GuestRelatiobCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return GuestRelation.class;
    }

}
