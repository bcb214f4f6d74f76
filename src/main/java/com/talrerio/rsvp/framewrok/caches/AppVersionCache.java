/*
 * Singleton cache of AppVersionModel objects: getInstance creates it on the first call and returns
 * that same instance afterwards, while getType names the model class for BaseCache.
 */
package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.AppVersionModel;
import com.monkeytechy.framework.caches.BaseCache;

public class AppVersionCache extends BaseCache<AppVersionModel> {

    private static AppVersionCache instance;

    public static AppVersionCache getInstance() {
        if (null == instance)
            instance = new AppVersionCache();
        return instance;
    }

    @Override
    protected Class getType() {
        return AppVersionModel.class;
    }
}
