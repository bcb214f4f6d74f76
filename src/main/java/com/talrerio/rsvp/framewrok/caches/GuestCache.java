/*
 * Holds Guest objects and derives counts from them. getFilters sorts every cached guest into a map
 * keyed by side, then by GuestRelation, where each Filter counts guests and sums their invited
 * counts, and a SUM_ID total is added per side. Custom-side guests are regrouped by side note onto
 * keys from 4 upward. The two total methods add per-guest counts over the cache, and the
 * comparators order filters or guests.
 */
package com.talrerio.rsvp.framewrok.caches;

import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.monkeytechy.framework.caches.BaseCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GuestCache extends BaseCache<Guest> {

    private static GuestCache instance;

    public static GuestCache getInstance() {
        if (null == instance)
            instance = new GuestCache();
        return instance;
    }

    /**
     * A new map is built from getAllObjects on every call. Guests with no relation are counted
     * under a NONE_ID relation, and finding that entry again with a freshly built GuestRelation
     * depends on GuestRelation's equals and hashCode.
     */
    public HashMap<Integer, HashMap<GuestRelation, Filter>> getFilters() {
        HashMap<Integer, HashMap<GuestRelation, Filter>> filters = new HashMap<>();
        Collection<Guest> guests = getAllObjects();
        // Custom-side guests are held back here, keyed by side note, and only receive side keys
        // after all other guests are counted.
        HashMap<String, List<Guest>> customGuests = new HashMap<>();
        for (Guest guest : guests) {
            if (guest.getSide() == Guest.SIDE_CUSTOM) {
                if (customGuests.get(guest.getCustomSideNote()) == null) {
                    List<Guest> tmpGuest = new ArrayList<>();
                    tmpGuest.add(guest);
                    customGuests.put(guest.getCustomSideNote(), tmpGuest);
                } else {
                    customGuests.get(guest.getCustomSideNote()).add(guest);
                }
                continue;
            }
            // Three cases: no map for this side yet, a map without this relation, or an existing
            // Filter that gains one guest and that guest's invited count.
            if (filters.get(guest.getSide()) == null) {
                initFilters(filters, guest, 0);
            } else if (filters.get(guest.getSide()).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()) == null) {
                initGuestRelationFilters(filters, guest, 0);
            } else {
                filters.get(guest.getSide()).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()).invitesAmount++;
                filters.get(guest.getSide()).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()).totalguestAmount += guest.getInvitedCount();
            }
        }
        if (!customGuests.isEmpty()) {
            // each distinct custom side note gets its own side index, starting at 4
            int temp = 4;
            // Keys follow the HashMap's value iteration order rather than note order, so with
            // notes A and B either one may land on 4.
            for (List<Guest> tmpGuests : customGuests.values()) {
                for (Guest guest : tmpGuests) {
                    if (filters.get(temp) == null) {
                        initFilters(filters, guest, temp);
                    } else if (filters.get(temp).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()) == null) {
                        initGuestRelationFilters(filters, guest, temp);
                    } else {
                        filters.get(temp).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()).invitesAmount++;
                        filters.get(temp).get(guest.getGuestRelation() == null ? new GuestRelation(GuestRelation.NONE_ID, "", "") : guest.getGuestRelation()).totalguestAmount += guest.getInvitedCount();
                    }
                }
                temp++;
            }
        }
        // Adds a SUM_ID total to each of keys 0 to 3 that has a map. Summing runs before the put,
        // so the total never counts itself. Example: relation X with guests invited 3 and 2, plus
        // one guest with no relation invited 1, gives X 2/5, NONE 1/1, SUM 3/6.
        for (int i = 0; i < 4; i++) {
            Filter filter = new Filter();
            filter.side = i;
            filter.guestRelation = new GuestRelation(GuestRelation.SUM_ID, "", "");
            if (i >= 4 && filters.get(i) != null)
                filter.freeSideNote = filters.get(i).entrySet().iterator().next().getValue().freeSideNote;
            if (filters.get(filter.side) != null) {
                for (Filter tempFilter : filters.get(filter.side).values()) {
                    filter.invitesAmount += tempFilter.invitesAmount;
                    filter.totalguestAmount += tempFilter.totalguestAmount;
                }
                filters.get(filter.side).put(filter.guestRelation, filter);
            }
        }
        // Walks upward from 4 and stops at the first missing key, matching the consecutive
        // numbering above. The note is copied from any entry, because all entries on one custom
        // key come from guests sharing that note.
        for (int i = 4; filters.get(i) != null; i++) {
            Filter filter = new Filter();
            filter.side = i;
            filter.guestRelation = new GuestRelation(GuestRelation.SUM_ID, "", "");
            filter.freeSideNote = filters.get(i).entrySet().iterator().next().getValue().freeSideNote;
            if (filters.get(filter.side) != null) {
                for (Filter tempFilter : filters.get(filter.side).values()) {
                    filter.invitesAmount += tempFilter.invitesAmount;
                    filter.totalguestAmount += tempFilter.totalguestAmount;
                }
                filters.get(filter.side).put(filter.guestRelation, filter);
            }
        }
        return filters;
    }

    /**
     * Adds a relation's first Filter into a side map that must already exist; otherwise the get
     * returns null and put throws. customSideCount is used as the key only for custom-side guests.
     */
    private void initGuestRelationFilters(HashMap<Integer, HashMap<GuestRelation, Filter>> filters, Guest guest, int customSideCount) {
        Filter filter = new Filter();
        filter.side = guest.getSide() != Guest.SIDE_CUSTOM ? guest.getSide() : customSideCount;
        filter.guestRelation = guest.getGuestRelation();
        if (filter.guestRelation == null)
            filter.guestRelation = new GuestRelation(GuestRelation.NONE_ID, "", "");
        filter.invitesAmount = 1;
        filter.totalguestAmount = guest.getInvitedCount();
        if (guest.getSide() == Guest.SIDE_CUSTOM)
            filter.freeSideNote = guest.getCustomSideNote();
        filters.get(guest.getSide() != Guest.SIDE_CUSTOM ? guest.getSide() : customSideCount).put(filter.guestRelation, filter);
    }

    /**
     * Creates the side's inner map seeded with this guest's Filter, replacing any map already
     * under that key, so callers check for null first.
     */
    private void initFilters(HashMap<Integer, HashMap<GuestRelation, Filter>> filters, Guest guest, int customSideCount) {
        Filter filter = new Filter();
        filter.side = guest.getSide() != Guest.SIDE_CUSTOM ? guest.getSide() : customSideCount;
        filter.guestRelation = guest.getGuestRelation();
        if (filter.guestRelation == null)
            filter.guestRelation = new GuestRelation(GuestRelation.NONE_ID, "", "");
        filter.invitesAmount = 1;
        filter.totalguestAmount = guest.getInvitedCount();
        if (guest.getSide() == Guest.SIDE_CUSTOM)
            filter.freeSideNote = guest.getCustomSideNote();
        HashMap<GuestRelation, Filter> tempFilter = new HashMap<>();
        tempFilter.put(filter.guestRelation, filter);
        filters.put(guest.getSide() != Guest.SIDE_CUSTOM ? guest.getSide() : customSideCount, tempFilter);
    }

    /**
     * invitesAmount counts guests and totalguestAmount sums their invited counts. Being an inner
     * class, a Filter needs a GuestCache instance to create.
     */
    public class Filter {
        public int side;
        public GuestRelation guestRelation;
        public int invitesAmount;
        public int totalguestAmount;
        public String freeSideNote;

        {
            // Non-custom filters and the totals for keys 0 to 3 keep the empty note.
            invitesAmount = 0;
            totalguestAmount = 0;
            freeSideNote = "";
        }
    }

    /**
     * Orders filters by their relation's id in its natural ordering.
     */
    public static class GuestFilterComparator implements Comparator<Filter> {
        @Override
        public int compare(Filter o1, Filter o2) {
            return o1.guestRelation.getId().compareTo(o2.guestRelation.getId());
        }
    }

    /**
     * Alphabetical by name, ignoring case.
     */
    public static class GuestComparator implements Comparator<Guest> {
        @Override
        public int compare(Guest o1, Guest o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Ascending by guest id in its natural ordering.
     */
    public static class LastGuestComparator implements Comparator<Guest> {
        @Override
        public int compare(Guest o1, Guest o2) {
            return o1.getId().compareTo(o2.getId());
        }
    }

    /**
     * Sum of invited counts over every cached guest; 0 when empty.
     */
    public int getTotalGuestNumber() {
        int count = 0;
        for (Guest guest : getAllObjects())
            count += guest.getInvitedCount();
        return count;
    }

    /**
     * Going guests add their approved count, others their invited count: going invited 4 approved
     * 2 plus a non-going guest invited 3 gives 5.
     */
    public int getTotalTableGuestsAmount() {
        int count = 0;
        for (Guest guest : getAllObjects()) {
            if (guest.getRsvpStatus() == Guest.RSVP_STATUS_GOING)
                count += guest.getApprovedCount();
            else
                count += guest.getInvitedCount();
        }
        return count;
    }

    /**
     * Supplies BaseCache with the stored model class.
     */
    @Override
    protected Class getType() {
        return Guest.class;
    }
}
