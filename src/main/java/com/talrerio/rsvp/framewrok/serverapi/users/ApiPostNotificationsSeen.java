/*
 * Posts an empty parameter set to the event's notifications collection and reports the result
 * through optional callbacks, each skipped when null.
 */
package com.talrerio.rsvp.framewrok.serverapi.users;

import android.content.Context;

import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiPostNotificationsSeen extends AbstractServerApiConnector {

    public ApiPostNotificationsSeen(Context context) {
        // Unlike the other connectors here, this one passes its own base address string to the
        // two-argument superclass constructor.
        super(context, "https://api.backend.example/api/v1/");
    }

    public synchronized void request(Action actionOnSuccess, TAction<String> actionOnFail){

        execute(() -> {
            ParamBuilder paramBuilder = new ParamBuilder();
            // Same path as the single-notification read call, but without a trailing id.
            RemoteResponseString remoteResponseString = performHTTPPost("events/me/notifications", paramBuilder);

            if (remoteResponseString.isSuccess()){
                if (actionOnSuccess != null) actionOnSuccess.execute();
            } else {
                if (actionOnFail != null) actionOnFail.execute(remoteResponseString.getMessage());
            }
        });
    }
}
