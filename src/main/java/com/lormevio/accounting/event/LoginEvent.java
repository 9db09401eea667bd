/*
 * Holds the user and a logout flag that starts false, so an event counts as a login until
 * setLogout(true); setLogout returns this so it can be chained when the event is posted.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when the current user signed in, was updated or, with setLogout(true), signed out.
 */
public class LoginEvent {

    public final User user;

    private boolean logout;

    public LoginEvent(User user) {
        this.user = user;
    }

    public LoginEvent setLogout(boolean logout) {
        this.logout = logout;
        return this;
    }

    public boolean isLogin() {
        return !logout;
    }
}
