/*
 * Describes a guest relation category with a name, a color string and two prices, stored in
 * GuestRelatiobCache. Guest reads it for colors and for guest_relation_id, and equality, hashing
 * and the nested comparator all depend only on the id.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.GuestRelatiobCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.Comparator;
import java.util.Objects;

public class GuestRelation extends BaseModel {

    private String name;
    /**
     * Default color string, kept when the constructor receives a null or empty color; setColor can
     * still store any value.
     */
    private String color = "#00000000";
    private int singlePrice;
    private int couplePrice;

    public static final long NONE_ID = -1;
    public static final long SUM_ID = -2;

    public GuestRelation() {
    }

    public GuestRelation(long id, String name, String color) {
        this.setId(id);
        this.name = name;
        if (color != null && !color.isEmpty()) {
            this.color = color;
        }
    }

    /**
     * Never returns null, so callers such as Guest.getColor can call equals on the result
     * directly.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return GuestRelatiobCache.getInstance();
    }

    @Override
    protected Class getType() {
        return GuestRelation.class;
    }

    public int getSinglePrice() {
        return singlePrice;
    }

    public void setSinglePrice(int singlePrice) {
        this.singlePrice = singlePrice;
    }

    public int getCouplePrice() {
        return couplePrice;
    }

    public void setCouplePrice(int couplePrice) {
        this.couplePrice = couplePrice;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int hashCode() {
        return this.getId() == null ? 0 : this.getId().hashCode();
    }

    /**
     * Unlike Guest.equals, this uses instanceof and Objects.equals, so subclass instances can
     * match and two relations with null ids count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof GuestRelation) {
            return Objects.equals(((GuestRelation) o).getId(), this.getId());
        }
        return false;
    }

    /**
     * Orders relations by ascending id; for example, ids 5 and 2 compare as 1. Both ids must be
     * non-null because the greater-than test unboxes them.
     */
    public static class GuestRelationComparator implements Comparator<GuestRelation> {

        @Override
        public int compare(GuestRelation l, GuestRelation r) {
            if (l.getId() > r.getId()) {
                return 1;
            }
            if (l.getId().equals(r.getId())) {
                return 0;
            }
            return -1;
        }
    }
}
