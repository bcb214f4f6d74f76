/*
 * Downloads the invitation SMS text for the current event and caches it in UserManager.INSTANCE.
 * request runs a GET through the inherited execute. On success it stores the "body" field of the
 * JSON reply when one is present and then calls onSuccess. Otherwise it passes the response
 * message to onFail.
 */
package com.talrerio.rsvp.framewrok.serverapi.users;

import android.content.Context;

import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetSmsText extends AbstractServerApiConnector {

    public ApiGetSmsText(Context context) {
        super(context);
    }

    public synchronized void request(Action onSuccess, TAction<String> onFail){

        execute(() -> {
            RemoteResponseString remoteResponse = performHTTPGet("events/me/invite_sms");

            if (remoteResponse.isSuccess()){

                // A reply that is not valid JSON only prints a stack trace and leaves jo null.
                // That skips the store step, but success is still reported.
                JSONObject jo = null;

                try {
                    jo = new JSONObject(remoteResponse.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing or JSON-null "body" leaves the SMS text already held by UserManager
                // untouched.
                if (jo != null && jo.has("body") && !jo.isNull("body")){
                    try {
                        UserManager.INSTANCE.setSmsBody(jo.getString("body"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both callbacks are optional here; a null one is simply skipped.
                if (onSuccess != null) onSuccess.execute();
            } else {
                if (onFail != null) onFail.execute(remoteResponse.getMessage());
            }
        });
    }
}
