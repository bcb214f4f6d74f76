package com.talrerio.rsvp.framewrok.serverapi.abs.params;

import java.util.List;

/**
 * String list. Each element is sent as its own "key[]" field.
 */
public class ArrayParam implements BaseParam<List<String>> {

    private List<String> value;

    public ArrayParam(List<String> value) {
        this.value = value;
    }

    @Override
    public List<String> getValue() {
        return value;
    }
}
