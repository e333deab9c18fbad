/*
 * Picks the browser package used to open a Custom Tab. It resolves the default handler of an http
 * link, then walks every activity that can view that link and keeps only those whose package also
 * answers the Custom Tabs service action. The default browser wins as soon as it is met; otherwise
 * the first capable browser in the query's order is returned.
 */
package com.ad.adcaffe.adview.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Finds a browser that can show a Custom Tab.
 */
public class CustomTabsHelper {
    /** The action a browser's Custom Tabs service answers to. */
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * The package of a browser that handles http links and serves Custom Tabs: the default browser
     * when it does, else the first such browser; null when there is none.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // The default handler, looked up only to recognise the preferred package while walking the
        // full list below.
        ResolveInfo preferred = pm.resolveActivity(view, 0);
        // If resolution yields no activity, or a package that is not among the browsers listed
        // below, no entry matches and the first capable browser is returned instead.
        String preferredPackage = preferred != null && preferred.activityInfo != null ? preferred.activityInfo.packageName : null;
        String first = null;
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            String pkg = info.activityInfo.packageName;
            // A browser that views links but has no Custom Tabs service is skipped, so it can
            // never be returned, even when it is the default.
            if (pm.resolveService(new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg), 0) == null) {
                continue;
            }
            if (pkg.equals(preferredPackage)) {
                return pkg;
            }
            // Only the first capable browser is kept, so query order decides the fallback when the
            // default is missing or unable.
            if (first == null) {
                first = pkg;
            }
        }
        // Null when no listed browser serves Custom Tabs, including when nothing handles http
        // links at all.
        return first;
    }
}
