/*
 * Fills a cached User from JSON with phone, name, surname, the is_male flag, and father and mother
 * names and surnames. It also reads an optional spouse event code and an optional nested event,
 * the event parsed by EventParser. NotificationParser uses this parser for a notification's
 * sender. The whole body sits in one try block, so a failure is logged and the model filled so
 * far, or null, is returned.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.Event;
import com.talrerio.rsvp.framewrok.models.User;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONObject;

public class UserParser extends GeneralParser<User> {
    /**
     * A null from the cache makes the first setter throw, and the method then returns null.
     */
    @Override
    public User parseToSingle(JSONObject jsonObject) throws IllegalAccessError {
       User user = null;
        try {
            user = getObjectFromCache(jsonObject);
            user.setPhone(safeParseString(jsonObject, "phone"));
            user.setName(safeParseString(jsonObject, "name"));
            user.setSurnname(safeParseString(jsonObject, "surname"));
            user.setIsMale(safeParseBoolean(jsonObject, "is_male"));
            user.setFatherName(safeParseString(jsonObject, "user_f_name"));
            user.setFatherSurname(safeParseString(jsonObject, "user_f_surname"));
            user.setMotherName(safeParseString(jsonObject, "user_m_name"));
            user.setMotherSurname(safeParseString(jsonObject, "user_m_surname"));
            // The spouse code is set only when present and non-null. Otherwise the user keeps
            // whatever value it already had.
            if(jsonObject.has("event_code_for_spouse") && !jsonObject.isNull("event_code_for_spouse")){
                user.setEventCodeForSpouse(safeParseString(jsonObject, "event_code_for_spouse"));
            }
            // Only has is checked here, so a present but JSON null "event" makes getJSONObject
            // throw. The catch logs it after every other field is already set.
            if(jsonObject.has("event")){
                Event event = new EventParser().parseToSingle(jsonObject.getJSONObject("event"));
                user.setEvent(event);
            }
        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
       return user;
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

    @Override
    protected Class getType() {
        return User.class;
    }
}
