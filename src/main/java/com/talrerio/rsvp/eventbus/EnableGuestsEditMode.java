/*
 * Event carrying one edit-mode flag, given to the constructor and read back through isEditMode.
 */
package com.talrerio.rsvp.eventbus;

public class EnableGuestsEditMode {
    boolean editMode;

    public EnableGuestsEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }
}
