/*
 * Immutable event naming the user whose sync is starting, set once at construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when a sync of the user starts.
 */
public class SyncStartEvent extends SyncEvent {

    public final User user;

    public SyncStartEvent(User user) {
        this.user = user;
    }
}
