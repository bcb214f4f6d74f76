/*
 * Holds one event's hosts, type, date, gifts and service providers, and derives totals and display
 * text from them on each call without storing results. Gift totals walk eventGifts and treat an
 * entry with a null special gift name as a regular gift counted by singles and couples, and any
 * other entry as a special gift with its own price and guest count. Provider totals and lists walk
 * generalServiceProviders and filter on the GeneralServiceProvider status codes and its
 * part-of-place flag. Name strings come from user1 and user2, with string resources or fixed
 * literals standing in for a missing name.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.caches.EventCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event extends BaseModel {

    /**
     * Codes that eventType is compared against in getNotWeddingOrHinaTitle; the setter accepts any
     * Integer, including null.
     */
    public static final int EVENT_TYPE_NONE = 0;
    public static final int EVENT_TYPE_BRIT = 1;
    public static final int EVENT_TYPE_EVENT = 2;
    public static final int EVENT_TYPE_HINA = 3;
    public static final int EVENT_TYPE_BRITA = 4;
    public static final int EVENT_TYPE_BAT_MIZVA = 5;
    public static final int EVENT_TYPE_BAR_MIZVA = 6;
    public static final int EVENT_TYPE_CUSTOM = 7;
    public static final int EVENT_TYPE_BUSINESS = 8;
    public static final int NO_RSVP = -1;

    private Date date;
    private User user1;
    private User user2;
    private String photo;
    private String email;
    /**
     * Boxed Integer holding one of the EVENT_TYPE_ codes; the == checks against the int constants
     * unbox it.
     */
    private Integer eventType;
    private String customEventName;
    private int guestNumber;
    private String kidName;
    private List<GeneralServiceProvider> generalServiceProviders;
    /**
     * Mixed list: an entry whose special gift name is null is a regular gift, any other is a
     * special gift, and every gift total below relies on that split.
     */
    private List<EventGift> eventGifts;
    private List<EventType> eventTypes;
    private Package rsvpService;
    private String companyName;
    private String address;

    public String getEmail() {
        return email;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return EventCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Event.class;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public User getUser1() {
        return user1;
    }

    public void setUser1(User user1) {
        this.user1 = user1;
    }

    public User getUser2() {
        return user2;
    }

    public void setUser2(User user2) {
        this.user2 = user2;
    }

    public Integer getEventType() {
        return eventType;
    }

    public void setEventType(Integer eventType) {
        this.eventType = eventType;
    }

    public int getGuestNumber() {
        return guestNumber;
    }

    public void setGuestNumber(int guestNumber) {
        this.guestNumber = guestNumber;
    }

    public String getKidName() {
        return kidName;
    }

    public void setKidName(String kidName) {
        this.kidName = kidName;
    }

    public String getCustomEventName() {
        return customEventName;
    }

    public void setCustomEventName(String customEventName) {
        this.customEventName = customEventName;
    }

    public List<GeneralServiceProvider> getGeneralServiceProviders() {
        return generalServiceProviders;
    }

    public void setGeneralServiceProviders(List<GeneralServiceProvider> generalServiceProviders) {
        this.generalServiceProviders = generalServiceProviders;
    }

    public List<EventGift> getEventGifts() {
        return eventGifts;
    }

    /**
     * Returns a fresh list of only the regular gifts, so changes to it leave eventGifts untouched;
     * a null eventGifts gives an empty list rather than null.
     */
    public List<EventGift> getRegularEventGifts() {
        if (eventGifts == null) return new ArrayList<>();
        ArrayList<EventGift> gifts = new ArrayList<>();
        for (EventGift eventGift : eventGifts) {
            if (eventGift.getSpecialGiftName() == null)
                gifts.add(eventGift);
        }
        return gifts;
    }

    public void setEventGifts(List<EventGift> eventGifts) {
        this.eventGifts = eventGifts;
    }

    /**
     * Counts guests: a regular gift adds its singles plus two per couple, a special gift adds its
     * own guest count. For example 3 singles and 2 couples give 3 + 4 = 7, and a special gift with
     * 5 guests brings the total to 12.
     */
    public int getGiftsPeopleSum() {
        if (eventGifts == null) return 0;
        int result = 0;
        for (EventGift eventGift : eventGifts) {
            if (eventGift.getSpecialGiftName() == null) {
                result += eventGift.getSingleCount();
                result += eventGift.getCoupleCount() * 2;
            } else {
                result += eventGift.getSpecialGiftGuestCount();
            }
        }
        return result;
    }

    /**
     * Regular gifts are priced through their GuestRelation as single price times singles plus
     * couple price times couples, so 3 singles at 200 and 2 couples at 350 give 600 + 700 = 1300;
     * a special gift adds its flat price whatever its guest count.
     */
    public int getGiftsMoneySum() {
        if (eventGifts == null) return 0;
        int result = 0;
        for (EventGift eventGift : eventGifts) {
            if (eventGift.getSpecialGiftName() == null) {
                result += eventGift.getGuestRelation().getSinglePrice() * eventGift.getSingleCount();
                result += eventGift.getGuestRelation().getCouplePrice() * eventGift.getCoupleCount();
            } else {
                result += eventGift.getSpecialGiftPrice();
            }
        }
        return result;
    }

    /**
     * Adds the price of every non-null provider with status NOT_CLOSED, whatever its place flag.
     */
    public int getNotClosedMoneySum() {
        if (generalServiceProviders == null) return 0;
        int result = 0;
        for (GeneralServiceProvider generalServiceProvider : generalServiceProviders) {
            if (generalServiceProvider != null && generalServiceProvider.getStatus() == GeneralServiceProvider.NOT_CLOSED)
                result += generalServiceProvider.getPrice();
        }
        return result;
    }

    /**
     * Returns the id of the first non-null provider whose category id equals spCategoryId, boxing
     * the argument for equals, or -999 when no provider matches.
     */
    public long getEventSpId(long spCategoryId) {
        for (GeneralServiceProvider generalServiceProvider : generalServiceProviders) {
            if (generalServiceProvider != null &&
                    generalServiceProvider.getServiceProviderCategory() != null &&
                    generalServiceProvider.getServiceProviderCategory().getId().equals(spCategoryId)) {

                return generalServiceProvider.getId();
            }
        }
        return -999;
    }

    /**
     * Keeps providers with status CLOSED in list order; a null or empty provider list yields a new
     * empty list.
     */
    public ArrayList<GeneralServiceProvider> getClosedCategories() {
        if (getGeneralServiceProviders() == null || getGeneralServiceProviders().isEmpty())
            return new ArrayList<>();
        ArrayList<GeneralServiceProvider> cats = new ArrayList<>();
        for (GeneralServiceProvider generalServiceProvider : getGeneralServiceProviders()) {
            if (generalServiceProvider.getStatus() == GeneralServiceProvider.CLOSED)
                cats.add(generalServiceProvider);
        }
        return cats;
    }

    /**
     * Same walk as getClosedCategories but for NOT_CLOSED; providers with WONT_BE_IN_EVENT land in
     * neither list.
     */
    public ArrayList<GeneralServiceProvider> getNotClosedCategories() {
        if (getGeneralServiceProviders() == null || getGeneralServiceProviders().isEmpty())
            return new ArrayList<>();
        ArrayList<GeneralServiceProvider> cats = new ArrayList<>();
        for (GeneralServiceProvider generalServiceProvider : getGeneralServiceProviders()) {
            if (generalServiceProvider.getStatus() == GeneralServiceProvider.NOT_CLOSED)
                cats.add(generalServiceProvider);
        }
        return cats;
    }

    /**
     * Sums prices of closed providers whose part-of-place flag is false in an int and widens it to
     * double on return; closed providers that are part of the place add nothing, unlike
     * getNotClosedMoneySum, which ignores the flag. A null or empty provider list gives 0.0.
     */
    public double getClosedMoneySum() {
        int result = 0;

        for (GeneralServiceProvider generalServiceProvider : getClosedCategories()) {
            if (generalServiceProvider != null && !generalServiceProvider.isPartOfPlace()) {
                result += generalServiceProvider.getPrice();
            }
        }

        return result;
    }

    /**
     * Linear search by id returning the first match, or null when no provider has that id.
     */
    public GeneralServiceProvider getGeneralServiceProvidersById(long id) {
        for (GeneralServiceProvider generalServiceProvider : getGeneralServiceProviders()) {
            if (generalServiceProvider.getId().equals(id)) {
                return generalServiceProvider;
            }
        }

        return null;
    }

    public List<EventType> getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(List<EventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    /**
     * With both users null the whole result is one resource string. Otherwise each side uses "name
     * surname" when its first name is non-empty and a resource string when not, and the two sides
     * are joined by the R.string.and resource.
     */
    public String getCoupleName() {
        if (user1 == null && user2 == null)
            return TalreRioApplication.context.getString(R.string.event_get_couple_name_couple);
        String user1Name;
        String user2Name;
        if (user1 != null && user1.getName() != null && !user1.getName().isEmpty()) {
            user1Name = user1.getName() + " " + user1.getSurnname();
        } else {
            user1Name = TalreRioApplication.context.getString(R.string.event_get_couple_name_i_am);
        }
        if (user2 != null && user2.getName() != null && !user2.getName().isEmpty()) {
            user2Name = user2.getName() + " " + user2.getSurnname();
        } else {
            user2Name = TalreRioApplication.context.getString(R.string.event_get_couple_name_other_half);
        }

        String user1DrawName;
        String user2DrawName;
        // Swaps the order only when both users exist, user1 is male and user2 is not, so user2's
        // name is drawn first; every other mix keeps user1 first.
        if (user2 != null && user1 != null && !user2.getIsMale() && user1.getIsMale()) {
            user1DrawName = user2Name;
            user2DrawName = user1Name;
        } else {
            user1DrawName = user1Name;
            user2DrawName = user2Name;
        }

        return user1DrawName + TalreRioApplication.context.getString(R.string.and) + user2DrawName;
    }

    /**
     * Bar and bat codes give a resource prefix, a space and kidName. Any other type builds the
     * same text as getParentsName: user1's name, then the and resource plus user2's name when
     * user2 has a non-empty name (or a space otherwise), then a space and user1's surname.
     */
    public String getNotWeddingOrHinaTitle() {
        if (eventType == EVENT_TYPE_BAR_MIZVA) {
            return TalreRioApplication.context.getString(R.string.barmitzvah_of) + " " + kidName;
        } else if (eventType == EVENT_TYPE_BAT_MIZVA) {
            return TalreRioApplication.context.getString(R.string.batmitzvah_of) + " " + kidName;
        } else {
            StringBuilder result = new StringBuilder();
            result.append(user1.getName());
            if (user2 != null && user2.getName() != null && !user2.getName().isEmpty()) {
                result.append(TalreRioApplication.context.getString(R.string.and)).append(user2.getName());
            } else {
                result.append(" ");
            }
            result.append(" ").append(user1.getSurnname());
            return result.toString();
        }
    }

    /**
     * With no usable second name the result has two spaces before the surname, since the else
     * branch and the final append each add one.
     */
    public String getParentsName() {
        StringBuilder result = new StringBuilder();

        result.append(user1.getName());
        if (user2 != null && user2.getName() != null && !user2.getName().isEmpty()) {
            result.append(TalreRioApplication.context.getString(R.string.and)).append(user2.getName());
        } else {
            result.append(" ");
        }
        result.append(" ").append(user1.getSurnname());

        return result.toString();
    }

    /**
     * Falls back to a fixed literal rather than a string resource, unlike getCoupleName.
     */
    public String getMyName() {
        if (user1 != null && user1.getName() != null && !user1.getName().isEmpty()) {
            return user1.getName();
        }
        return "אני";
    }

    /**
     * Same fallback pattern as getMyName, reading user2 and using its own fixed literal.
     */
    public String getOtherName() {
        if (user2 != null && user2.getName() != null && !user2.getName().isEmpty()) {
            return user2.getName();
        }
        return "החצי השני";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Joins the category names of providers flagged part of the place with ", " in list order, so
     * two such providers give "A, B"; none gives an empty string.
     */
    public String getIncludedString() {
        String result = "";
        for (GeneralServiceProvider in : getGeneralServiceProviders()) {
            if (in.isPartOfPlace())
                result = result + (result.isEmpty() ? "" : ", ") + in.getServiceProviderCategory().getName();
        }
        return result;
    }

    public Package getRsvpService() {
        return rsvpService;
    }

    public void setRsvpService(Package rsvpService) {
        this.rsvpService = rsvpService;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
