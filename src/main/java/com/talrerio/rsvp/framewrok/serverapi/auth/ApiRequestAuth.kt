/*
 * Wraps the sign-in and startup calls to the server: asking for an access code for a phone number,
 * validating that code, joining an event by event code, and reading the app version. Each method
 * builds its parameters with ParamBuilder and makes the HTTP call inside a Runnable handed to the
 * base connector's execute, then picks a callback from the response's isSuccess. Validating a code
 * and joining an event both store the parsed user in UserManager.currentUser and any in_app_token
 * before onSuccess runs, so that callback can read them. Where callbacks are nullable, a null one
 * is skipped.
 */
package com.talrerio.rsvp.framewrok.serverapi.auth

import android.content.Context

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.AppVersionModel
import com.talrerio.rsvp.framewrok.parsers.AppVersionParser
import com.talrerio.rsvp.framewrok.parsers.UserParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

import org.json.JSONException
import org.json.JSONObject

/**
 * Declares no fields of its own, so every call builds its request from its arguments alone.
 */
class ApiRequestAuth(context: Context) : AbstractServerApiConnector(context) {
    @Synchronized
    fun requestAccess(
        number: String,
        isUsageAgree: Boolean,
        bankChecked: Boolean,
        onSuccess: Action?,
        onFail: TAction<String>?
    ) {
        execute(
        Runnable {
            val remoteResponseString = performHTTPPost(
                "auth/events/request_access", ParamBuilder()
                    .addText("phone", number)
                    .addText("country_code", "+972")
                    .addBoolean("use_req_bank", bankChecked)
                    .addBoolean("is_phone_handle_agree", isUsageAgree)
            )

            if ((remoteResponseString.isSuccess)) {

                if (onSuccess != null) onSuccess.execute()


            } else {
                if (onFail != null) onFail.execute(remoteResponseString.message)
            }
        })
    }

    /**
     * Validates the code sent by requestAccess. On success it stores the user and token, and on
     * failure it reduces the response to a single error string for onFail.
     */
    @Synchronized
    fun elogin(
        phoneNumber: String,
        validationCode: String,
        onSuccess: Action?,
        onFail: TAction<String>?
    ) {
        execute(
        Runnable {
            val remoteResponseString = performHTTPPost(

                "auth/events/validate_code", ParamBuilder()
                    .addText("phone", phoneNumber)
                    .addText("access_code", validationCode)
                    .addText("country_code", "+972")
            )

            if ((remoteResponseString.isSuccess)) {

                // The user is stored first and the token next, and only then does onSuccess run.
                // This order means the callback sees both values in place.
                val user = UserParser().parseToSingle(remoteResponseString.message)
                UserManager.currentUser = user
                // The token is read from the same body that UserParser parsed. A parse failure
                // here is only printed, so onSuccess still runs with the user set and the token
                // unchanged.
                try {
                    val json = JSONObject(remoteResponseString.message)

                    if (json.has("in_app_token")) {
                        UserManager.setInAppToken( json.getString("in_app_token"))
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (onSuccess != null) onSuccess.execute()


            } else {
                // The failure text is the server's "error" field when it is present and not JSON
                // null. Otherwise it is a fixed Hebrew message. For example, {"error":null} or a
                // body that is not JSON both give the fixed message.
                try{
                    val json = JSONObject(remoteResponseString.message)
                    if(json.has("error") && !json.isNull("error")){
                        if (onFail != null) onFail.execute(json.getString("error"))
                    }else{
                        if (onFail != null) onFail.execute("שגיאה בשרת - אנא נסו שוב בעוד מספר דקות")
                    }
                }catch (e:JSONException){
                    e.printStackTrace()
                    if (onFail != null) onFail.execute("שגיאה בשרת - אנא נסו שוב בעוד מספר דקות")
                }
            }
        })
    }

    /**
     * Handles success the same way as elogin, storing the user and then any in_app_token. It sends
     * no country code, and on failure it passes the raw response message instead of extracting an
     * "error" field.
     */
    @Synchronized
    fun joinEvent(phone: String, code: String, onSuccess: Action?, onFail: TAction<String>?) {
        execute(
        Runnable {
            val remoteResponseString = performHTTPPost(
                "auth/events/event_code", ParamBuilder()
                    .addText("phone", phone)
                    .addText("event_code", code)
            )

            if ((remoteResponseString.isSuccess)) {

                val user = UserParser().parseToSingle(remoteResponseString.message)

                UserManager.currentUser = user
                try {
                    val json = JSONObject(remoteResponseString.message)

                    if (json.has("in_app_token")) {
                        UserManager.setInAppToken(json.getString("in_app_token"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }


                if (onSuccess != null) onSuccess.execute()


            } else {
                if (onFail != null) onFail.execute(remoteResponseString.message)
            }
        })
    }

    /**
     * A GET with no parameters. Both callbacks are non-null here, so one of them is always
     * invoked, and onSuccess receives the AppVersionModel parsed from the body.
     */
    @Synchronized
    fun getAppVersion(onSuccess: TAction<AppVersionModel>, onFail: TAction<String>) {
        execute(
        Runnable {
            val remoteResponseString = performHTTPGet(
                "service/app_version"
            )

            if ((remoteResponseString.isSuccess)) {

                onSuccess.execute(
                    AppVersionParser().parseToSingle(
                        remoteResponseString.message
                    )
                )

            } else {
                onFail.execute(remoteResponseString.message)
            }
        })
    }
}
