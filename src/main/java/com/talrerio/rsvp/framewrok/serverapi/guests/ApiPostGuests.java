/*
 * Sends guest data to the server through four independent requests, each run inside the inherited
 * execute method: posting guests to the ids endpoint, creating one guest, creating guests from
 * contacts, and a GET to guest_xls with an email. The three guest-posting requests share one
 * pattern. Parameters are built with ParamBuilder, a successful reply is parsed by GuestParser
 * into a list, and a failed reply is first read as an Error JSON body so that onFail gets its
 * error text, falling back to the raw message. No callback is null-checked, so callers must pass
 * all of them.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.framewrok.parsers.GuestParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ApiPostGuests extends AbstractServerApiConnector {

    public ApiPostGuests(Context context) {
        super(context);
    }

    public synchronized void request(final List<Guest> list, final TAction<List<Guest>> onSuccess, final TAction<String> onFail) {
        execute(() -> {

            ParamBuilder builder = new ParamBuilder();
            for (Guest g : list) {
                // Each guest adds one entry under the same guests_json key, built with
                // getParamsHashMapWithId, whereas createGuest uses getParamsHashMap and posts to
                // the base guests endpoint.
                builder.add2DArray("guests_json", g.getParamsHashMapWithId());
            }
            builder.addBoolean("is_with_approved", true);

            final RemoteResponseString remoteResponse = performHTTPPost("events/me/guests/ids", builder);

            if (remoteResponse.isSuccess()) {

                GuestParser parser = new GuestParser();
                List<Guest> parsedGuests = parser.parseToList(remoteResponse.getMessage());

                onSuccess.execute(parsedGuests);
            } else {
                try {
                    // Gson returns null for an empty body, so both the null check and the
                    // JsonSyntaxException catch fall back to the raw server message. Only an Error
                    // object that parses yields its getError text.
                    com.talrerio.rsvp.framewrok.models.Error error = new Gson().fromJson(remoteResponse.getMessage(), com.talrerio.rsvp.framewrok.models.Error.class);
                    if (error != null)
                        onFail.execute(error.getError());
                    else
                        onFail.execute(remoteResponse.getMessage());
                } catch (JsonSyntaxException e) {
                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }

    public synchronized void createGuest(Guest guestToAdd, final TAction<List<Guest>> onSuccess, final TAction<String> onFail) {
        execute(() -> {

            ParamBuilder builder = new ParamBuilder();
            builder.add2DArray("guests_json", guestToAdd.getParamsHashMap());
            builder.addBoolean("is_with_approved", true);

            final RemoteResponseString remoteResponse = performHTTPPost("events/me/guests", builder);

            if (remoteResponse.isSuccess()) {

                GuestParser parser = new GuestParser();
                List<Guest> parsedGuests = parser.parseToList(remoteResponse.getMessage());

                onSuccess.execute(parsedGuests);
            } else {
                try {
                    com.talrerio.rsvp.framewrok.models.Error error = new Gson().fromJson(remoteResponse.getMessage(), com.talrerio.rsvp.framewrok.models.Error.class);
                    if (error != null)
                        onFail.execute(error.getError());
                    else
                        onFail.execute(remoteResponse.getMessage());
                } catch (JsonSyntaxException e) {
                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }

    public synchronized void requestByContacts(final List<Contact> contacts, final TAction<List<Guest>> onSuccess, final TAction<String> onFail) {

        execute(new Runnable() {

            // Holds the full parsed reply; only the part that matches the sent contacts' phones is
            // passed on.
            private List<Guest> guests;

            @Override
            public void run() {

                ParamBuilder builder = new ParamBuilder();
                for (Contact c : contacts) {
                    builder.add2DArray("guests_json", c.getParamsHashMap());
                }

                // Unlike request and createGuest, this call sends no is_with_approved flag.
                final RemoteResponseString remoteResponse = performHTTPPost("events/me/guests", builder);

                if (remoteResponse.isSuccess()) {
                    GuestParser parser = new GuestParser();
                    guests = parser.parseToList(remoteResponse.getMessage());

                    ArrayList<Guest> results = new ArrayList<>();

                    // Contact phones are normalized before matching: "+972" becomes "0", then any
                    // remaining "+" becomes "0". So "+972501234567" turns into "0501234567", and
                    // "+15551234" into "015551234". Null or empty numbers and the Guest.NO_NUMBER
                    // marker are skipped.
                    HashSet<String> phones = new HashSet<>();
                    for (Contact c : contacts) {
                        if (c.getPhone() != null && !c.getPhone().isEmpty() && !c.getPhone().equals(Guest.NO_NUMBER)) {
                            phones.add(c.getPhone().replace("+972", "0").replace("+", "0"));
                        }
                    }

                    // A returned guest is kept only if its phone string exactly equals one of the
                    // normalized contact phones. Guests with no phone, or with a phone in another
                    // format, are dropped, so the results can be shorter than the reply.
                    for (Guest guest : guests) {
                        if (guest.getPhone() != null && !guest.getPhone().isEmpty() && phones.contains(guest.getPhone())) {
                            results.add(guest);
                        }
                    }

                    onSuccess.execute(results);


                } else {

                    try {
                        com.talrerio.rsvp.framewrok.models.Error error = new Gson().fromJson(remoteResponse.getMessage(), com.talrerio.rsvp.framewrok.models.Error.class);
                        if (error != null)
                            onFail.execute(error.getError());
                        else
                            onFail.execute(remoteResponse.getMessage());
                    } catch (JsonSyntaxException e) {
                        onFail.execute(remoteResponse.getMessage());
                    }
                }
            }
        });
    }

    public synchronized void postSendGuestList(String email, final Action onSuccess, final TAction<String> onError) {
        execute(() -> {
            ParamBuilder builder = new ParamBuilder();
            builder.addText("email", email);

            // The email goes as a GET parameter. On success there is no body to parse, and only
            // the outcome is reported.
            final RemoteResponseString remoteResponse = performHTTPGet("events/me/guest_xls", builder);
            if (remoteResponse.isSuccess()) {
                onSuccess.execute();
            } else {
                onError.execute(remoteResponse.getMessage());
            }
        });
    }
}
