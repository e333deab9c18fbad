// Plain stand-in for Kuaishou's ad SDK: its init call and its load manager. The network fills
// every request of an initialised SDK for a position id above 0 and has no ad for any other;
// results arrive posted on the main thread. Ads are plain solid-colour views, nothing fetched.
package com.kwad.sdk.api;

import android.content.Context;
import android.text.TextUtils;

public final class KsAdSDK {
    private static volatile String appId;

    private KsAdSDK() {
    }

    /** Initialises the SDK for an app; false, and nothing changed, for an empty app id. */
    public static synchronized boolean init(Context context, String appId) {
        if (context == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        KsAdSDK.appId = appId;
        return true;
    }

    static boolean isInitialized() {
        return appId != null;
    }

    public static KsLoadManager getLoadManager() {
        return KsAdNetwork.INSTANCE;
    }
}
