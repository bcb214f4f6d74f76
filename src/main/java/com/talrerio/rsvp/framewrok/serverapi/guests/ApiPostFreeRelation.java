/*
 * Creates a guest relation from free text by POSTing it to events/me/guests/free_relation. The
 * reply holds the whole guest_relations array, which is parsed and sorted with
 * GuestRelationComparator; the entry that sorts last goes to onSuccess. A reply that is not valid
 * JSON is reported to onFail as "Bad server response", and a failed request is reported with the
 * server's own message.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.parsers.GuestRelationParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPostFreeRelation extends AbstractServerApiConnector {

    public ApiPostFreeRelation(Context context) {
        super(context);
    }

    public synchronized void request(final String freeCategory, final TAction<GuestRelation> onSuccess, final TAction<String> onFail) {

        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder builder = new ParamBuilder();
                builder.addText("guest_relation_free_text", freeCategory);

                RemoteResponseString remoteResponse = performHTTPPost("events/me/guests/free_relation", builder);
                if (remoteResponse.isSuccess()) {

                    try {
                        JSONObject json = new JSONObject(remoteResponse.getMessage());

                        GuestRelationParser parser = new GuestRelationParser();
                        ArrayList<GuestRelation> list = parser.parseToList(json.getJSONArray("guest_relations"));

                        // Sorting makes the choice below independent of the order in which the
                        // server lists relations. Only the element that sorts last is returned,
                        // and the rest are discarded.
                        Collections.sort(list, new GuestRelation.GuestRelationComparator());

                        if (onSuccess != null)
                            onSuccess.execute(list.get(list.size()-1));

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Callbacks are optional here; with a null onFail the error is only
                        // printed.
                        if (onFail != null)
                            onFail.execute("Bad server response");
                    }
                } else {
                    if (onFail != null)
                        onFail.execute(remoteResponse.getMessage());
                }
            }
        });

    }

}
