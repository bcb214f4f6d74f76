/*
 * Holds one service provider's contact, pricing, category and photo fields as plain values filled
 * in through setters. getInstanceOfCache hands back the one shared ServiceProviderCache, and
 * getType names this class. Of the fields, only name and address can be read back through getters
 * here.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.ServiceProviderCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;

/**
 * A service provider (for example an event place) as the search returns it. Instances are kept in
 * ServiceProviderCache, so a provider chosen from a list can be found again by its id.
 */
public class ServiceProvider extends BaseModel {
    private String name;
    private String email;
    private String phone;
    private String profilePicUrl;
    private String buisnessOffer;
    /**
     * Boxed, so a price the server leaves out stays null.
     */
    private Integer minPrice;
    /**
     * Boxed like minPrice, so a missing maximum stays null rather than becoming 0.
     */
    private Integer maxPrice;
    private String priceCategory;
    private String address;
    private String website;
    private String description;
    /**
     * Kept as a whole category object, not as an id.
     */
    private ServiceProviderCategory category;
    private ArrayList<String> photos;

    /**
     * Every provider returns the same singleton cache, so all of them are stored in one place.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return ServiceProviderCache.getInstance();
    }

    /**
     * Returns the concrete model class, the way EventCache.getType does for events.
     */
    @Override
    protected Class getType() {
        return ServiceProvider.class;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setBuisnessOffer(String buisnessOffer) {
        this.buisnessOffer = buisnessOffer;
    }

    public void setMinPrice(Integer minPrice) {
        this.minPrice = minPrice;
    }

    public void setMaxPrice(Integer maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setPriceCategory(String priceCategory) {
        this.priceCategory = priceCategory;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(ServiceProviderCategory category) {
        this.category = category;
    }

    /**
     * The list is kept as passed, not copied, so later changes to it by the caller show here too.
     */
    public void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
    }
}
