/*
 * Holds only the status code.
 */
package com.lormevio.accounting.event;

/**
 * Result of loading the service data: status 0 when it is there, 1 when it failed.
 */
public class StatusEvent {

    public final int status;

    public StatusEvent(int status) {
        this.status = status;
    }
}
