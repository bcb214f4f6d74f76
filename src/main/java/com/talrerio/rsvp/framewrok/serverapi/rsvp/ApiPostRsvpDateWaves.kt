/*
 * Sends the event's RSVP wave schedule to the events/me/rsvp endpoint. request reads the dates and
 * wave type choices held on the current user's event, posts them inside the connector's execute
 * block and reports through the Action or TAction callbacks. update7thWave posts one date and
 * reports through a Single instead.
 */
package com.talrerio.rsvp.framewrok.serverapi.rsvp

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.repositiries.getErrorMessage
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

import io.reactivex.Single

import java.util.ArrayList
import java.util.Date

class ApiPostRsvpDateWaves : AbstractServerApiConnector(TalreRioApplication.context) {

    @Synchronized
    fun request(onSuccess: Action, onFail: TAction<String>) {
        execute {
            val params = ParamBuilder()
            // With no current user, event or RSVP service the body stays empty and the POST is
            // still sent; any date left null is not sent.
            UserManager.currentUser?.event?.rsvpService?.let {
                it.firstSmsDate?.let { params.addDate("first_sms_date", it) }
                it.secondSmsDate?.let { params.addDate("second_sms_date", it) }
                it.thirdWaveDate?.let { params.addDate("sixth_sms_date", it) }
                it.callDate?.let { params.addDate("call_date", it) }
                it.fourthSmsDate?.let { params.addDate("fourth_sms_date", it) }
                it.fifthSmsDate?.let { params.addDate("fifth_sms_date", it) }
                // Type choices go out as JSON text, so a list of 2 and 5 becomes "[2,5]".
                it.choosedTypesFromWave4?.let { list ->
                    params.addText("four_wave_types", Gson().toJson(list, object : TypeToken<ArrayList<Int>>() {}.type))
                }

                it.choosedTypesFromWave5?.let { list ->
                    params.addText("fifth_wave_types", Gson().toJson(list, object : TypeToken<ArrayList<Int>>() {}.type))
                }

            }

            with(performHTTPPost("events/me/rsvp", params)) {
                if (isSuccess) {
                    onSuccess.execute()
                } else {
                    // Failures pass the response through getErrorMessage rather than handing over
                    // its raw message.
                    onFail.execute(getErrorMessage())
                }
            }
        }
    }

    @Synchronized
    fun update7thWave(date: Date): Single<String> {
        // No scheduler is applied, so this runs on whichever thread subscribes; a failed response
        // errors with the response message as the Throwable's text.
        return Single.create { emitter ->
            val params = ParamBuilder()
            params.addDate("fourth_one_sms_date", date)
            with(performHTTPPost("events/me/rsvp", params)) {
                if (isSuccess) {
                    emitter.onSuccess(message)
                } else {
                    emitter.onError(Throwable(message))
                }
            }
        }
    }
}
