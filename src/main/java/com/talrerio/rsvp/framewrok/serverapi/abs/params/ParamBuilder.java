package com.talrerio.rsvp.framewrok.serverapi.abs.params;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects request parameters by key. Single values are stored as text: booleans as "true" or
 * "false", numbers in decimal, dates in DATE_FORMAT (e.g. "2024-05-01T19:30:00.000+0300"). A null
 * value is kept as a TextParam holding null, which a POST leaves out. Adding a key again replaces
 * it, except for add2DArray, whose entries all stay. Parameters are sent in the order added.
 */
public class ParamBuilder {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private HashMap<String, BaseParam> params = new LinkedHashMap<>();

    private int twoDArrayCount = 0;

    public ParamBuilder addText(String key, String value) {
        params.put(key, new TextParam(value));
        return this;
    }

    /**
     * The value goes in as given; the form body does the URL encoding when it is sent.
     */
    public ParamBuilder addURLEncodedText(String key, String value) {
        params.put(key, new TextParam(value));
        return this;
    }

    public ParamBuilder addBoolean(String key, Boolean value) {
        return addText(key, value == null ? null : String.valueOf(value));
    }

    public ParamBuilder addInt(String key, Integer value) {
        return addText(key, value == null ? null : String.valueOf(value));
    }

    public ParamBuilder addLong(String key, Long value) {
        return addText(key, value == null ? null : String.valueOf(value));
    }

    public ParamBuilder addDate(String key, Date value) {
        return addText(key, value == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(value));
    }

    public ParamBuilder addArray(String key, List<String> value) {
        params.put(key, new ArrayParam(value));
        return this;
    }

    /**
     * Adds one more map to the array under key. The stored key carries a numbered suffix, e.g.
     * "guests_json#2d#0", "guests_json#2d#1", which TwoDArrayParam.getAddition() strips.
     */
    public ParamBuilder add2DArray(String key, Map<String, String> value) {
        params.put(key + TwoDArrayParam.SUFFIX_SEPARATOR + twoDArrayCount++, new TwoDArrayParam(value));
        return this;
    }

    public HashMap<String, BaseParam> build() {
        return params;
    }
}
