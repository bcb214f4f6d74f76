/*
 * Fills a cached ServiceProviderCategory from JSON with name, icon and cover urls, months before
 * event, two flags and average price. ServiceProviderParser calls it for each provider's nested
 * category. Any exception is logged, and the partly filled model, or null, is returned.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.ServiceProviderCategory;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProviderCategoryParser extends GeneralParser<ServiceProviderCategory> {
    /**
     * Despite the declared throws clause, every exception is caught inside and only logged.
     */
    @Override
    public ServiceProviderCategory parseToSingle(JSONObject jsonObject) throws JSONException, InstantiationException, IllegalAccessError {
        ServiceProviderCategory category = null;
        try {
            // Setters run in order, so a failure partway keeps the earlier fields set. A null from
            // the cache makes the first setter throw, and null is returned.
            category = getObjectFromCache(jsonObject);
            category.setName(safeParseString(jsonObject, "name"));
            category.setIconUrl(safeParseString(jsonObject, "icon_url"));
            category.setCoverUrl(safeParseString(jsonObject, "cover_url"));
            category.setMonthsBeforeEvent(safeParseInt(jsonObject, "months_before_event"));
            category.setIsEasyToGive(safeParseBoolean(jsonObject, "is_easy_to_give"));
            category.setIsPlaceRelated(safeParseBoolean(jsonObject, "is_place_related"));
            category.setAveragePrice(safeParseInt(jsonObject, "avarage_price"));
        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return category;
    }

    /**
     * An absent key or a JSON null gives null, and an unreadable value gives an empty string,
     * distinguishing the two for callers.
     */
    @Override
    public String safeParseString(JSONObject jo, String name) throws JSONException {
        if (jo.isNull(name)) {
            return null;
        }
        try {
            return jo.getString(name);
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected Class getType() {
        return ServiceProviderCategory.class;
    }
}
