// Stand-in for the AWS Mobile Client SDK (com.amazonaws.mobile.client): UserState, the sign-in state.
package com.amazonaws.mobile.client;

public enum UserState {
    SIGNED_IN, GUEST, SIGNED_OUT
}
