/*
 * Posts an email address and a flag to the event's web users endpoint and reports the result
 * through callbacks that may each be null. The request runs inside the inherited execute, and the
 * failure callback receives the server's response message.
 */
package com.talrerio.rsvp.framewrok.serverapi.users;

import android.content.Context;

import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiPostPcAccess extends AbstractServerApiConnector {

    public ApiPostPcAccess(Context context) {
        super(context);
    }

    public synchronized void request(String email, boolean pc_premissions, Action actionOnSuccess, TAction<String> actionOnFail){

        execute(() -> {
            ParamBuilder paramBuilder = new ParamBuilder();
            paramBuilder.addText("email", email);
            // The pc_premissions argument is sent under the key "is_ads_enabled", not under a key
            // matching its own name.
            paramBuilder.addBoolean("is_ads_enabled", pc_premissions);

            RemoteResponseString remoteResponseString = performHTTPPost("events/me/web_users", paramBuilder);

            if (remoteResponseString.isSuccess()){
                if (actionOnSuccess != null) actionOnSuccess.execute();
            } else {
                if (actionOnFail != null) actionOnFail.execute(remoteResponseString.getMessage());
            }
        });
    }
}
