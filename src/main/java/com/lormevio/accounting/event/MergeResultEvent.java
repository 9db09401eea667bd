/*
 * Holds only whether the merge succeeded.
 */
package com.lormevio.accounting.event;

/**
 * Result of merging the data of the local user into the signed-in account.
 */
public class MergeResultEvent {

    public final boolean success;

    public MergeResultEvent(boolean success) {
        this.success = success;
    }
}
