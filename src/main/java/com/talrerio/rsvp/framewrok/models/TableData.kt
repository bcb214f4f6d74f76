/*
 * Holds four integer ids whose snake_case JSON keys are mapped by Gson. It is Serializable, so it
 * can go through Java serialization.
 */
package com.talrerio.rsvp.framewrok.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TableData(val id: Int, @SerializedName("event_id") val eventId: Int,
                     @SerializedName("event_guest_id") val eventGuestId: Int,
                     @SerializedName("table_name_id") val tableNameId: Int) : Serializable
