// Stand-in for the AWS Mobile Client SDK (com.amazonaws.mobile.config): AWSConfiguration, read from res/raw/awsconfiguration.json.
package com.amazonaws.mobile.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AWSConfiguration {

    private static final String CONFIG_NAME = "Default";

    private final JSONObject json;

    /** Reads the app's raw resource "awsconfiguration"; a missing or broken file throws. */
    public AWSConfiguration(Context context) {
        int resId = context.getResources().getIdentifier("awsconfiguration", "raw", context.getPackageName());
        if (resId == 0)
            throw new IllegalArgumentException("res/raw/awsconfiguration.json is missing");
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            json = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Cannot read awsconfiguration.json", e);
        }
    }

    /** A section (e.g. "S3TransferUtility"), or its "Default" entry when it has one; null when absent. */
    public JSONObject optJsonObject(String key) {
        JSONObject section = json.optJSONObject(key);
        return section == null || !section.has(CONFIG_NAME) ? section : section.optJSONObject(CONFIG_NAME);
    }
}
