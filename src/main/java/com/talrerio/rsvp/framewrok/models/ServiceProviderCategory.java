/*
 * Holds one service-provider category record, which ServiceProviderCategoryParser fills from JSON.
 * getInstanceOfCache ties the model to the category cache and getType to its own class, both
 * overriding BaseModel. Equality depends on the id alone, so two instances with the same id
 * compare equal even when their other fields differ.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.ServiceProviderCategoryCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class ServiceProviderCategory extends BaseModel {
    private int averagePrice;
    private String name;
    private String iconUrl;
    private int monthsBeforeEvent;
    /**
     * Both flags are boxed Boolean fields, so each can hold null as well as true or false.
     */
    private Boolean isEasyToGive;
    private Boolean isPlaceRelated;
    private String coverUrl;

    /**
     * Every instance of this model returns the same singleton category cache.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return ServiceProviderCategoryCache.getInstance();
    }

    @Override
    protected Class getType() {
        return ServiceProviderCategory.class;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getMonthsBeforeEvent() {
        return monthsBeforeEvent;
    }

    public void setMonthsBeforeEvent(int monthsBeforeEvent) {
        this.monthsBeforeEvent = monthsBeforeEvent;
    }

    public Boolean getIsEasyToGive() {
        return isEasyToGive;
    }

    public void setIsEasyToGive(Boolean isEasyToGive) {
        this.isEasyToGive = isEasyToGive;
    }

    public Boolean getIsPlaceRelated() {
        return isPlaceRelated;
    }

    public void setIsPlaceRelated(Boolean isPlaceRelated) {
        this.isPlaceRelated = isPlaceRelated;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Compares only ids through getId().equals, and ignores name, urls, prices and flags. The
     * other object's id must be non-null, because equals is called on it.
     */
    @Override
    public boolean equals(Object ob) {

        if (ob != null && ob instanceof ServiceProviderCategory) {
            return ((ServiceProviderCategory) ob).getId().equals(this.getId());
        }
        return false;
    }

    public void setAveragePrice(int averagePrice) {
        this.averagePrice = averagePrice;
    }

    public int getAveragePrice() {
        return averagePrice;
    }
}
