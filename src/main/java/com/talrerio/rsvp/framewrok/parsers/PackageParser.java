/*
 * Fills a cached Package from JSON with SMS wave bodies, wave dates, per-wave queued and stopped
 * flags, wave 4 and wave 5 type id lists decoded with Gson, purchased call and SMS counts, and a
 * block flag. Fields are set in source order inside one try block, so the first exception stops
 * the rest and is only logged. The caller gets the partly filled model, or null when the cache
 * returned none. The date helpers match NotificationParser's, except that an absent or null date
 * key gives null here instead of the epoch.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.Package;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.monkeytechy.framework.parsers.GeneralParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageParser extends GeneralParser<Package> {
    /**
     * Every exception is caught inside, so the declared IllegalAccessError never reaches the
     * caller from this body.
     */
    @Override
    public Package parseToSingle(JSONObject jsonObject) throws IllegalAccessError {
        Package p = null;
        try {
            // A null from the cache makes the first setter throw, so the method returns null.
            p = (Package) getObjectFromCache(jsonObject);
            p.setSmsWave1Body(safeParseString(jsonObject, "sms_wave_1_body"));
            p.setSmsWave2Body(safeParseString(jsonObject, "sms_wave_2_body"));
            p.setSmsWave3Body(safeParseString(jsonObject, "sms_wave_6_body"));
            p.setSmsWave4Body(safeParseString(jsonObject, "sms_wave_4_body"));
            p.setSmsWave5Body(safeParseString(jsonObject, "sms_wave_5_body"));
            p.setSmsWave7Body(safeParseString(jsonObject, "sms_wave_4_1_body"));

            // Each date goes through the overridden safeParseDate below, which yields null for an
            // absent, null or unparseable value. A present value ending in a zone such as +05:00
            // is first turned into +0500.
            p.setFirstSmsDate(safeParseDate(jsonObject, "first_sms_date"));
            p.setSecondSmsDate(safeParseDate(jsonObject, "second_sms_date"));
            p.setThirdWaveDate(safeParseDate(jsonObject, "sixth_sms_date"));
            p.setFourthSmsDate(safeParseDate(jsonObject, "fourth_sms_date"));
            p.setFifthSmsDate(safeParseDate(jsonObject, "fifth_sms_date"));
            p.setCallDate(safeParseDate(jsonObject, "call_date"));
            p.setSeventhWaveDate(safeParseDate(jsonObject, "fourth_one_sms_date"));

            p.setSmsWave1Quesued(safeParseBoolean(jsonObject, "is_sms_wave_1_queued"));
            p.setSmsWave2Quesued(safeParseBoolean(jsonObject, "is_sms_wave_2_queued"));
            p.setSmsWave3Quesued(safeParseBoolean(jsonObject, "is_sms_wave_3_queued"));
            p.setSmsWave4Quesued(safeParseBoolean(jsonObject, "is_sms_wave_4_queued"));
            p.setSmsWave5Quesued(safeParseBoolean(jsonObject, "is_sms_wave_5_queued"));
            p.setSmsWave6Quesued(safeParseBoolean(jsonObject, "is_sms_wave_6_queued"));
            p.setSmsWave7Quesued(safeParseBoolean(jsonObject, "is_sms_wave_4_1_queued"));

            p.setWave1Stoped(safeParseBoolean(jsonObject, "wave1_stopped"));
            p.setWave2Stoped(safeParseBoolean(jsonObject, "wave2_stopped"));
            p.setWave3Stoped(safeParseBoolean(jsonObject, "wave3_stopped"));
            p.setWave4Stoped(safeParseBoolean(jsonObject, "wave4_stopped"));
            p.setWave5Stoped(safeParseBoolean(jsonObject, "wave5_stopped"));
            p.setWave6Stoped(safeParseBoolean(jsonObject, "wave6_stopped"));


            // Both keys are read with getString, and each must hold a JSON array of integers such
            // as [1,3] for Gson to decode. An absent key throws here, which ends parsing and skips
            // the counts and block flag below.
            Gson gson = new Gson();
            p.setChoosedTypesFromWave4((ArrayList<Integer>) gson.fromJson(jsonObject.getString("four_wave_types"), new TypeToken<ArrayList<Integer>>() {
            }.getType()));
            p.setChoosedTypesFromWave5((ArrayList<Integer>) gson.fromJson(jsonObject.getString("fifth_wave_types"), new TypeToken<ArrayList<Integer>>() {
            }.getType()));
            // The counts and the block flag below are set only when their keys are present and
            // non-null. An absent key leaves whatever value the model already holds.
            if (jsonObject.has("purchased_calls_count") && !jsonObject.isNull("purchased_calls_count")) {
                p.setCallsCount(safeParseInt(jsonObject, "purchased_calls_count"));
            }
            if (jsonObject.has("purchased_sms_count") && !jsonObject.isNull("purchased_sms_count")) {
                p.setSmsCount(safeParseInt(jsonObject, "purchased_sms_count"));
            }


            if (jsonObject.has("should_block_guests") && !jsonObject.isNull("should_block_guests")) {
                p.setShouldBlockQuests(safeParseBoolean(jsonObject, "should_block_guests"));
            }


        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return p;
    }

    /**
     * An absent key or a JSON null gives null, and an unreadable value gives an empty string.
     */
    @Override
    public String safeParseString(JSONObject Object, String name) {
        if (Object.isNull(name)) {
            return null;
        }
        try {
            return Object.getString(name);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Requires the key to be present and non-null before calling getString, so neither case
     * throws; both return null, as does a printed ParseException.
     */
    @Override
    public Date safeParseDate(JSONObject o, String name) throws JSONException {
        Date d = null;
        if (o.has(name) && !o.isNull(name)) {
            String date = replaceLast(o.getString(name), ":", "");
            try {
                d = safeParseAnyTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    @Override
    protected Class getType() {
        return Package.class;
    }

    /**
     * Replaces only the final occurrence, found by lastIndexOf. A timestamp ending in +02:00
     * therefore becomes +0200 and matches the Z pattern, while the colons in the time part stay.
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
     * Ten characters means a bare date. Anything else must match the full timestamp with
     * milliseconds and a numeric zone, or ParseException goes back to safeParseDate.
     */
    private static Date safeParseAnyTime(String dateStr) throws ParseException {
        java.text.SimpleDateFormat format;
        if (dateStr.length() == 10) {
            format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        } else
            format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        // GMT sets the time of a date-only value; a full timestamp carries its own zone offset,
        // which takes precedence when parsed.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(dateStr);
    }
}
