/*
 * Holds one invitee's state (name, head counts, phone, side, RSVP status, relation and seating
 * data) as a BaseModel cached in GuestCache, and turns it into the forms other code needs.
 * getParamsHashMap and getParamsHashMapWithId build the ordered string map for the server,
 * getContactObject builds a Contact, and copy and sameAs move and compare content between two
 * instances. updateGuestOnServer and delete hand this guest to the ApiPostGuest and ApiDeleteGuest
 * requests, and delete then updates the GuestCache entry with the same id rather than this object.
 * equals and hashCode use the id alone, while sameAs compares content and ignores the id.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.caches.GuestRelatiobCache;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiDeleteGuest;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostGuest;
import com.talrerio.rsvp.framewrok.utils.ContactsUtil;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.monkeytechy.framework.models.BaseModel;

import java.util.Date;
import java.util.LinkedHashMap;

public class Guest extends BaseModel {

    /**
     * Values for side. SIDE_CUSTOM is the one case where getParamsHashMap sends customSideNote as
     * free_side instead of a side number, and toString adds the note.
     */
    public static final int SIDE_NONE = 0;
    public static final int SIDE_USER_1 = 1;
    public static final int SIDE_USER_2 = 2;
    public static final int SIDE_BOTH = 3;
    public static final int SIDE_CUSTOM = 4;

    /**
     * Default phone value. getParamsHashMap sends it as an empty string and getContactObject
     * passes it through without adding a country code; being non-empty, it still makes hasPhone
     * return true.
     */
    public static final String NO_NUMBER = "---";

    /**
     * Values for rsvpStatus. Only RSVP_STATUS_GOING causes approved_guest_count to be sent, and
     * RSVP_STATUS_DELETED drives the two-step removal in delete.
     */
    public static final int RSVP_STATUS_NONE = 0;
    public static final int RSVP_STATUS_GOING = 1;
    public static final int RSVP_STATUS_NOT_GOING = 2;
    public static final int RSVP_STATUS_NOT_DONT_KNOW = 3;
    public static final int RSVP_STATUS_WRONG_PHONE = 4;
    public static final int RSVP_STATUS_BLOCKED = 5;
    public static final int RSVP_STATUS_DELETED = 6;

    /**
     * Public, so it can be set without the setter; getColor, getParamsHashMap, toString and sameAs
     * read it directly or through getGuestRelation.
     */
    public GuestRelation guestRelation;
    String name;
    /**
     * One invited person until a setter or the constructor changes it.
     */
    int invitedCount = 1;
    String phone = NO_NUMBER;
    int side;

    int rsvpStatus;
    private int approvedCount;
    private int phoneRound = 0;

    private boolean isSelected = false;

    private long guestRelationId;

    private String callerRemark;

    private Date createdAt;
    private Date updatedAt;

    private String customSideNote = "";

    /**
     * Relation given as free text; getColor matches it by exact name against the cached relations
     * only when guestRelation is null.
     */
    private String freeGuestRelation;

    /**
     * Both stay null until set, and copy does not carry them over.
     */
    private Integer[] tableId = null;
    private Integer tableNumber = null;

    private String guestComment = "";

    private boolean isCallScheduled = false;

    /**
     * Color lookup order: the linked relation's color, else the color of the first cached relation
     * whose name equals freeGuestRelation exactly (case-sensitive), else the default color string.
     * For example, with no linked relation and freeGuestRelation "Family", a cached relation named
     * "family" does not match and the default is returned.
     */
    public String getColor() {
        if (this.getGuestRelation() != null) {
            return this.getGuestRelation().getColor();
        } else if (freeGuestRelation != null && !freeGuestRelation.isEmpty()) {
            for (GuestRelation guestRelation : GuestRelatiobCache.getInstance().getAllObjects()) {
                if (guestRelation.getName().equals(freeGuestRelation)) {
                    return guestRelation.getColor();
                }
            }
        }
        return "#00000000";
    }

    boolean isSmsable;
    boolean isCallable;

    public Guest() {
    }

    /**
     * Resolves the relation from GuestRelatiobCache by guestRelationId; the direct field
     * assignment at the end repeats the setter's lookup, so both leave the same cached object in
     * place.
     */
    public Guest(long id, String name, int invitedCount, long guestRelationId, int side) {
        this.setId(id);
        this.setName(name);
        this.setInvitedCount(invitedCount);
        this.setGuestRelation(GuestRelatiobCache.getInstance().getObjectById(guestRelationId));
        this.setSide(side);
        this.guestRelation = GuestRelatiobCache.getInstance().getObjectById(guestRelationId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInvitedCount() {
        return invitedCount;
    }

    public void setInvitedCount(int invitedCount) {
        this.invitedCount = invitedCount;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }

    public int getRsvpStatus() {
        return rsvpStatus;
    }

    public void setRsvpStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    public boolean isSmsable() {
        return isSmsable;
    }

    public void setSmsable(boolean smsable) {
        isSmsable = smsable;
    }

    public boolean isCallable() {
        return isCallable;
    }

    public void setCallable(boolean callable) {
        isCallable = callable;
    }

    public GuestRelation getGuestRelation() {
        return guestRelation;
    }

    public void setGuestRelation(GuestRelation guestRelation) {
        this.guestRelation = guestRelation;
    }

    public String getCustomSideNote() {
        return customSideNote;
    }

    public void setCustomSideNote(String customSideNote) {
        this.customSideNote = customSideNote;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getFreeGuestRelation() {
        return freeGuestRelation;
    }

    public void setFreeGuestRelation(String freeGuestRelation) {
        this.freeGuestRelation = freeGuestRelation;
    }

    /**
     * Debug text; sideNote appears only for SIDE_CUSTOM, and giftId shows the relation's id, or 0
     * when no relation is linked.
     */
    @Override
    public String toString() {
        return "Guest{" +
                "name='" + name + '\'' +
                ", invitedCount=" + invitedCount +
                ", phone='" + phone + '\'' +
                ", side=" + side +
                (side == SIDE_CUSTOM ? ", sideNote=" + customSideNote : "") +
                ", giftId=" + (guestRelation != null ? guestRelation.getId() : "0") +
                ", rsvpStatus=" + rsvpStatus +
                ", isSmsable=" + isSmsable +
                ", isCallable=" + isCallable +
                '}';
    }

    @Override
    protected Class getType() {
        return Guest.class;
    }

    /**
     * Builds the request parameters in a LinkedHashMap so keys keep insertion order. Phone must be
     * non-null because equals is called on it. Example: side 2, status GOING, approvedCount 3 and
     * no relation give side=2, approved_guest_count=3, guest_relation_id=0; with SIDE_CUSTOM the
     * side key is absent and free_side carries customSideNote instead.
     */
    public LinkedHashMap<String, String> getParamsHashMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        map.put("name", this.getName());
        map.put("phone", this.getPhone().equals(NO_NUMBER) ? "" : this.getPhone());
        map.put("invited_guest_count", "" + this.getInvitedCount());
        if (this.getSide() != SIDE_CUSTOM) {
            map.put("side", "" + this.getSide());
        } else {
            map.put("free_side", this.getCustomSideNote());
        }
        if (this.getRsvpStatus() == RSVP_STATUS_GOING) {
            map.put("approved_guest_count", "" + this.getApprovedCount());
        }
        map.put("guest_relation_id", "" + (this.guestRelation != null ? this.guestRelation.getId() : "0"));
        map.put("rsvp_status", "" + this.getRsvpStatus());
        // Booleans become the strings "true" or "false" through string concatenation.
        map.put("is_smsable", "" + this.isSmsable());
        map.put("is_callable", "" + this.isCallable());
        return map;
    }

    /**
     * Same map with id appended as the last key, only when an id is present; a guest without an id
     * yields no id key.
     */
    public LinkedHashMap<String, String> getParamsHashMapWithId() {
        LinkedHashMap<String, String> map = getParamsHashMap();
        if (this.getId() != null) {
            map.put("id", "" + this.getId());
        }
        return map;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return GuestCache.getInstance();
    }

    /**
     * True for any non-empty value, including NO_NUMBER.
     */
    public boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }

    /**
     * Builds a new Contact on each call from name and phone, so changing the returned Contact does
     * not affect this guest.
     */
    public Contact getContactObject() {
        Contact contact = new Contact();
        contact.setName(this.getName());
        // In the contacts' form (+972...), so it matches a contact holding the same number.
        contact.setPhone(this.getPhone().equals(NO_NUMBER) ? this.getPhone() : ContactsUtil.getPhoneWithCountryCode(this.getPhone()));
        contact.setId("geust" + this.getId());
        return contact;
    }

    /**
     * Sends this guest through ApiPostGuest using the application context; the outcome is reported
     * only through the two callbacks, which are passed on unchanged.
     */
    public void updateGuestOnServer(Action successActon, Action errorAction) {
        ApiPostGuest apiPostGuest = new ApiPostGuest(TalreRioApplication.context);
        apiPostGuest.request(this, successActon, errorAction);
    }

    /**
     * Asks the server to delete this guest's id and, on success, updates the GuestCache entry with
     * the same id rather than this instance, so that cached object must exist. Deleting one guest
     * twice first marks it RSVP_STATUS_DELETED, then removes it from the cache. errorAction goes
     * straight to the request; successActon may be null.
     */
    public void delete(final Action successActon, final TAction<String> errorAction) {
        ApiDeleteGuest apiDeleteGuest = new ApiDeleteGuest(TalreRioApplication.context);
        apiDeleteGuest.request(this.getId(), new Action() {
            @Override
            public void execute() {
                // a guest already marked as deleted is dropped from the cache, otherwise it is marked as deleted
                if (GuestCache.getInstance().getObjectById(getId()).getRsvpStatus() == RSVP_STATUS_DELETED) {
                    GuestCache.getInstance().removeObjectById(getId());
                } else {
                    GuestCache.getInstance().getObjectById(getId()).setRsvpStatus(RSVP_STATUS_DELETED);
                }
                if (successActon != null) {
                    successActon.execute();
                }
            }
        }, errorAction);
    }

    @Override
    public int hashCode() {
        // Guests without an id all hash to 0, which stays consistent with equals.
        return this.getId() == null ? 0 : this.getId().hashCode()
                ;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class match, so a subclass instance never equals a Guest.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        // Two id-less guests are never equal, and since the final check also needs a non-null id,
        // an id-less guest is not even equal to itself.
        if (this.getId() == null && ((Guest) obj).getId() == null) {
            return false;
        }

        return this.getId() != null && this.getId().equals(((Guest) obj).getId());
    }

    /**
     * Overwrites this guest's content with the other's, id included; a null argument changes
     * nothing. isSelected, phoneRound, guestRelationId, tableId, tableNumber and guestComment are
     * not copied and keep their current values.
     */
    public void copy(Guest guest) {
        if (guest == null) {
            return;
        }

        this.setId(guest.getId());
        this.setName(guest.getName());
        this.setInvitedCount(guest.getInvitedCount());
        this.setApprovedCount(guest.getApprovedCount());
        this.setPhone(guest.getPhone());
        this.setSide(guest.getSide());
        this.setRsvpStatus(guest.getRsvpStatus());
        this.setCallable(guest.isCallable());
        this.setSmsable(guest.isSmsable());
        this.setGuestRelation(guest.getGuestRelation());
        this.setCallerRemark(guest.getCallerRemark());
        this.setCreatedAt(guest.getCreatedAt());
        this.setUpdatedAt(guest.getUpdatedAt());
        this.setCustomSideNote(guest.getCustomSideNote());
        this.setFreeGuestRelation(guest.freeGuestRelation);
        this.isCallScheduled = guest.isCallScheduled;
    }

    /**
     * Content comparison that ignores the id, unlike equals. The argument must be non-null, and
     * this guest's name and phone must be non-null because equals is called on them. callerRemark,
     * customSideNote and freeGuestRelation are not compared.
     */
    public boolean sameAs(Guest guest) {
        if (!this.getName().equals(guest.getName())) {
            return false;
        }
        if (this.getInvitedCount() != guest.getInvitedCount()) {
            return false;
        }
        if (this.getApprovedCount() != guest.getApprovedCount()) {
            return false;
        }
        if (!this.getPhone().equals(guest.getPhone())) {
            return false;
        }
        if (this.getSide() != guest.getSide()) {
            return false;
        }
        if (this.getRsvpStatus() != guest.getRsvpStatus()) {
            return false;
        }
        if (this.isCallable() != guest.isCallable()) {
            return false;
        }
        if (this.isSmsable() != guest.isSmsable()) {
            return false;
        }
        // Relations match when both are null or when equals (same id) holds. Example: this
        // relation null and the other's set gives false; both null falls through to true.
        if ((this.getGuestRelation() != null || guest.guestRelation != null)
                && (this.getGuestRelation() == null || !this.getGuestRelation().equals(guest.getGuestRelation()))) {
            return false;
        }

        return true;
    }

    public String getCallerRemark() {
        return callerRemark;
    }

    public void setCallerRemark(String callerRemark) {
        this.callerRemark = callerRemark;
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    public void setApprovedCount(int approvedCount) {
        this.approvedCount = approvedCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isCallScheduled() {
        return isCallScheduled;
    }

    public void setCallScheduled(boolean callScheduled) {
        isCallScheduled = callScheduled;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getPhoneRound() {
        return phoneRound;
    }

    public void setPhoneRound(int phoneRound) {
        this.phoneRound = phoneRound;
    }

    public long getGuestRelationId() {
        return guestRelationId;
    }

    public void setGuestRelationId(long guestRelationId) {
        this.guestRelationId = guestRelationId;
    }

    public Integer[] getTableId() {
        return tableId;
    }

    public void setTableId(Integer[] tableId) {
        this.tableId = tableId;
    }

    public Integer getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(Integer tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getGuestComment() {
        return guestComment;
    }

    public void setGuestComment(String guestComment) {
        this.guestComment = guestComment;
    }
}
