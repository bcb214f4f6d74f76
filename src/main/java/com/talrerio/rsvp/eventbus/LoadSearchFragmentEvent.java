/*
 * Marker event with no fields or methods, so only its type carries meaning.
 */
package com.talrerio.rsvp.eventbus;

public class LoadSearchFragmentEvent {
}
