/*
 * Exposes build identity values copied from BuildFlags into mutable static fields when the class
 * initializes.
 */
package com.lormevio.accounting;

public class BaseBuildInfo {

    public static String commitHash = BuildFlags.commitHash;

    public static String buildType = BuildFlags.buildType;

    public static String appFlavor = BuildFlags.appFlavor;

    public static int versionCode = BuildFlags.versionCode;

    public static String versionName = BuildFlags.versionName;

}
