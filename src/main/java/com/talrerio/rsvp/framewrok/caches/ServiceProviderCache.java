package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of ServiceProvider objects, created by getInstance the first time it is
 * requested and returned unchanged afterwards; getType identifies the stored class for BaseCache.
 */
public class ServiceProviderCache extends BaseCache<ServiceProvider> {

    private static ServiceProviderCache instance;

    public static ServiceProviderCache getInstance() {
        if (null == instance)
            instance = new ServiceProviderCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return ServiceProvider.class;
    }

}
