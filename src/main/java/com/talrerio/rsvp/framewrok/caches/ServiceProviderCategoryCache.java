package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.ServiceProviderCategory;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of ServiceProviderCategory objects: getInstance creates the single instance on
 * demand and returns that same instance on subsequent calls, and getType supplies BaseCache with
 * the model class it holds.
 */
public class ServiceProviderCategoryCache extends BaseCache<ServiceProviderCategory> {

    private static ServiceProviderCategoryCache instance;

    public static ServiceProviderCategoryCache getInstance() {
        if (null == instance)
            instance = new ServiceProviderCategoryCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return ServiceProviderCategory.class;
    }

}
