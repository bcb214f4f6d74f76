/*
 * One gift line of an event: either a regular gift counted as singles and couples priced through
 * guestRelation, or, when specialGiftName is set, a special gift with its own price and guest
 * count. Event reads these fields to total guests and money; EventGiftCache is the cache instance
 * handed to BaseModel.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.EventGiftCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class EventGift extends BaseModel {
    /**
     * Supplies the single and couple prices for regular gifts; Event dereferences it only when
     * specialGiftName is null.
     */
    private GuestRelation guestRelation;
    private int singleCount;
    private int coupleCount;
    /**
     * Null marks a regular gift; any non-null value, even an empty one, marks a special gift.
     */
    private String specialGiftName;
    private int specialGiftPrice;
    private int specialGiftGuestCount;


    @Override
    public BaseCache getInstanceOfCache() {
        return EventGiftCache.getInstance();
    }

    @Override
    protected Class getType() {
        return EventGift.class;
    }

    public int getSingleCount() {
        return singleCount;
    }

    public void setSingleCount(int singleCount) {
        this.singleCount = singleCount;
    }

    public int getCoupleCount() {
        return coupleCount;
    }

    public void setCoupleCount(int coupleCount) {
        this.coupleCount = coupleCount;
    }

    public String getSpecialGiftName() {
        return specialGiftName;
    }

    public void setSpecialGiftName(String specialGiftName) {
        this.specialGiftName = specialGiftName;
    }

    public int getSpecialGiftPrice() {
        return specialGiftPrice;
    }

    public void setSpecialGiftPrice(int specialGiftPrice) {
        this.specialGiftPrice = specialGiftPrice;
    }

    public int getSpecialGiftGuestCount() {
        return specialGiftGuestCount;
    }

    public void setSpecialGiftGuestCount(int specialGiftGuestCount) {
        this.specialGiftGuestCount = specialGiftGuestCount;
    }

    public GuestRelation getGuestRelation() {
        return guestRelation;
    }

    public void setGuestRelation(GuestRelation guestRelation) {
        this.guestRelation = guestRelation;
    }
}
