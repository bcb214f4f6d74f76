/*
 * Sends guest data to the server through HTTP POST inside execute, in two ways. request posts one
 * guest's fields to that guest's own path. requestByContacts posts many contacts in a single
 * request and returns the guests that GuestParser reads back. Both methods are @Synchronized on
 * the instance and report only through their callbacks.
 */
package com.talrerio.rsvp.framewrok.serverapi.guests

import android.content.Context
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.offline.Contact
import com.talrerio.rsvp.framewrok.parsers.GuestParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction

class ApiPostGuest(context: Context) : AbstractServerApiConnector(context) {

    @Synchronized
    fun request(guest: Guest, onSuccess: Action?, onFail: Action?) {
        execute {
                    // guest.id must be non-null, because !! throws otherwise. For example, id 42
                    // gives "events/me/guests/42".
                    val path = "events/me/guests/".plus(guest.id!!)
                    val builder = ParamBuilder()
                    builder.addText("name", guest.name)
                    // A phone equal to Guest.NO_NUMBER is sent as empty text instead of that
                    // marker.
                    builder.addText("phone", if (guest.phone == Guest.NO_NUMBER) "" else guest.phone)
                    builder.addInt("invited_guest_count", guest.invitedCount)

                    // approved count is only sent for rsvp status 1
                    if (guest.rsvpStatus == Guest.RSVP_STATUS_GOING) {
                        builder.addInt("approved_guest_count", guest.approvedCount)
                    }

                    // side 4 carries a free-text side instead of a side id
                    if (guest.side != Guest.SIDE_CUSTOM) {
                        builder.addInt("side", guest.side)
                    } else {
                        builder.addText("free_side", guest.customSideNote)
                    }

                    // if there is no relation ID, try to send the free text of relation
                    if (guest.guestRelation != null) {
                        // A relation id takes priority over free text. When there is neither an id
                        // nor non-empty text, no relation key is sent at all.
                        builder.addLong("guest_relation_id", guest.guestRelation?.id)
                    } else if (!guest.freeGuestRelation.isNullOrEmpty()) {
                        builder.addText("guest_relation_free_text", guest.freeGuestRelation)
                    }

                    builder.addInt("rsvp_status", guest.rsvpStatus)
                    builder.addBoolean("is_smsable", guest.isSmsable)
                    builder.addBoolean("is_callable", guest.isCallable)
                    // is_with_approved is sent as true on every request.
                    builder.addBoolean("is_with_approved", true)

                    val response = performHTTPPost(path, builder)

                    if (response.isSuccess) {
                        val parser = GuestParser()
                        parser.parseToSingle(response.message)
                        onSuccess?.execute()
                    } else {
                        // onFail receives no message, unlike the callbacks in requestByContacts.
                        onFail?.execute()
                    }
        }
    }

    @Synchronized
    fun requestByContacts(contacts: List<Contact>, onSuccess: TAction<List<Guest>>, onFail: TAction<String>) {
        execute {

            val postPath = "events/me/guests"
            val builder = ParamBuilder()

            // add2DArray is called once per contact under the same "guests_json" key, so an empty
            // contact list adds no guest entries.
            contacts.forEach { contact ->
                builder.add2DArray("guests_json", contact.getParamsHashMap())
            }


            val response = performHTTPPost(postPath,  builder)


            if (response.isSuccess) {
                val parser = GuestParser()
                // onSuccess gets the guests parsed from the server response, not the input
                // contacts.
                val guestsList = parser.parseToList(response.message)
                onSuccess.execute(guestsList)

            } else {
                onFail.execute(response.message)
            }
        }
    }
}
