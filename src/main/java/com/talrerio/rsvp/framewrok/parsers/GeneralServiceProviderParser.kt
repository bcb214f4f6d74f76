/*
 * Builds a GeneralServiceProvider from JSON on top of the object getObjectFromCache returns.
 * Scalars are filled with the safeParse helpers, and the nested category and provider go through
 * their own parsers. Any exception is logged, and the object is returned as far as it was filled.
 */
package com.talrerio.rsvp.framewrok.parsers

import android.util.Log

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.GeneralServiceProvider
import com.monkeytechy.framework.parsers.GeneralParser

import org.json.JSONException
import org.json.JSONObject

class GeneralServiceProviderParser : GeneralParser<GeneralServiceProvider>() {

    override protected fun getType(): Class<*> {
        return GeneralServiceProvider::class.java
    }

    @Throws(JSONException::class)
    override fun parseToSingle(jo: JSONObject): GeneralServiceProvider? {
        var temp: GeneralServiceProvider? = null
        try {
            temp = getObjectFromCache(jo)
            temp.status = safeParseInt(jo, "status")
            temp.price = safeParseInt(jo, "price")
            temp.customServiceProviderName = safeParseString(jo, "custom_service_provider_name")
            temp.phone = safeParseString(jo, "phone")
            temp.setIsPartOfPlace(safeParseBoolean(jo, "is_part_of_place")!!)
            // The category is parsed only when its id equals UserManager.placeCategory; a category
            // object without an id makes getLong throw, which also skips service_provider below.
            if (jo.has("service_provider_category") && !jo.isNull("service_provider_category") && jo.getJSONObject("service_provider_category").getLong("id") == UserManager.placeCategory)
                temp.serviceProviderCategory = ServiceProviderCategoryParser().parseToSingle(jo.getJSONObject("service_provider_category"))

            if (jo.has("service_provider") && !jo.isNull("service_provider"))
                temp.serviceProvider = ServiceProviderParser().parseToSingle(jo.getJSONObject("service_provider"))

        } catch (e: Exception) {
            Log.d("ERROR:", e.message ?: "")
        }

        return temp
    }

    override fun safeParseString(jo: JSONObject, name: String): String? {
        // An absent key or a JSON null gives null; an unreadable value gives an empty string.
        if (jo.isNull(name)) {
            return null
        }
        return try {
            jo.getString(name)
        } catch (e: Exception) {
            ""
        }

    }
}
