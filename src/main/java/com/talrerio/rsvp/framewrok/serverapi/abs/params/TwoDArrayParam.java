package com.talrerio.rsvp.framewrok.serverapi.abs.params;

import java.util.Map;

/**
 * One entry of an array of maps, sent as "key[][mapKey]=value". Several entries share one key, so
 * ParamBuilder stores each under the key plus a numbered suffix; getAddition() is the regular
 * expression that strips that suffix again.
 */
public class TwoDArrayParam implements BaseParam<Map<String, String>> {

    /**
     * Separates the key from the entry number, e.g. "guests_json#2d#3".
     */
    static final String SUFFIX_SEPARATOR = "#2d#";

    private Map<String, String> value;

    public TwoDArrayParam(Map<String, String> value) {
        this.value = value;
    }

    @Override
    public Map<String, String> getValue() {
        return value;
    }

    public String getAddition() {
        return SUFFIX_SEPARATOR + "\\d+$";
    }
}
