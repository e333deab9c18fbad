// Plain stand-in for Baidu's (Mobads) ad SDK: the app's SDK setup. After init() the SDK's
// requests are made for that app id; before it, every request fails.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.text.TextUtils;

public class BDAdConfig {
    /** The app id of the last init(), or null before any. */
    static volatile String appsid;
    private final String id;

    private BDAdConfig(String id) {
        this.id = id;
    }

    public void init() {
        if (!TextUtils.isEmpty(id)) {
            appsid = id;
        }
    }

    public static class Builder {
        private String appsid;

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(appsid);
        }
    }
}
