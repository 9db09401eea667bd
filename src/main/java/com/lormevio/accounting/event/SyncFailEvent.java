/*
 * Carries a failed sync's user, code and message to listeners; isError is true on every instance,
 * and the other fields come straight from the constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when a sync of the user failed, with the error code (0 when there is none) and message.
 */
public class SyncFailEvent extends SyncEvent {

    public final User user;

    public final int code;

    public final String message;

    public final boolean isError = true;

    public SyncFailEvent(User user, int code, String message) {
        this.user = user;
        this.code = code;
        this.message = message;
    }
}
