/*
 * Searches service providers by free text within one category. request puts the query and category
 * id into a ParamBuilder and runs a GET on the providers endpoint through the inherited execute.
 * It then passes either the parsed provider list to onSuccess or the response message to onFail.
 */
package com.talrerio.rsvp.framewrok.serverapi.service_provider;

import android.content.Context;

import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.talrerio.rsvp.framewrok.parsers.ServiceProviderParser;
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.List;

public class ApiSearchServiceProvider extends AbstractServerApiConnector {

    public ApiSearchServiceProvider(Context context) {
        super(context);
    }

    public synchronized void request(String query, long categoryId, TAction<List<ServiceProvider>> onSuccess, TAction<String> onFail){

        execute(() -> {

            ParamBuilder paramBuilder = new ParamBuilder();
            // Spaces are replaced with %20 before the text is added, so "flower shop" is sent as
            // "flower%20shop"; other characters pass unchanged. A null query throws
            // NullPointerException inside the Runnable before any request is made.
            paramBuilder.addText("query", query.replace(" ", "%20"));
            paramBuilder.addLong("service_provider_category_id", categoryId);

            RemoteResponseString remoteResponse = performHTTPGet("service_providers", paramBuilder);

            if (remoteResponse.isSuccess()){
                ServiceProviderParser parser = new ServiceProviderParser();
                // onSuccess must be non-null.
                onSuccess.execute(parser.parseToList(remoteResponse.getMessage()));
            } else {
                // onFail is called without a null check as well.
                onFail.execute(remoteResponse.getMessage());
            }
        });
    }
}
