/*
 * Copies the commit hash and two feature toggles from BuildFlags into mutable statics set when the
 * class initializes.
 */
package com.lormevio.accounting;

public class BuildDefaults {

    public static String commitHash = BuildFlags.commitHash;

    public static Boolean crashReportingEnabled = BuildFlags.crashReportingEnabled;

    public static Boolean debugLoggingEnabled = BuildFlags.debugLoggingEnabled;

}
