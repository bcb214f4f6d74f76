/*
 * Turns a JSON object into an AppVersionModel whose market version comes from the "android" key.
 */
package com.talrerio.rsvp.framewrok.parsers;

import android.util.Log;

import com.talrerio.rsvp.framewrok.models.AppVersionModel;
import com.monkeytechy.framework.parsers.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionParser extends GeneralParser<AppVersionModel> {

    @Override
    public AppVersionModel parseToSingle(JSONObject jsonObject) throws IllegalAccessError {
        AppVersionModel appVersionModel = new AppVersionModel();
        // When the "android" key is missing, the JSONException is logged under the model's simple
        // class name. The model is still returned, with its market version never set.
        try {
            appVersionModel.setMarketVersion(jsonObject.getString("android"));
        } catch (JSONException e) {
            Log.e(getType().getSimpleName(), e.getMessage());
        }
        return appVersionModel;
    }

    @Override
    protected Class getType() {
        return AppVersionModel.class;
    }
}
