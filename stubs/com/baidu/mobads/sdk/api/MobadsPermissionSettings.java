// Plain stand-in for Baidu's (Mobads) ad SDK: what the app lets the SDK read; the stand-in keeps and reads neither.
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {
    public static void setPermissionReadDeviceID(boolean allowed) {
    }

    public static void setPermissionAppList(boolean allowed) {
    }
}
