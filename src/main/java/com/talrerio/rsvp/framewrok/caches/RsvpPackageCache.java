package com.talrerio.rsvp.framewrok.caches;

import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of the app's own Package model objects; getInstance creates it on first use and
 * reuses it, and getType hands BaseCache that model class.
 */
public class RsvpPackageCache extends BaseCache<com.talrerio.rsvp.framewrok.models.Package> {

    private static RsvpPackageCache instance;

    public static RsvpPackageCache getInstance() {
        if (null == instance)
            instance = new RsvpPackageCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return com.talrerio.rsvp.framewrok.models.Package.class;
    }

}
