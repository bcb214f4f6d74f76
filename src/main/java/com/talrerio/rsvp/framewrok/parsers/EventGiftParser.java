/*
 * Builds an EventGift from JSON: single and couple counts, special-gift name, price and guest
 * count, and a nested guest relation parsed by GuestRelationParser. Every step runs inside one try
 * block, so an exception is only logged. The caller then gets the model as far as it was filled,
 * or null.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.EventGift;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONObject;

public class EventGiftParser extends GeneralParser<EventGift> {
    @Override
    public EventGift parseToSingle(JSONObject jsonObject) throws IllegalAccessError {
        EventGift model = null;
        try {
            // If getObjectFromCache yields null, the first setter throws and the method returns
            // null.
            model = getObjectFromCache(jsonObject);
            model.setSingleCount(safeParseInt(jsonObject, "single_count"));
            model.setCoupleCount(safeParseInt(jsonObject, "couple_count"));
            model.setSpecialGiftName(safeParseString(jsonObject, "special_gift_name"));
            model.setSpecialGiftPrice(safeParseInt(jsonObject, "special_gift_price"));
            model.setSpecialGiftGuestCount(safeParseInt(jsonObject, "special_gift_guest_count"));

            // getJSONObject throws when "guest_relation" is absent or null. The catch then keeps
            // the fields set above and skips only the relation.
            JSONObject guestRelationJson = jsonObject.getJSONObject("guest_relation");
            GuestRelation guestRelation = new GuestRelationParser().parseToSingle(guestRelationJson);

            model.setGuestRelation(guestRelation);
        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return model;
    }

    @Override
    protected Class getType() {
        return EventGift.class;
    }

    /**
     * An absent key or a JSON null gives null, while any exception from getString gives an empty
     * string, so callers can tell the two apart.
     */
    @Override
    public String safeParseString(JSONObject jo, String name) {
        if (jo.isNull(name)) {
            return null;
        }
        try {
            return jo.getString(name);
        } catch (Exception ex) {
            return "";
        }
    }
}
