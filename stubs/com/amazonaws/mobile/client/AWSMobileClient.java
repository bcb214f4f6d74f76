// Stand-in for the AWS Mobile Client SDK (com.amazonaws.mobile.client): AWSMobileClient, app-wide sign-in holding the AWS configuration; no network.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {

    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private volatile AWSConfiguration configuration;

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the configuration and reports the state: GUEST (unauthenticated identity) when the
     * configuration names a credentials provider, SIGNED_OUT otherwise.
     */
    public void initialize(Context context, AWSConfiguration awsConfiguration, Callback<UserStateDetails> callback) {
        if (context == null || awsConfiguration == null) {
            callback.onError(new IllegalArgumentException("initialize needs a context and a configuration"));
            return;
        }
        configuration = awsConfiguration;
        UserState userState = awsConfiguration.optJsonObject("CredentialsProvider") != null ? UserState.GUEST : UserState.SIGNED_OUT;
        callback.onResult(new UserStateDetails(userState));
    }

    /** The configuration given to initialize, or null before it. */
    public AWSConfiguration getConfiguration() {
        return configuration;
    }
}
