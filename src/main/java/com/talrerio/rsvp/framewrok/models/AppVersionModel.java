package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.BuildConfig;
import com.talrerio.rsvp.framewrok.caches.AppVersionCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class AppVersionModel extends BaseModel {

    private int marketVersion;
    /**
     * Stored as one number with three digits for each part after the first, so "2.25.35" becomes
     * 2025035.
     */
    private int currentVersion = convertVersion(BuildConfig.VERSION_NAME);

    @Override
    public BaseCache getInstanceOfCache() {
        return AppVersionCache.getInstance();
    }

    @Override
    protected Class getType() {
        return AppVersionModel.class;
    }

    public void setMarketVersion(String marketVersion) {
        // Only the converted number is kept; the original string is discarded.
        this.marketVersion = convertVersion(marketVersion);
    }

    public int getMarketVersion() {
        return marketVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public boolean isNeedToUpdate() {
        // Compares the converted numbers directly; true only when the market value is strictly
        // greater.
        return marketVersion > currentVersion;
    }

    // Keeps only the digits and dots of the version string and reads its first three parts as one
    // number, a missing part counting as 0: "3.1" becomes 3001000
    private int convertVersion(String version) {
        if (version == null || version.isEmpty()) return 0;
        // If no digits remain, parseInt throws NumberFormatException.
        String[] parts = version.replaceAll("[^\\d.]", "").split("\\.");
        int result = 0;
        for (int i = 0; i < 3; i++)
            result = result * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        return result;
    }

}
