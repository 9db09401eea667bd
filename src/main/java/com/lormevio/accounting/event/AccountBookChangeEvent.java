/*
 * Carries the user whose book changed. The constructor sets all three flags to true, so any
 * listener testing changed, refresh or success sees a change.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when the current account book or its data changed, after a switch, a sync or a merge.
 * Listeners read the same fact as changed, refresh or success.
 */
public class AccountBookChangeEvent {

    public final User user;

    public final boolean changed;

    public final boolean refresh;

    public final boolean success;

    public AccountBookChangeEvent(User user) {
        this.user = user;
        this.changed = true;
        this.refresh = true;
        this.success = true;
    }
}
