package com.talrerio.rsvp.framewrok.models;

import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

/**
 * One of an event's users (user_1 or user_2), or the logged-in user together with the event.
 * The father and mother fields hold this user's own parents.
 */
public class User extends BaseModel {
    private String phone;
    private String name;
    private String surnname;
    /**
     * Boxed, so it stays null until the server sends is_male.
     */
    private Boolean isMale;
    private String fatherName;
    private String fatherSurname;
    private String motherName;
    private String motherSurname;
    /**
     * Code the invited partner uses to join this user's event.
     */
    private String eventCodeForSpouse;
    private Event event;

    /**
     * Users are not cached: every parse gives a new User, and UserManager holds the current one.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }

    @Override
    protected Class getType() {
        return User.class;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurnname() {
        return surnname;
    }

    public void setSurnname(String surnname) {
        this.surnname = surnname;
    }

    public Boolean getIsMale() {
        return isMale;
    }

    public void setIsMale(Boolean isMale) {
        this.isMale = isMale;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public String getFatherSurname() {
        return fatherSurname;
    }

    public void setFatherSurname(String fatherSurname) {
        this.fatherSurname = fatherSurname;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public String getMotherSurname() {
        return motherSurname;
    }

    public void setMotherSurname(String motherSurname) {
        this.motherSurname = motherSurname;
    }

    public void setEventCodeForSpouse(String eventCodeForSpouse) {
        this.eventCodeForSpouse = eventCodeForSpouse;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
