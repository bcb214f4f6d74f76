/*
 * Fetches the signed-in user from events/me and replaces UserManager.currentUser with the parsed
 * result before onSuccess runs. On failure, onFail receives the raw response message.
 */
package com.talrerio.rsvp.framewrok.serverapi.events

import android.content.Context

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.parsers.UserParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

class ApiGetMe(context: Context) : AbstractServerApiConnector(context) {
    @Synchronized
    fun request(onSuccess: Action, onFail: TAction<String>) {
        execute(
        Runnable {
            val remoteResponseString =
                performHTTPGet("events/me", ParamBuilder())

            if ((remoteResponseString.isSuccess)) {

                val user = UserParser().parseToSingle(
                    remoteResponseString.message
                )
                // This assignment comes before onSuccess, so the callback reads the freshly
                // fetched user. Unlike the auth calls, it does not look at in_app_token.
                UserManager.currentUser = user



                onSuccess.execute()
            } else {
                onFail.execute(remoteResponseString.message)
            }
        })
    }
}
