/*
 * Deletes guests on the server, either one guest by id or a selected batch in one call, and
 * reports the result through callbacks. Each request sends an HTTP DELETE inside execute and
 * parses the body with Gson into DeleteGuestsResponse, where only a status of "ok" counts as
 * success. The batch request builds its query with generateListLong and then updates GuestCache
 * with clearGuestsFromCache. On partial success it names the guests that were left using
 * getNotDeletedGuestsNames, which reads names from GuestCache. Both request methods are
 * @Synchronized on the instance, and the single-guest path does not touch the cache.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests

import android.content.Context
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

class ApiDeleteGuest(context: Context) : AbstractServerApiConnector(context) {

    @Synchronized
    fun request(guestId: Long?, onSuccess: Action?, onFail: TAction<String>?) {
        execute {
            // guestId must be non-null here, because the !! operator throws inside execute when it
            // is null.
            val apiPath = "events/me/guests/${guestId!!}"
            val response = performHTTPDelete(apiPath, false)

            if (response.isSuccess) {
                val deleteGuestsResponse = Gson().fromJson(response.message, DeleteGuestsResponse::class.java)

                // A null body (Gson returns null for empty input) and any status other than "ok"
                // both take the failure branch.
                if (deleteGuestsResponse != null && deleteGuestsResponse.isDeletingSuccess()) {
                    onSuccess?.execute()

                } else {
                    // The failure text joins the localized error prefix with the guest's name
                    // taken from GuestCache.
                    val errorMessageText = "${getString(R.string.error_can_not_delete_guest)} ${GuestCache.getInstance().getObjectById(guestId).name}"
                    onFail?.execute(errorMessageText)
                }

            } else {
                onFail?.execute(response.message)
            }
        }
    }

    @Synchronized
    fun request(guests: List<Guest>, onSuccess: TAction<String>, onFail: Action) {
        execute {
            // For example, guests with ids 5 and 9 give
            // "events/me/guests/destroy_selected?ids[]=5&ids[]=9".
            val apiPath = "events/me/guests/destroy_selected?${generateListLong(guests)}"
            val response = performHTTPDelete(apiPath, true)

            if (response.isSuccess) {

                val deleteGuestsResponse = Gson().fromJson(response.message, DeleteGuestsResponse::class.java)

                // Full success needs both an "ok" status and a null or empty ids list. The ids
                // list holds the guests the server did not delete.
                if (deleteGuestsResponse != null && deleteGuestsResponse.isDeletingSuccess() && (deleteGuestsResponse.notDeletedGuestsIds.isNullOrEmpty())) {
                    clearGuestsFromCache(guests)
                    // An empty string tells the caller that no guest was left undeleted.
                    onSuccess.execute("")
                } else if (!deleteGuestsResponse?.notDeletedGuestsIds.isNullOrEmpty()) {
                    // On partial success only the deleted guests leave the cache. onSuccess then
                    // gets the names of the rest.
                    clearGuestsFromCache(guests, deleteGuestsResponse.notDeletedGuestsIds)
                    onSuccess.execute(getNotDeletedGuestsNames(deleteGuestsResponse.notDeletedGuestsIds))
                } else {
                    // A body that reports neither (no "ok" status and no ids, or no body) fails as
                    // an HTTP failure does.
                    onFail.execute()
                }

            } else {
                // Unlike the single-guest request, a failed batch passes no message to onFail.
                onFail.execute()
            }
        }
    }

    /**
     * Builds the localized prefix followed by the comma-separated names of the given ids. An id
     * missing from the cache adds an empty name.
     */
    private fun getNotDeletedGuestsNames(paramList: List<Long>?): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("${getString(R.string.error_can_not_delete_guest)} ")

        paramList?.forEachIndexed { index, guestId ->
            if (index == paramList.size - 1) {
                stringBuilder.append("${GuestCache.getInstance().getObjectById(guestId)?.name ?: ""}")
            } else {
                stringBuilder.append("${GuestCache.getInstance().getObjectById(guestId)?.name ?: ""}, ")
            }

        }

        // When nothing usable follows the prefix, for example when the list is null, the result is
        // an empty string instead of a bare prefix.
        return if (stringBuilder.trim() == getString(R.string.error_can_not_delete_guest)) ""
        else stringBuilder.toString()
    }

    /**
     * Joins ids as repeated "ids[]=" query pairs, with "&" only between them. An empty list yields
     * "".
     */
    private fun generateListLong(paramList: List<Guest>): String {
        val stringBuilder = StringBuilder()
        paramList.forEachIndexed { index, guest ->
            if (index == 0) {
                stringBuilder.append("ids[]=${guest.id}")
            } else {
                stringBuilder.append("&ids[]=${guest.id}")
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Removes each guest whose id is not in notDeletedIds. When notDeletedIds is null, every guest
     * in the list is removed.
     */
    private fun clearGuestsFromCache(paramList: List<Guest>, notDeletedIds: List<Long>? = null) {
        paramList.forEach { guest ->
            val isInNotDeletedIds = notDeletedIds?.contains(guest.id) ?: false

            if (!isInNotDeletedIds) {
                GuestCache.getInstance().removeObjectById(guest.id)
            }
        }
    }

    /**
     * Maps the JSON keys "status", "base" and "ids". Fields absent from the body stay null.
     */
    data class DeleteGuestsResponse(
            @SerializedName("status") val status: String?,
            @SerializedName("base") val errorList: List<String>?,
            @SerializedName("ids" ) val notDeletedGuestsIds: List<Long>?) {

        /**
         * Only the exact string "ok" counts, so a null status returns false.
         */
        fun isDeletingSuccess(): Boolean {
            return status == "ok"
        }
    }
}
