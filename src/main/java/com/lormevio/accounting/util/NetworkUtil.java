/*
 * Answers whether a network is connected by passing the application context from JZApp to
 * MoneyUtils.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.jz.JZApp;

public class NetworkUtil {

    /**
     * Whether the app's context has a connected network.
     */
    public static boolean isNetworkAvailable() {
        return MoneyUtils.isNetworkAvailable(JZApp.getAppContext());
    }
}
