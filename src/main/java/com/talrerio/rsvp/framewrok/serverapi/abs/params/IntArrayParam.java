/*
 * Holds a list of integers that a POST sends as repeated fields, each value wrapped in brackets.
 */
package com.talrerio.rsvp.framewrok.serverapi.abs.params;

import java.util.List;

public class IntArrayParam implements BaseParam<List<Integer>> {

    private List<Integer> value;

    public IntArrayParam(List<Integer> value) {
        this.value = value;
    }

    @Override
    public List<Integer> getValue() {
        return value;
    }
}
