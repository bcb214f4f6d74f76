/*
 * Fetches the recommended service providers for one category id and delivers them as a parsed
 * list. request builds the path from the id and runs a GET through the inherited execute. On
 * success it parses the body with ServiceProviderParser before calling onSuccess. On failure the
 * raw response message goes to onFail.
 */
package com.talrerio.rsvp.framewrok.serverapi.service_provider;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.talrerio.rsvp.framewrok.parsers.ServiceProviderParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiGetRecomended extends AbstractServerApiConnector {

    private Context context;

    public ApiGetRecomended(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(long id, TAction<List<ServiceProvider>> onSuccess, TAction<String> onFail){
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder();
                // The id is concatenated into the path, so id 12 gives
                // "service_providers/categories/12/recomended". The parameter builder adds
                // nothing.
                RemoteResponseString remoteResponse = performHTTPGet("service_providers/categories/" + id + "/recomended", paramBuilder);

                if (remoteResponse.isSuccess()){
                    ServiceProviderParser parser = new ServiceProviderParser();
                    // Parsing happens inside the Runnable, so onSuccess receives a ready list
                    // rather than JSON text. Neither callback is null-checked.
                    ArrayList<ServiceProvider> serviceProviderList = parser.parseToList(remoteResponse.getMessage());
                    onSuccess.execute(serviceProviderList);
                } else {
                    onFail.execute(remoteResponse.getMessage());
                }
            }
        });
    }
}
