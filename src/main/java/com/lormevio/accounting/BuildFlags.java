/*
 * Holds fixed build settings: package, build type, flavor, version code and name, four config
 * strings that share one value, a library version, a commit hash and feature toggles.
 */
package com.lormevio.accounting;

public final class BuildFlags {
    public static final boolean debugEnabled = false;
    public static final String appPackage = "com.jyjzb";
    public static final String buildType = "release";
    public static final String appFlavor = "jyjzb";
    public static final int versionCode = 91;
    public static final String versionName = "3.2.1";
    public static final String pendingConfigA = "\u672a\u914d\u7f6e";
    public static final String pendingConfigB = "\u672a\u914d\u7f6e";
    public static final String pendingConfigC = "\u672a\u914d\u7f6e";
    public static final String pendingConfigD = "\u672a\u914d\u7f6e";
    public static final String libraryVersion = "2.5.0";
    public static final String commitHash = "7ad93fa";

    /**
     * Boxed Boolean fields are not compile-time constants, so other classes read them at run time.
     * javac copies the primitive and String values into the classes that reference them.
     */
    public static final Boolean analyticsEnabled = true;

    public static final Boolean crashReportingEnabled = false;

    public static final Boolean cloudSyncEnabled = true;

    public static final Boolean adsEnabled = true;

    public static final Boolean debugLoggingEnabled = false;

    /**
     * The parseBoolean call means this is not a constant expression, so javac does not inline it.
     */
    public static final boolean strictModeEnabled = Boolean.parseBoolean("false");
}
