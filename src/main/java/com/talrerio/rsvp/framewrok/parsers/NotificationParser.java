/*
 * Maps a notification JSON object onto a Notification, reusing a cached instance when one exists
 * and creating a new one otherwise. Sender parsing goes to UserParser. The nested
 * "notification_type" object supplies the type name, id, icon url and client action name. JSON
 * errors are not caught here: a missing "notification_type" makes getJSONObject throw
 * JSONException to the caller. Dates pass through an overridden safeParseDate that strips the last
 * colon before parsing.
 */
package com.talrerio.rsvp.framewrok.parsers;

import com.talrerio.rsvp.framewrok.models.Notification;
import com.monkeytechy.framework.parsers.GeneralParser;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser extends GeneralParser<Notification> {
    @Override
    public Notification parseToSingle(JSONObject jsonObject) throws JSONException {
        Notification notificationModel = getObjectFromCache(jsonObject);

        // The fallback to a fresh Notification means the setters below never run on null.
        if (notificationModel == null) {
            notificationModel = new Notification();
        }

        if (!jsonObject.isNull("sender")) {
            JSONObject senderObject = jsonObject.getJSONObject("sender");
            notificationModel.setSender(new UserParser().parseToSingle(senderObject));
        }
        notificationModel.setBody(safeParseString(jsonObject, "body"));
        notificationModel.setLinkableId(safeParseInt(jsonObject, "linkable_id"));
        notificationModel.setLinkableType(safeParseString(jsonObject, "linkable_type"));


        JSONObject notificationTypeObj = jsonObject.getJSONObject("notification_type");
        notificationModel.setNotificationType(safeParseString(notificationTypeObj, "name"));
        // An absent or null id maps to 0 instead of letting getInt throw.
        if (notificationTypeObj.has("id") && !notificationTypeObj.isNull("id")) {
            notificationModel.setNotificationTypeId(notificationTypeObj.getInt("id"));
        } else {
            notificationModel.setNotificationTypeId(0);
        }
        // The icon is set only when both the thumbnail and its url are present. Otherwise setIcon
        // is not called, so the model keeps any icon it already had.
        if (notificationTypeObj.has("thumbnail") && !notificationTypeObj.isNull("thumbnail")) {
            JSONObject imageObject = notificationTypeObj.getJSONObject("thumbnail");
            if (imageObject.has("url") && !imageObject.isNull("url")) {
                notificationModel.setIcon(safeParseString(imageObject, "url"));
            }
        }
        if(notificationTypeObj.has("client_action") && !notificationTypeObj.isNull("client_action")){
            JSONObject clientActionObj = notificationTypeObj.getJSONObject("client_action");
            notificationModel.setNotificationActionType(safeParseString(clientActionObj,"name"));
        }


        notificationModel.setCreatedAt(safeParseDate(jsonObject, "created_at"));
        notificationModel.setRead(safeParseBoolean(jsonObject, "is_read"));
        notificationModel.setSeen(safeParseBoolean(jsonObject, "is_seen"));
        return notificationModel;
    }

    @Override
    protected Class getType() {
        return Notification.class;
    }

    /**
     * A present key is parsed after its last colon is removed, and an absent key gives the epoch,
     * new Date(0). A ParseException is printed and leaves the result null.
     */
    @Override
    public Date safeParseDate(JSONObject o, String name) throws JSONException {
        Date d = null;
        if (o.has(name)) {
            String date = replaceLast(o.getString(name), ":", "");
            try {
                d = safeParseAnyTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            d = new Date(0);
        }
        return d;
    }

    /**
     * Finds the last literal occurrence with lastIndexOf and splices in the replacement, returning
     * the text unchanged when there is none. A value ending in +03:00 becomes +0300 while the
     * earlier time colons stay.
     */
    private String replaceLast(String text, String regex, String replacement) {
        int index = text.lastIndexOf(regex);
        if (index == -1) {
            return text;
        } else {
            return text.substring(0, index) + replacement + text.substring(index + regex.length());
        }
    }

    /**
     * Chooses the pattern by length: exactly ten characters is read as a bare yyyy-MM-dd date.
     * Anything else must match the full timestamp with milliseconds and a numeric zone such as
     * +0300, or ParseException is thrown.
     */
    private static Date safeParseAnyTime(String dateStr) throws ParseException {
        java.text.SimpleDateFormat format;
        if (dateStr.length() == 10) {
            format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        } else
            format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        // GMT fixes the time for the date-only form. In the full form, the parsed zone offset
        // decides the instant.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(dateStr);
    }
}
