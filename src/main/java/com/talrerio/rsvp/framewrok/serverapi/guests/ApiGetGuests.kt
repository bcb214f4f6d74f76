/*
 * Fetches the current event's guest list with a GET to "events/me/guests" inside execute. On
 * success it parses the body with GuestParser into a list for onSuccess. Otherwise it hands the
 * response message to onFail.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests

import android.content.Context
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.parsers.GuestParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.TAction

class ApiGetGuests(context: Context) : AbstractServerApiConnector(context) {

    @Synchronized
    fun request(onSuccess: TAction<List<Guest>>?, onFail: TAction<String>?) {
        execute {
                    val path = "events/me/guests"
                    // The ParamBuilder is left empty, so the GET carries no parameters.
                    val builder = ParamBuilder()
                    val response = performHTTPGet(path, builder)
                    if (response.isSuccess) {
                        val parser = GuestParser()
                        val guests = parser.parseToList(response.message)

                        onSuccess?.execute(guests)

                    } else {
                        onFail?.execute(response.message)
                    }
        }
    }
}
