// Stand-in for the AWS Mobile Client SDK (com.amazonaws.mobile.client): Callback, the result of an asynchronous call.
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
