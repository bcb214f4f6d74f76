/*
 * Event carrying one show flag, set by the constructor and read through isShow.
 */
package com.talrerio.rsvp.eventbus;

public class ShowProgressEvent {
    boolean isShow;

    public ShowProgressEvent(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow(){
        return isShow;
    }
}
