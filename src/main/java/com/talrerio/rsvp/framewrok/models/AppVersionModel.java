package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.AppVersionCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class AppVersionModel extends BaseModel {

    private int marketVersion;
    /**
     * Stored as the digits-only number, so "2.25.35" becomes 22535.
     */
    private int currentVersion = convertVersion("2.25.35");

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

    // Keeps only the digits of the version string and reads them as one number
    private int convertVersion(String version) {
        if (version == null || version.isEmpty()) return 0;
        // If no digits remain, parseInt throws NumberFormatException.
        Integer result = Integer.parseInt(version.replaceAll("[^\\d.]", "").replace(".", ""));
        return result != null ? result : 0;
    }

}
