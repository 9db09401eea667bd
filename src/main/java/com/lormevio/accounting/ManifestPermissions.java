/*
 * Groups permission name strings for two push-message services, each built from the app package
 * also held in BuildFlags.
 */
package com.lormevio.accounting;

public final class ManifestPermissions {
    public static final class PushPermissions {
        public static final String mipushReceivePermission = "com.jyjzb.permission.MIPUSH_RECEIVE";
        public static final String getuiServicePermission = "getui.permission.GetuiService.com.jyjzb";
    }
}
