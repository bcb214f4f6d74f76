/*
 * Fills a cached EventType with its name from JSON, logs any failure, and returns what it
 * obtained, which may be null.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.EventType;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTypeParser extends GeneralParser<EventType> {
    /**
     * Every exception is caught inside, so despite the declared throws clause, failures reach the
     * caller only as a null or unnamed result.
     */
    @Override
    public EventType parseToSingle(JSONObject jsonObject) throws JSONException, InstantiationException, IllegalAccessError {
        EventType eventType = null;
        try {
            // A null from the cache makes setName throw, and the catch then returns null.
            eventType = getObjectFromCache(jsonObject);
            eventType.setName(safeParseString(jsonObject, "name"));
        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return eventType;
    }

    /**
     * An absent key or a JSON null gives null, and a failing getString gives an empty string.
     */
    @Override
    public String safeParseString(JSONObject jo, String name) throws JSONException {
        if (jo.isNull(name)) {
            return null;
        }
        try {
            return jo.getString(name);
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected Class getType() {
        return EventType.class;
    }

}
