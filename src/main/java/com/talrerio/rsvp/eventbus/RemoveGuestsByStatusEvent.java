/*
 * Event holding a single edit-mode flag, set once by the constructor and exposed through
 * isEditMode.
 */
package com.talrerio.rsvp.eventbus;

public class RemoveGuestsByStatusEvent {
    boolean editMode;

    public RemoveGuestsByStatusEvent(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }
}
