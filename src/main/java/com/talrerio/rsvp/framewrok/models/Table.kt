/*
 * Describes a table read through Gson, with amount_guests mapped onto guestNumber.
 */
package com.talrerio.rsvp.framewrok.models

import com.google.gson.annotations.SerializedName

data class Table(val id: Int,
                 val name: String = "",
                 val number: Int = 0,
                 @SerializedName("amount_guests") val guestNumber: Int,
                 val chairs: Int?) {
    /**
     * Declared outside the constructor, so it is excluded from equals and copy.
     */
    var totalGuests = 0
}
