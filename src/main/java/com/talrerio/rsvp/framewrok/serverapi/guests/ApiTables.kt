/*
 * Builds the requests for an event's tables and seating: listing, creating, updating and deleting
 * tables, assigning or removing guests, and fetching the event and its guests. Each method fills a
 * ParamBuilder from its arguments, then returns a Single around one HTTP call on the inherited
 * connector, mostly passed through performOnBackOutOnMain. removeGuestsFromTable builds its own
 * Single and reports success or failure itself. Every method is @Synchronized on the instance, but
 * the HTTP call sits inside the Single, so it runs when that Single is subscribed, not while the
 * lock is held.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.framewrok.parsers.GuestParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.talrerio.rsvp.framewrok.utils.extensions.performOnBackOutOnMain

import io.reactivex.Single

class ApiTables : AbstractServerApiConnector(TalreRioApplication.context) {

    companion object {
        private const val TABLES_ENDPOINT = "events/table_names"
        private const val TABLES_GUESTS_ENDPOINT = "events/me/guests/table"

        private const val KEY_NAME = "name"
        private const val KEY_NUMBER = "number"
        private const val KEY_CHAIR = "chairs"

        private const val KEY_GUESTS_IDS = "guest_ids"
        private const val KEY_TABLE_ID = "table_name_id"
        private const val EVENT_GUEST_TABLES = "event_guest_tables"
    }

    @Synchronized
    fun getTables(): Single<RemoteResponseString> {
        // Nothing is sent here; the GET runs on subscription and the RemoteResponseString comes
        // back as is, unparsed.
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPGet(TABLES_ENDPOINT)
        })
    }

    @Synchronized
    fun addTable(name: String?, number: Int?, chairNumber: String?): Single<RemoteResponseString> {
        val params: ParamBuilder = ParamBuilder()
        params.addText(KEY_NAME, name)
        params.addInt(KEY_NUMBER, number)
        // An empty chairNumber (the form's field left blank) sends no chairs. Any other value must
        // parse as an Int, or toInt throws here, on the caller's thread, before any Single exists.
        chairNumber?.takeIf { it.isNotEmpty() }?.let { params.addInt(KEY_CHAIR, it.toInt()) }
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPPost(TABLES_ENDPOINT, params)
        })
    }

    @Synchronized
    fun addGuests(tableId: Int, listGuestsIds: List<Long>): Single<RemoteResponseString> {
        // Ids travel as strings, so 12L and 40L go out as "12" and "40" under guest_ids, next to
        // the target table id.
        val idsArray = listGuestsIds.map { it.toString() }
        val params: ParamBuilder = ParamBuilder()
        params.addInt(KEY_TABLE_ID, tableId)
        params.addArray(KEY_GUESTS_IDS, idsArray)
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPPost(TABLES_GUESTS_ENDPOINT, params)
        })
    }

    @Synchronized
    fun checkPackage(): Single<RemoteResponseString> {
        val paramBuilder = ParamBuilder()
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPGet("events/me", paramBuilder)
        })
    }

    @Synchronized
    fun updateTable(tableId: Int, name: String?, number: String?, chairNumber: String?): Single<RemoteResponseString> {
        val params: ParamBuilder = ParamBuilder()
        name?.let { params.addText(KEY_NAME, it) }
        // A non-numeric number or chairNumber throws at this point, before the request is built. An
        // empty chairNumber sends no chairs.
        number?.let { params.addInt(KEY_NUMBER, it.toInt()) }
        chairNumber?.takeIf { it.isNotEmpty() }?.let { params.addInt(KEY_CHAIR, it.toInt()) }
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPPost("$TABLES_ENDPOINT/$tableId", params)
        })
    }

    @Synchronized
    fun deleteTable(tableId: Int): Single<RemoteResponseString> {
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPDelete("$TABLES_ENDPOINT/$tableId", false)
        })
    }

    /**
     * Posts to the same endpoint as addGuests, so with the default tableId of 0 the listed guests
     * are sent with table id 0. It skips performOnBackOutOnMain, so the request runs on whichever
     * thread subscribes.
     */
    @Synchronized
    fun removeGuestsFromTable(listGuestsIds: List<Long>, tableId: Int = 0): Single<String> {
        return Single.create { emitter ->
            val idsArray = listGuestsIds.map { it.toString() }
            val params: ParamBuilder = ParamBuilder()
            params.addInt(KEY_TABLE_ID, tableId)
            params.addArray(KEY_GUESTS_IDS, idsArray)

            try {

                val remoteResponseString = performHTTPPost(TABLES_GUESTS_ENDPOINT, params)
                if (remoteResponseString?.isSuccess == true) {
                    // The parsed list is discarded; parsing matters only because a body that fails
                    // to parse throws into the catch below, ending the Single with an error
                    // instead of success.
                    GuestParser().parseToList(remoteResponseString.message)
                    emitter.onSuccess(remoteResponseString.message)
                } else {
                    // A failed or null response errors with the status as text, giving "null" when
                    // no response came back.
                    emitter.onError(Throwable(remoteResponseString?.status.toString()))
                }
            } catch (e: Exception) {
                emitter.onError(Throwable(e))
            }
        }
    }

    @Synchronized
    fun getGuests(): Single<RemoteResponseString> {
        // Fetches the event's guests with an empty ParamBuilder, as checkPackage does for
        // events/me.
        return performOnBackOutOnMain(Single.fromCallable {
            performHTTPGet("events/me/guests", ParamBuilder())
        })
    }


}
