// Plain stand-in for Baidu's (Mobads) ad SDK: what the app lets the SDK read; the stand-in reads neither.
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {
    static volatile boolean readDeviceId;
    static volatile boolean appList;

    public static void setPermissionReadDeviceID(boolean allowed) {
        readDeviceId = allowed;
    }

    public static void setPermissionAppList(boolean allowed) {
        appList = allowed;
    }
}
