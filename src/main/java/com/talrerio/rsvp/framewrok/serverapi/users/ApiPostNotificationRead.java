/*
 * Marks one notification as read by posting an empty parameter set to a path ending in that
 * notification's id. The request runs inside the inherited execute. Either callback may be null,
 * in which case that outcome is dropped without notice.
 */
package com.talrerio.rsvp.framewrok.serverapi.users;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.Notification;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiPostNotificationRead extends AbstractServerApiConnector {

    public ApiPostNotificationRead(Context context) {
        super(context);
    }

    public synchronized void request(Notification notification, Action actionOnSuccess, TAction<String> actionOnFail){

        execute(() -> {
            ParamBuilder paramBuilder = new ParamBuilder();
            // When getId() returns 42, the path is "events/me/notifications/42". A null
            // notification throws NullPointerException inside the Runnable, and then neither
            // callback runs.
            RemoteResponseString remoteResponseString = performHTTPPost("events/me/notifications/" + notification.getId(), paramBuilder);

            if (remoteResponseString.isSuccess()){
                if (actionOnSuccess != null) actionOnSuccess.execute();
            } else {
                if (actionOnFail != null) actionOnFail.execute(remoteResponseString.getMessage());
            }
        });
    }
}
