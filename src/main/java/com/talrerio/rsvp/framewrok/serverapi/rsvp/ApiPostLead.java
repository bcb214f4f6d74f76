/*
 * Sends a POST with no parameters to the lead endpoint of the current user's event and reports the
 * result through callbacks. request puts the call in a Runnable handed to the inherited execute.
 * Inside it, exactly one of onSuccess or onFail runs, and onFail receives the response message.
 */
package com.talrerio.rsvp.framewrok.serverapi.rsvp;

import android.content.Context;

import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiPostLead extends AbstractServerApiConnector {

    private Context context;

    public ApiPostLead(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(Action onSuccess, TAction<String> onFail){

        execute(new Runnable() {
            @Override
            public void run() {

                ParamBuilder paramBuilder = new ParamBuilder();
                // The ParamBuilder stays empty, so the POST carries no fields. Neither callback is
                // null-checked, so both must be supplied.
                RemoteResponseString remoteResponse = performHTTPPost("events/me/rsvp/lead", paramBuilder);

                if (remoteResponse.isSuccess()){
                    onSuccess.execute();
                } else {
                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }
}
