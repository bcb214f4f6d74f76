/*
 * Callback with two actions, revert and done, ending a phone selection.
 */
package com.talrerio.rsvp.ui.adapters.listeners;

public interface OnCompleteChoosePhones {
    public void revert();

    public void done();

}
