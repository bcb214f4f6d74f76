@file:JvmName("TablesRepositoryKt")

package com.talrerio.rsvp.framewrok.repositiries

import com.talrerio.rsvp.framewrok.models.Error
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Reads the server error body; if it is not valid JSON, the parser's exception text is returned,
 * and an empty or null body gives null.
 */
fun RemoteResponseString.getErrorMessage(): String? {
    return try {
        Gson().fromJson(message, Error::class.java)?.error
    } catch (err: JsonSyntaxException) {
        err.message
    }
}
