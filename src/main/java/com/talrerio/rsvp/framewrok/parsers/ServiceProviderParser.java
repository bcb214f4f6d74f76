/*
 * Builds a ServiceProvider from JSON in this order: contact details, profile picture url, pricing,
 * address, website and description, then its category through ServiceProviderCategoryParser, then
 * an optional list of photo urls. Everything runs in one try block, so the first exception stops
 * parsing and is only logged. The caller gets the model filled up to that point. A null from the
 * cache makes the first setter throw, leaving the result null.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.talrerio.rsvp.framewrok.models.ServiceProviderCategory;
import com.monkeytechy.framework.parsers.GeneralParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProviderParser extends GeneralParser<ServiceProvider> {
    @Override
    public ServiceProvider parseToSingle(JSONObject jsonObject) throws JSONException, InstantiationException, IllegalAccessError {
        ServiceProvider provider = null;
        try {
            provider = getObjectFromCache(jsonObject);
            provider.setName(safeParseString(jsonObject, "name"));
            provider.setEmail(safeParseString(jsonObject, "email"));
            provider.setPhone(safeParseString(jsonObject, "phone"));
            // profile_pic_url must be an object whose "url" holds the picture address. If the key
            // is absent or null, getJSONObject throws, and the business offer, prices, category
            // and photos are never set.
            JSONObject json_profile_url = jsonObject.getJSONObject("profile_pic_url");
            provider.setProfilePicUrl(safeParseString(json_profile_url, "url"));
            provider.setBuisnessOffer(safeParseString(jsonObject, "buisness_offer"));
            provider.setMinPrice(safeParseInt(jsonObject, "min_price"));
            provider.setMaxPrice(safeParseInt(jsonObject, "max_price"));
            provider.setPriceCategory(safeParseString(jsonObject, "price_category"));
            provider.setAddress(safeParseString(jsonObject, "address"));
            provider.setWebsite(safeParseString(jsonObject, "website"));
            provider.setDescription(safeParseString(jsonObject, "description"));

            // An absent category object ends parsing here. The nested parser catches its own
            // failures and returns what it has, so the provider can receive a null or partly
            // filled category.
            JSONObject catObj = jsonObject.getJSONObject("service_provider_category");
            ServiceProviderCategory category = new ServiceProviderCategoryParser().parseToSingle(catObj);
            provider.setCategory(category);

            // Photos are optional: when the key is absent or null, setPhotos is not called at all,
            // while an empty array sets an empty list.
            if (jsonObject.has("service_provider_photos") && !jsonObject.isNull("service_provider_photos")) {
                JSONArray serviceProviderPhotosObj = jsonObject.getJSONArray("service_provider_photos");
                ArrayList<String> urls = new ArrayList<>();
                JSONObject photoObj = null;
                for (int i = 0; i < serviceProviderPhotosObj.length(); i++) {
                    // The cast expects every array element to be an object. Any other element
                    // throws ClassCastException, which the outer catch logs, so setPhotos is never
                    // called.
                    photoObj = (JSONObject) serviceProviderPhotosObj.get(i);
                    // Elements lacking image_url, or whose image has no url, are skipped. For
                    // three photos where the second has a null url, the list holds two urls.
                    if (photoObj.has("image_url") && !photoObj.isNull("image_url")) {
                        JSONObject imageObj = photoObj.getJSONObject("image_url");
                        if (imageObj.has("url") && !imageObj.isNull("url")) {
                            urls.add(safeParseString(imageObj, "url"));
                        }
                    }
                }
                provider.setPhotos(urls);
            }


        } catch (Exception e) {
            Log.d("ERROR:", e.getMessage());
        }
        return provider;
    }

    /**
     * An absent key or a JSON null gives null, and an unreadable value gives an empty string.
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
        return ServiceProvider.class;
    }
}
