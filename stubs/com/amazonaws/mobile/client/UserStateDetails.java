// Stand-in for the AWS Mobile Client SDK (com.amazonaws.mobile.client): UserStateDetails, the state reported by initialize.
package com.amazonaws.mobile.client;

public class UserStateDetails {

    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
