/*
 * One service provider booked or considered for an event, with its category, optional concrete
 * provider or custom name, phone, agreed price, status and part-of-place flag. Event filters lists
 * of these by status and sums their prices, so the status code and the flag decide which totals a
 * provider counts toward. GeneralServiceProviderCache is the cache instance returned to BaseModel.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.GeneralServiceProviderCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class GeneralServiceProvider extends BaseModel {
    /**
     * Values for status; Event treats only NOT_CLOSED and CLOSED specially, so a WONT_BE_IN_EVENT
     * provider is left out of every price total and status list there.
     */
    public static final int NOT_CLOSED = 0;
    public static final int CLOSED = 1;
    public static final int WONT_BE_IN_EVENT = 2;
    private int price;
    private int status;
    private String phone;
    private ServiceProviderCategory serviceProviderCategory;
    private ServiceProvider serviceProvider;
    private String customServiceProviderName;
    /**
     * When true, a closed provider's price is left out of Event.getClosedMoneySum and its category
     * name appears in Event.getIncludedString.
     */
    private boolean isPartOfPlace;

    @Override
    public BaseCache getInstanceOfCache() {
        return GeneralServiceProviderCache.getInstance();
    }

    @Override
    protected Class getType() {
        return GeneralServiceProvider.class;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public ServiceProviderCategory getServiceProviderCategory() {
        return serviceProviderCategory;
    }

    public void setServiceProviderCategory(ServiceProviderCategory serviceProviderCategory) {
        this.serviceProviderCategory = serviceProviderCategory;
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setCustomServiceProviderName(String customServiceProviderName) {
        this.customServiceProviderName = customServiceProviderName;
    }

    public String getCustomServiceProviderName() {
        return customServiceProviderName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setIsPartOfPlace(boolean isPartOfPlace) {
        this.isPartOfPlace = isPartOfPlace;
    }

    public boolean isPartOfPlace() {
        return isPartOfPlace;
    }
}
