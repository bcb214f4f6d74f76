/*
 * Typed request parameter whose value the connector turns into fields.
 */
package com.talrerio.rsvp.framewrok.serverapi.abs.params;

public interface BaseParam<T> {

    T getValue();

}
