/*
 * Builds an Event from a JSON object, reusing an instance from the parser cache when one exists
 * and otherwise creating a new one. Scalars are read with the safeParse helpers, and nested users,
 * service providers, gifts and types go to their own parsers. Dates go through safeParseDate,
 * which strips the last colon and then picks a pattern by length. Parsing also writes
 * UserManager.isPurchased, so the order in which events are parsed matters.
 */
package com.talrerio.rsvp.framewrok.parsers

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.monkeytechy.framework.parsers.GeneralParser

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

class EventParser : GeneralParser<Event>() {

    override protected fun getType(): Class<*> {
        return Event::class.java
    }

    @Throws(JSONException::class)
    override fun parseToSingle(jo: JSONObject): Event? {
        var myObj: Event?

        try {
            // A failure while getting or building the object returns null; a later failure only
            // stops filling fields, and the partly filled object is still returned.
            myObj = getObjectFromCache(jo)
            if (myObj == null)
                myObj = Event()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            myObj!!.date = safeParseDate(jo, "date")
            myObj.photo = safeParseString(jo, "thumb_url")
            // If safeParseInt yields null here, !! throws and every field below is skipped,
            // keeping whatever values the object already held.
            myObj.guestNumber = safeParseInt(jo, "guest_num")!!

            // Nested keys are read only when present and non-null, so a cached Event keeps its
            // earlier users, lists or email when a key is absent.
            if (jo.has("user_1") && !jo.isNull("user_1")) {
                myObj.user1 = UserParser().parseToSingle(jo.getJSONObject("user_1"))
            }

            if (jo.has("user_2") && !jo.isNull("user_2")) {
                myObj.user2 = UserParser().parseToSingle(jo.getJSONObject("user_2"))
            }

            if (jo.has("event_sp_categories") && !jo.isNull("event_sp_categories")) {
                myObj.generalServiceProviders = GeneralServiceProviderParser().parseToList(jo.getJSONArray("event_sp_categories"))
            }

            if (jo.has("event_gifts") && !jo.isNull("event_gifts")) {
                myObj.eventGifts = EventGiftParser().parseToList(jo.getJSONArray("event_gifts"))
            }

            if (jo.has("event_types") && !jo.isNull("event_types"))
                myObj.eventTypes = EventTypeParser().parseToList(jo.getJSONArray("event_types"))

            if (jo.has("email") && !jo.isNull("email")) {
                myObj.email = safeParseString(jo, "email")
            }

            // This sets the global UserManager.isPurchased as a side effect, so it follows the last
            // event parsed.
            if (jo.has("rsvp_service") && !jo.isNull("rsvp_service")) {
                myObj.rsvpService = PackageParser().parseToSingle(jo.getString("rsvp_service"))
                UserManager.isPurchased = true
            } else {
                UserManager.isPurchased = false
                myObj.rsvpService = null
            }

            myObj.kidName = safeParseString(jo, "kid_name")

            myObj.eventType = safeParseInt(jo, "event_type")

            myObj.customEventName = safeParseString(jo, "event_type_free_text")

            myObj.companyName = safeParseString(jo, "company_name")

            myObj.address = safeParseString(jo, "locality_address")

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return myObj
    }

    override fun safeParseString(jo: JSONObject, name: String): String? {
        // isNull is true for both an absent key and a JSON null, so either gives null; a value
        // getString cannot read gives an empty string.
        if (jo.isNull(name)) {
            return null
        }
        return try {
            jo.getString(name)
        } catch (e: Exception) {
            ""
        }

    }

    override fun safeParseDate(jo: JSONObject, name: String): Date? {
        // An absent key yields Date(0), the epoch; a present value that fails to parse yields
        // null.
        if (jo.has(name)) {
            val dateText = jo.getString(name)

            // drop the colon of the zone offset so the "Z" pattern can read it
            val finalDate = replaceLast(dateText, ":", "")
            var date: Date? = null
            try {
                date = safeParseAnyTime(finalDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return date
        } else {
            return Date(0)
        }
    }

    /**
     * Replaces only the last occurrence, e.g. "a:b:c" with ":" and "" gives "a:bc"; when there is
     * no match the string comes back unchanged.
     */
    private fun replaceLast(string: String, substring: String, replacement: String): String {
        val index = string.lastIndexOf(substring)
        if (index == -1)
            return string
        return string.substring(0, index) + replacement + string.substring(index + substring.length)
    }

    companion object {
        @Throws(ParseException::class)
        fun safeParseAnyTime(dateString: String): Date {

            // A ten-character value is read as a plain date at midnight GMT; anything else must
            // carry milliseconds and a numeric offset such as +0200 after the colon removal.
            val sdf = if (dateString.length == 10) {
                SimpleDateFormat("yyyy-MM-dd")
            } else {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            }
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            return sdf.parse(dateString)
        }
    }
}
