/*
 * Callbacks for one splash show; AcbSplashAdManager.show passes them to the SplashLoadStrategy
 * that runs that show.
 */
package net.vallara.ads.splash;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.utils.AcbError;

/**
 * Events of one splash show. A failure is reported at most once and never after a display.
 */
public interface AcbSplashAdListener {
    void onAdDisplayed(AcbSplashAd ad);

    void onAdFailed(AcbError error);

    void onAdClick(AcbSplashAd ad);

    void onAdDismissed(AcbSplashAd ad);
}
