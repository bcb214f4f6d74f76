/*
 * Updates one event service-provider entry by posting status, price, phone and a provider
 * reference to a path built from eventSpId. The provider reference is either a custom name or a
 * provider id. Both callbacks are optional, and onSuccess receives no data from the response. The
 * base connector gets its context from TalreRioApplication, so the class needs no constructor
 * argument.
 */
package com.talrerio.rsvp.framewrok.serverapi.events

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.framewrok.parsers.GeneralServiceProviderParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

class ApiPostEventServiceProvider : AbstractServerApiConnector(TalreRioApplication.context) {
    @Synchronized
    fun request(
        eventSpId: Long,
        status: Int,
        price: Int,
        serviceProviderId: Long,
        customServiceProviderName: String?,
        phone: String?,
        onSuccess: Action?,
        onFail: TAction<String>?
    ) {
        execute(
        Runnable {
            val builder = ParamBuilder()
            // A custom provider is sent by name, otherwise the existing provider by id
            if (customServiceProviderName != null && customServiceProviderName.length > 0) {
                builder.addText("custom_service_provider_name", customServiceProviderName)
            } else {
                // An empty name counts as absent. For example, customServiceProviderName = ""
                // sends service_provider_id rather than an empty name.
                builder.addLong("service_provider_id", serviceProviderId)
            }
            builder.addInt("status", status)
            builder.addInt("price", price)
            // Phone is nullable and is passed to addText unchanged.
            builder.addText("phone", phone)

            // The id becomes the last path segment. For example, eventSpId = 15 gives
            // events/event_sp_categories/15.
            val remoteResponseString =
                performHTTPPost("events/event_sp_categories/" + eventSpId, builder)

            if ((remoteResponseString.isSuccess)) {

                GeneralServiceProviderParser()
                    .parseToSingle(
                        remoteResponseString.message
                    )



                if (onSuccess != null) onSuccess.execute()
            } else {
                if (onFail != null) onFail.execute(remoteResponseString.message)
            }
        })
    }
}
