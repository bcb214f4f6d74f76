/*
 * Creates user profiles on the server in three forms: an event creator, an invited user with a
 * phone number, and a second invited form without a phone. Each method posts gender and names
 * through ParamBuilder. On success, it parses the response into UserManager.currentUser before
 * calling onSuccess, so the stored user is the one just created. On failure, postCreator passes
 * the raw response message, while the two invited forms reduce it to the server's "error" text or
 * the literal "error". All callbacks are non-null.
 */
package com.talrerio.rsvp.framewrok.serverapi.events

import android.content.Context

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.parsers.UserParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

import org.json.JSONException
import org.json.JSONObject

/**
 * Declares no fields of its own. Each method reads only its arguments and the server response.
 */
class ApiPostUsers(context: Context) : AbstractServerApiConnector(context) {
    /**
     * Registers the current person as an event creator using gender and full name only, with no
     * phone.
     */
    @Synchronized
    fun postCreator(isMale: Boolean, name: String, surname: String, onSuccess: Action, onFail: TAction<String>) {
        execute(Runnable {
            val builder = ParamBuilder()
            builder.addBoolean("is_male", isMale)
            builder.addText("name", name)
            builder.addText("surname", surname)


            val remoteResponseString =
                performHTTPPost("events/creator_user", builder)


            if ((remoteResponseString.isSuccess)) {
                val user = UserParser().parseToSingle(
                    remoteResponseString.message
                )

                // Replacing currentUser before onSuccess means the callback sees the creator
                // record returned by the server.
                UserManager.currentUser = user
                onSuccess.execute()
            } else {
                // The raw response message is passed through, unlike the error extraction in the
                // two invited-user methods.
                onFail.execute(remoteResponseString.message)
            }

        })
    }

    /**
     * Unlike postCreator, name and surname may be null here and go to addText as given. The phone
     * is sent together with a fixed country code.
     */
    @Synchronized
    fun postInvitedUser(isMale: Boolean, name: String?, surname: String?, phoneNumber: String, onSuccess: Action, onFail: TAction<String>) {
        execute(Runnable {
            val builder = ParamBuilder()
            builder.addBoolean("is_male", isMale)
            builder.addText("name", name)
            builder.addText("surname", surname)
            builder.addText("phone", phoneNumber)
            builder.addText("country_code", "+972")
            val remoteResponseString =
                performHTTPPost("events/invited_user", builder)

            if ((remoteResponseString.isSuccess)) {
                val user = UserParser().parseToSingle(
                    remoteResponseString.message
                )

                UserManager.currentUser = user
                onSuccess.execute()
            } else {
                // onFail gets the server's "error" text if the field exists, otherwise "error". A
                // null message or a body that is not JSON also gives "error".
                if (remoteResponseString.message != null) {
                    try {
                        val json = JSONObject(remoteResponseString.message)
                        // getString returns any non-string value as text. For example, an "error"
                        // value of 404 reaches onFail as "404".
                        if (json.has("error") && json.getString("error") != null) {
                            onFail.execute(json.getString("error"))
                        } else onFail.execute("error")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        onFail.execute("error")
                    }
                } else {
                    onFail.execute("error")
                }
            }

        })
    }

    /**
     * Posts to a separate endpoint with gender and names but no phone or country code. Success
     * handling is the same as in the other two methods.
     */
    @Synchronized
    fun postInvitedUser2(isMale: Boolean, name: String, surname: String, onSuccess: Action, onFail: TAction<String>) {
        execute(Runnable {
            val builder = ParamBuilder()
            builder.addBoolean("is_male", isMale)
            builder.addText("name", name)
            builder.addText("surname", surname)

            val remoteResponseString =
                performHTTPPost("events/invited_user2", builder)

            if ((remoteResponseString.isSuccess)) {
                val user = UserParser().parseToSingle(
                    remoteResponseString.message
                )

                UserManager.currentUser = user
                onSuccess.execute()
            } else {
                // A null message or a body that is not JSON gives "error". Otherwise the server's
                // "error" text is used when present, and "error" when the field is absent.
                if (remoteResponseString.message != null) {
                    // The nullable holder lets a parse failure fall through to the check below.
                    // That check then sends the literal "error" instead of leaving the catch.
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(remoteResponseString.message)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (json != null && json.has("error")) {
                        try {
                            onFail.execute(json.getString("error"))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else onFail.execute("error")
                } else {
                    onFail.execute("error")
                }
            }

        })
    }
}
