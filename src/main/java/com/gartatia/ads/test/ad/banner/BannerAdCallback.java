/*
 * One callback type joining the banner view and ad-chance listener interfaces.
 */
package com.gartatia.ads.test.ad.banner;

import net.vallara.ads.expressad.AcbExpressAdView;

public interface BannerAdCallback extends AcbExpressAdView.AcbExpressAdViewListener,
        AcbExpressAdView.AdChanceListener {

}
