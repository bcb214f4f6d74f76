package com.talrerio.rsvp.framewrok.serverapi.abs.params;

/**
 * Single text value. A null value is left out of a POST form.
 */
public class TextParam implements BaseParam<String> {

    private String value;

    public TextParam(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
