/*
 * Asks the server to email the event's template to a given address, checking the address locally
 * first and reporting through the Action or TAction callbacks.
 */
package com.talrerio.rsvp.framewrok.serverapi.rsvp

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.talrerio.rsvp.framewrok.utils.extensions.isValidEmail
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

class PostSendTemplate : AbstractServerApiConnector(TalreRioApplication.context) {
    @Synchronized
    fun request(email: String?, onSuccess: Action, onFail: TAction<String>) {
        execute {
            // A null, empty or malformed address fails with a localized message and returns from
            // the execute block, so no request is made.
            if (email.isNullOrEmpty() || !email.isValidEmail()) {
                onFail.execute(getString(R.string.error_common_not_valid_email))
                return@execute
            }
            val params = ParamBuilder().apply {
                addText("email", email)
            }
            with(performHTTPPost("events/me/send_template_to_email", params)) {
                if (isSuccess) {
                    onSuccess.execute()
                } else {
                    // Server failures hand over the response's raw message.
                    onFail.execute(message)
                }
            }
        }
    }
}
