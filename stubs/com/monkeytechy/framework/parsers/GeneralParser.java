// Stand-in for the maker's framework library: GeneralParser, JSON to cached model objects.
package com.monkeytechy.framework.parsers;

import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public abstract class GeneralParser<T extends BaseModel> {

    /** The model class this parser makes. */
    protected abstract Class getType();

    public abstract T parseToSingle(JSONObject jo) throws JSONException, InstantiationException;

    /** Parses a response body holding one JSON object; a body that is not one throws. */
    public T parseToSingle(String response) {
        try {
            return parseToSingle(new JSONObject(response));
        } catch (JSONException | InstantiationException e) {
            throw new IllegalArgumentException("Cannot parse " + getType().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** Parses a response body holding a JSON array of objects; a body that is not one throws. */
    public ArrayList<T> parseToList(String response) {
        try {
            return parseToList(new JSONArray(response));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot parse " + getType().getSimpleName() + " list: " + e.getMessage(), e);
        }
    }

    /** Parses every object of the array, leaving out the ones that parse to null. */
    public ArrayList<T> parseToList(JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                T item = parseToSingle(array.getJSONObject(i));
                if (item != null)
                    list.add(item);
            }
        } catch (JSONException | InstantiationException e) {
            throw new IllegalArgumentException("Cannot parse " + getType().getSimpleName() + " list: " + e.getMessage(), e);
        }
        return list;
    }

    /**
     * The cached object with jo's "id", or a new object of getType() with that id, put in the
     * model's cache. A missing or non-numeric "id" throws.
     */
    @SuppressWarnings("unchecked")
    protected T getObjectFromCache(JSONObject jo) throws JSONException {
        Long id = jo.getLong("id");
        T fresh;
        try {
            fresh = (T) getType().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + getType().getName(), e);
        }
        BaseCache cache = fresh.getInstanceOfCache();
        if (cache == null) {
            fresh.setId(id);
            return fresh;
        }
        synchronized (cache) {
            // A cache may hold more than one model class, so only an object of this type counts.
            Object cached = cache.getObjectById(id);
            if (getType().isInstance(cached))
                return (T) cached;
            fresh.setId(id);
            cache.addObject(fresh);
            return fresh;
        }
    }

    /** Missing key or JSON null gives null. */
    public String safeParseString(JSONObject jo, String name) throws JSONException {
        return jo.isNull(name) ? null : jo.getString(name);
    }

    /** Missing key, JSON null or a value that is not a number gives null. */
    public Integer safeParseInt(JSONObject jo, String name) {
        if (jo.isNull(name))
            return null;
        try {
            return jo.getInt(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Missing key, JSON null or a value that is not a number gives null. */
    public Long safeParseLong(JSONObject jo, String name) {
        if (jo.isNull(name))
            return null;
        try {
            return jo.getLong(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Missing key, JSON null or a value that is not a boolean gives null. */
    public Boolean safeParseBoolean(JSONObject jo, String name) {
        if (jo.isNull(name))
            return null;
        try {
            return jo.getBoolean(name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd" (exactly 10 characters) or "yyyy-MM-dd'T'HH:mm:ss.SSS+HH:MM" (the last ':' is
     * dropped so the offset reads as +HHMM), both in GMT. Missing key, JSON null or another form
     * gives null.
     */
    public Date safeParseDate(JSONObject jo, String name) throws JSONException {
        if (jo.isNull(name))
            return null;
        String text = jo.getString(name);
        int colon = text.lastIndexOf(':');
        if (colon != -1)
            text = text.substring(0, colon) + text.substring(colon + 1);
        SimpleDateFormat format = new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
