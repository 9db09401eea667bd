/*
 * Holds the three values a sign-in reply carries and exposes them read-only; no code in the class
 * sets them.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.db.User;

/**
 * What a sign-in gives: the registered user, the app id and the access token.
 */
public class LoginData {

    private User user;
    private String appid;
    private String accesstoken;

    public User getUser() {
        return user;
    }

    public String getAppId() {
        return appid;
    }

    public String getAccessToken() {
        return accesstoken;
    }
}
