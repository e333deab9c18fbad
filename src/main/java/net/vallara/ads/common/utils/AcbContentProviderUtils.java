/*
 * Wraps ContentResolver.call with the global application context so callers always get a bundle
 * back, even when the provider is missing or throws.
 */
package net.vallara.ads.common.utils;

import android.net.Uri;
import android.os.Bundle;

public class AcbContentProviderUtils {

    /**
     * Calls the provider behind the uri through ContentResolver.call. Never returns null: a failed
     * call or a null result gives an empty bundle.
     */
    public static Bundle call(Uri uri, String method, String arg, Bundle extras) {
        Bundle result = null;
        try {
            // Needs AcbApplicationHelper.init() first; otherwise getContext() is null and the
            // resulting exception is caught like any other failure.
            result = AcbApplicationHelper.getContext().getContentResolver().call(uri, method, arg, extras);
        } catch (Exception e) {
            AcbLog.e("AcbContentProviderUtils", "call " + method + " on " + uri + " failed: " + e);
        }
        return result != null ? result : new Bundle();
    }
}
