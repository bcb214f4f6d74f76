/*
 * Fetches notifications with a GET on the events/me/notifications path under the connector's base
 * URL, inside the block handed to execute, and reports back through two optional callbacks. The
 * response message carries either the payload for NotificationParser or the error text, depending
 * on isSuccess.
 */
package com.talrerio.rsvp.framewrok.serverapi.users

import android.content.Context
import com.talrerio.rsvp.framewrok.models.Notification
import com.talrerio.rsvp.framewrok.parsers.NotificationParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.TAction

class ApiGetNotifications(context:Context): AbstractServerApiConnector(context, "https://api.service.example/api/v1/") {
    @Synchronized
    fun request(onSuccess: TAction<List<Notification>?>?, onFail: TAction<String?>?) {
        execute {
            val response: RemoteResponseString =
                performHTTPGet("events/me/notifications", ParamBuilder())
            // Either callback may be null, and then that outcome is dropped; the same message
            // field is parsed into a list on success and passed as-is to onFail otherwise.
            if (response.isSuccess) {
                if (onSuccess != null)
                    onSuccess.execute(
                            NotificationParser().parseToList(response.message)
                    )
            } else {
                if (onFail != null) onFail.execute(response.message)
            }
        }
    }
}
