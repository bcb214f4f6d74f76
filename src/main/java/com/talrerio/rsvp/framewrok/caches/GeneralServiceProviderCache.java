package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.GeneralServiceProvider;
import com.monkeytechy.framework.caches.BaseCache;

/**
 * Singleton cache of GeneralServiceProvider objects: getInstance creates it lazily on first
 * request and hands back the same object on later calls, and getType supplies the class BaseCache
 * stores.
 */
public class GeneralServiceProviderCache extends BaseCache<GeneralServiceProvider> {

    private static GeneralServiceProviderCache instance;

    public static GeneralServiceProviderCache getInstance() {
        if (null == instance)
            instance = new GeneralServiceProviderCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return GeneralServiceProvider.class;
    }

}
