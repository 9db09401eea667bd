/*
 * Checked exception with an optional message, so callers must declare or catch it.
 */
package com.lormevio.accounting.exception;

/**
 * A charge that a stream needs does not exist.
 */
public class ChargeNotFoundException extends Exception {

    public ChargeNotFoundException() {
    }

    public ChargeNotFoundException(String message) {
        super(message);
    }
}
