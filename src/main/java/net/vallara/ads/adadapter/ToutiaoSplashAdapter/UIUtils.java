/*
 * Reports screen width and height in dp, dividing pixel sizes by the display density.
 */
package net.vallara.ads.adadapter.ToutiaoSplashAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes in dp for the express size of a Toutiao splash request.
 */
class UIUtils {
    static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: 1080 px wide at density 3.0 gives 360.0 dp.
        return dm.widthPixels / dm.density;
    }

    /**
     * Height of the activity's screen in dp; the whole screen's when there is no activity.
     */
    static float getHeight(Activity activity) {
        // An activity's resources reflect its own configuration; without one, the system resources
        // supply the device display's metrics.
        DisplayMetrics dm = (activity != null ? activity.getResources() : Resources.getSystem()).getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
