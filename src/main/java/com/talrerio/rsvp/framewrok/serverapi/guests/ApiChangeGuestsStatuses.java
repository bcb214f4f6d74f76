/*
 * Sets one RSVP status on a batch of guests. It sends the new status and the guests' ids in a POST
 * to events/me/guests/rsvp_status, then parses the reply into Guest objects for onSuccess, or
 * passes the server message to onFail.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.parsers.GuestParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiChangeGuestsStatuses extends AbstractServerApiConnector {

    public ApiChangeGuestsStatuses(Context context) {
        super(context);
    }

    public synchronized void request(final int newRsvpStatus, final List<Guest> paramGuestsList, final TAction<List<Guest>> onSuccess, final TAction<String> onFail) {


        execute(new Runnable() {
            @Override
            public void run() {

                ParamBuilder builder = new ParamBuilder();
                builder.addInt("rsvp_status", newRsvpStatus);

                // Ids are sent as strings, one per guest in list order. An empty list gives an
                // empty guestIds list, and a null list throws when iterated.
                ArrayList<String> guestIds = new ArrayList<>();

                for(Guest guest : paramGuestsList){
                    guestIds.add(String.valueOf(guest.getId()));
                }

                builder.addArray("guest_ids", guestIds);

                final RemoteResponseString remoteResponse = performHTTPPost("events/me/guests/rsvp_status", builder);

                // Neither callback is null-checked here, so the caller must supply both.
                if (remoteResponse.isSuccess()) {

                    GuestParser parser = new GuestParser();
                    List<Guest> parsedGuests = parser.parseToList(remoteResponse.getMessage());

                    onSuccess.execute(parsedGuests);


                } else {

                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }
}
