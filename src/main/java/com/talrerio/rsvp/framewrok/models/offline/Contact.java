package com.talrerio.rsvp.framewrok.models.offline;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.talrerio.rsvp.framewrok.models.Guest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * A device contact (or a guest shown as one) with the phone chosen for it and all its phones. In
 * the expandable phone picker the contact is the parent row and its phones are the children. It
 * travels between screens as Gson JSON, so it holds plain fields only.
 */
public class Contact implements ParentListItem {

    /**
     * The device contact id, or "geust" plus the guest id for a guest.
     */
    private String id;
    private String name;
    private String phone;
    private List<ManyPhonesModel> listAllPhones = new ArrayList<>();

    public Contact() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<ManyPhonesModel> getListAllPhones() {
        return listAllPhones;
    }

    public void setListAllPhones(List<ManyPhonesModel> listAllPhones) {
        this.listAllPhones = listAllPhones;
    }

    /**
     * The guests_json entry that creates a guest from this contact, with the same keys as
     * Guest.getParamsHashMap for a new guest: one invited person, no side, no relation, no answer
     * yet, reachable by SMS and call. The "---" placeholder is sent as "".
     */
    public LinkedHashMap<String, String> getParamsHashMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        map.put("name", this.getName());
        map.put("phone", this.getPhone() == null || this.getPhone().equals(Guest.NO_NUMBER) ? "" : this.getPhone());
        map.put("invited_guest_count", "1");
        map.put("side", "0");
        map.put("guest_relation_id", "0");
        map.put("rsvp_status", "0");
        map.put("is_smsable", "true");
        map.put("is_callable", "true");
        return map;
    }

    @Override
    public List<?> getChildItemList() {
        return listAllPhones;
    }

    /**
     * Phones are shown from the start, so a number can be picked without expanding first.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }

    /**
     * Two contacts are equal when their ids are equal, so a Gson copy matches its original and a
     * contact whose phone is changed keeps its place in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact contact = (Contact) o;
        return Objects.equals(id, contact.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
