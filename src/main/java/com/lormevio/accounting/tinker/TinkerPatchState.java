/*
 * Holds one process-wide flag, volatile so a write on one thread is seen by reads on others.
 */
package com.lormevio.accounting.tinker;

/**
 * Whether an applied patch still waits for the process to restart.
 */
public class TinkerPatchState {

    private static volatile boolean pendingRestart;

    public static void markPendingRestart() {
        pendingRestart = true;
    }
}
