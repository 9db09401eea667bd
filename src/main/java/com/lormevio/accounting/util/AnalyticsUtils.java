/*
 * Every method ends in one Stat.onEvent call. recordEvent and logEvent are other names for
 * onEvent, and trackEvent is another name for onEventValue.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import com.youyu.yystat.Stat;

/**
 * Hands the app's analytics events on to Stat.
 */
public class AnalyticsUtils {

    public static void onEvent(Context context, String eventId, String label) {
        Stat.onEvent(context, eventId, label);
    }

    public static void recordEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void logEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    /**
     * An event with one key/value attached, e.g. the url of the ad that was tapped.
     */
    public static void onEventValue(Context context, String eventId, String label, String key, String value) {
        // The pair is folded into the label with spaces: label "ad", key "url", value "x" becomes
        // "ad url=x".
        onEvent(context, eventId, label + " " + key + "=" + value);
    }

    public static void trackEvent(Context context, String eventId, String label, String key, String value) {
        onEventValue(context, eventId, label, key, value);
    }
}
