/*
 * Posts a new AccountSyncEvent on the bus from JZApp.getEBus(), reaching whatever is subscribed to
 * that event.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.event.AccountSyncEvent;
import com.lormevio.accounting.jz.JZApp;

/**
 * Tells the fund account screens to load their accounts again after a sync.
 */
public class AccountRefresher {

    public static void refresh(Context context) {
        JZApp.getEBus().post(new AccountSyncEvent());
    }
}
