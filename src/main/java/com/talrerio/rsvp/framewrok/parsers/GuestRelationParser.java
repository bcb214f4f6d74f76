/*
 * Fills a cached GuestRelation with name, color, single price and couple price from JSON.
 * EventGiftParser calls it for the nested "guest_relation" object. Failures are logged, and the
 * partly filled model or null is returned.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONObject;

public class GuestRelationParser extends GeneralParser<GuestRelation> {
    @Override
    public GuestRelation parseToSingle(JSONObject jsonObject) throws IllegalAccessError {
        GuestRelation guestRelation = null;
        try {
            // Fields are set in order, so an exception on one keeps the earlier fields set and
            // leaves the later ones untouched. A null from the cache makes the first setter throw
            // and returns null.
            guestRelation = getObjectFromCache(jsonObject);
            guestRelation.setName(safeParseString(jsonObject, "name"));
            guestRelation.setColor(safeParseString(jsonObject, "color"));
            guestRelation.setSinglePrice(safeParseInt(jsonObject, "single_price"));
            guestRelation.setCouplePrice(safeParseInt(jsonObject, "couple_price"));
        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return guestRelation;
    }

    @Override
    protected Class getType() {
        return GuestRelation.class;
    }

    /**
     * An absent key or a JSON null gives null, and an unreadable value gives an empty string.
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
