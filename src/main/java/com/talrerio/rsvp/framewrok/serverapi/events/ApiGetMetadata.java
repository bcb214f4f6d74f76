/*
 * Fetches event metadata with a GET to events/metadata and, when the reply succeeds, parses it on
 * a separate thread to store the place category id in UserManager. The request runs inside the
 * Runnable passed to the inherited execute method, and the caller learns the outcome only through
 * the optional onSuccess or onFail callbacks.
 */
package com.talrerio.rsvp.framewrok.serverapi.events;

import android.content.Context;

import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.parsers.GuestRelationParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetMetadata extends AbstractServerApiConnector {

    public ApiGetMetadata(Context context) {
        super(context);
    }

    public synchronized void request(final Action onSuccess, final TAction<String> onFail) {
        execute(() -> {
            final RemoteResponseString remoteResponse = performHTTPGet("events/metadata", new ParamBuilder());

            if (remoteResponse.isSuccess()) {

                // The parsing thread is started and never joined, so onSuccess below runs without
                // waiting for it. A JSONException inside it is only printed and does not reach
                // onFail.
                Thread thread = new Thread(() -> {
                    try {
                        JSONObject json = new JSONObject(remoteResponse.getMessage());

                        GuestRelationParser parser = new GuestRelationParser();
                        ArrayList<GuestRelation> parsedRelations = parser.parseToList(json.getJSONArray("guest_relations"));

                        UserManager.INSTANCE.setPlaceCategory(json.getLong("place_category_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                thread.start();


                if (onSuccess != null) {
                    onSuccess.execute();
                }


            } else {
                // Both callbacks may be null; with a null onFail the server message is simply
                // dropped.
                if (onFail != null) {

                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }

}
