/*
 * Updates one existing guest by POSTing its editable fields to events/me/guests/ followed by the
 * guest id. It then parses the reply into a single Guest for onSuccess, or hands the server
 * message to onFail. Both callbacks are called without null checks.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.parsers.GuestParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiUpdateGuest extends AbstractServerApiConnector {

    private Context context;

    public ApiUpdateGuest(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final Guest guest, final TAction<Guest> onSuccess, final TAction<String> onFail) {


        execute(new Runnable() {
            @Override
            public void run() {

                ParamBuilder builder = new ParamBuilder();
                builder.addText("name", guest.getName());
                // The guest relation's id is sent under the gift_id key. getGuestRelation must not
                // return null, or building the parameters throws.
                builder.addLong("gift_id", guest.getGuestRelation().getId());
                builder.addInt("amount", guest.getInvitedCount());
                // The Guest.NO_NUMBER marker is sent as an empty string, so the server never
                // receives it as a phone. getPhone itself must return non-null.
                builder.addText("phone", guest.getPhone().equals(Guest.NO_NUMBER) ? "" : guest.getPhone());
                builder.addInt("rsvp_status", guest.getRsvpStatus());
                builder.addBoolean("is_smsable", guest.isSmsable());
                builder.addBoolean("is_callable", guest.isCallable());
                builder.addBoolean("is_with_approved", true);
                // Exactly one of side or free_side is sent: a predefined side is sent as its int,
                // while SIDE_CUSTOM sends the custom side note as text instead.
                if (guest.getSide() != Guest.SIDE_CUSTOM) {
                    builder.addInt("side", guest.getSide());
                } else {
                    builder.addText("free_side", guest.getCustomSideNote());
                }
                final RemoteResponseString remoteResponse = performHTTPPost("events/me/guests/" + guest.getId(), builder);
                if (remoteResponse.isSuccess()) {
                    GuestParser parser = new GuestParser();
                    // The reply is one guest object.
                    Guest parsedGuest = parser.parseToSingle(remoteResponse.getMessage());
                    onSuccess.execute(parsedGuest);
                } else {
                    onFail.execute(remoteResponse.getMessage());
                }

            }
        });

    }

}
