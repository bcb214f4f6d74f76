/*
 * Builds a Guest from JSON, reusing a cached instance or creating one, then filling contact, RSVP,
 * relation, table and scheduling fields in a fixed order. Relation objects come from
 * GuestRelatiobCache by id, and table ids are pulled from nested table records with Gson. Dates
 * use safeParseDate, which drops the last colon and chooses a pattern by length. An exception
 * while filling is logged and stops the remaining fields, and the partly filled guest is still
 * returned.
 */
package com.talrerio.rsvp.framewrok.parsers

import com.talrerio.rsvp.framewrok.caches.GuestRelatiobCache
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.TableData
import com.google.gson.Gson
import com.monkeytechy.framework.parsers.GeneralParser

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class GuestParser : GeneralParser<Guest>() {

    override protected fun getType(): Class<*> {
        return Guest::class.java
    }

    @Throws(JSONException::class)
    override fun parseToSingle(jo: JSONObject): Guest? {
        var myObj: Guest? = null

        try {
            myObj = getObjectFromCache(jo)
            // A null from the cache means no stored instance, so a fresh Guest is used; only an
            // exception from the lookup makes the method return null.
            if (myObj == null)
                myObj = Guest()
        } catch (e: Exception) {
            Timber.d(e.message)
            return null
        }

        try {
            myObj!!.name = safeParseString(jo, "name")
            myObj.invitedCount = safeParseInt(jo, "invited_count")
            myObj.approvedCount = safeParseInt(jo, "approved_count")
            myObj.phone = safeParseString(jo, "phone")
            // Both a missing and an empty phone become Guest.NO_NUMBER, so callers never see null
            // or "" here.
            if (myObj.phone.isNullOrEmpty())
                myObj.phone = Guest.NO_NUMBER
            myObj.side = safeParseInt(jo, "side")
            myObj.customSideNote = safeParseString(jo, "free_side")
            // safeParseLong gives 0 for an absent or unreadable id, and the relation cache is then
            // asked for id 0.
            myObj.guestRelationId = safeParseLong(jo, "guest_relation_id")
            myObj.guestRelation = GuestRelatiobCache.getInstance().getObjectById(myObj.guestRelationId)
            myObj.freeGuestRelation = safeParseString(jo, "guest_relation_free_text")

            myObj.rsvpStatus = safeParseInt(jo, "rsvp_status")
            // If safeParseBoolean yields null, !! throws and every field after this one keeps its
            // previous value.
            myObj.isSmsable = safeParseBoolean(jo, "is_smsable")!!
            myObj.isCallable = safeParseBoolean(jo, "is_callable")!!
            if (jo.has("caller_remark") && !jo.isNull("caller_remark")) {
                myObj.callerRemark = safeParseString(jo, "caller_remark")
            }
            if (jo.has("created_at") && !jo.isNull("created_at")) {
                myObj.createdAt = safeParseDate(jo, "created_at")
            }
            if (jo.has("updated_at") && !jo.isNull("updated_at")) {
                myObj.updatedAt = safeParseDate(jo, "updated_at")
            }

            if (jo.has("phone_rounds") && !jo.isNull("phone_rounds")) {
                myObj.phoneRound = safeParseInt(jo, "phone_rounds")
            }

            if (jo.has("event_guest_tables") && !jo.isNull("event_guest_tables")) {
                // Each array element is turned back into a string and read by Gson as TableData,
                // keeping only tableNameId. A two-element array gives two ids in array order, and
                // any failure sets tableId to null.
                myObj.tableId = try {
                    val ja = jo.getJSONArray("event_guest_tables")

                    (Array(ja.length()) { 0 }).also { result ->
                        for (i in 0 until ja.length()) {
                            result[i] = Gson().fromJson(ja.get(i).toString(), TableData::class.java).tableNameId
                        }
                    }
                } catch (e: Exception) {
                    null
                }
            }

            // A JSON null clears tableNumber explicitly, while an absent key leaves a cached value
            // in place.
            if (jo.has("table_number")) {
                myObj.tableNumber = if (!jo.isNull("table_number")) jo.getInt("table_number") else null
            }

            if (jo.has("guest_comment") && !jo.isNull("guest_comment")) {
                myObj.guestComment = safeParseString(jo, "guest_comment")
            }

            if (jo.has("is_call_scheduled") && !jo.isNull("is_call_scheduled")) {
                myObj.isCallScheduled = safeParseBoolean(jo, "is_call_scheduled")
                Timber.tag("CallScheduled").d("${myObj.name} - ${myObj.isCallScheduled}")
            }
        } catch (e: Exception) {
            Timber.d(e.message)
        }

        return myObj
    }

    override fun safeParseString(jo: JSONObject, name: String): String? {
        return if (jo.isNull(name)) {
            null
        } else try {
            jo.getString(name)
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * An absent key yields Date(0); a present value that cannot be parsed after the colon removal
     * yields null.
     */
    override fun safeParseDate(jo: JSONObject, name: String): Date? {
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
     * Swaps only the final match, so "a:b:c" with ":" and "" becomes "a:bc"; when there is no
     * match the input is returned unchanged.
     */
    internal fun replaceLast(string: String, substring: String, replacement: String): String {
        val index = string.lastIndexOf(substring)
        return if (index == -1)
            string
        else
            string.substring(0, index) + replacement + string.substring(index + substring.length)
    }

    override fun safeParseLong(jo: JSONObject, name: String): Long {
        // Starts at 0 and keeps it when getLong throws, so an absent, null or non-numeric value
        // all read as 0.
        var result: Long = 0
        try {
            result = jo.getLong(name)
        } catch (e: Exception) {
        }

        return result
    }

    companion object {
        @Throws(ParseException::class)
        fun safeParseAnyTime(dateString: String): Date {

            // A ten-character value is read as a date at midnight GMT; longer values need
            // milliseconds and an offset in +hhmm form.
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
