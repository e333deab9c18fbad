/*
 * Singleton manager that binds the generic AcbAdManager to the EXPRESS ad type. It builds one
 * AcbExpressAdLoader per placement, supplies no test-mode fake, and narrows the mixed ad lists it
 * is given to the express ads they contain.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Manager of express (banner) placements; AcbExpressAdView fetches and loads through it.
 */
public class AcbExpressAdManager extends AcbAdManager {
    private static AcbExpressAdManager expressMgr;

    /**
     * Creates the single instance lazily; synchronized so two threads calling first at once cannot
     * create two managers.
     */
    public static synchronized AcbExpressAdManager getInstance() {
        if (expressMgr == null) {
            expressMgr = new AcbExpressAdManager();
        }
        return expressMgr;
    }

    private AcbExpressAdManager() {
        super(AcbAdType.EXPRESS);
    }

    @Override
    public AcbExpressAdLoader createLoaderWithPlacement(String placement) {
        return new AcbExpressAdLoader(placement);
    }

    /** There is no fake express ad; test-mode fakes are null and AcbExpressAdView skips them. */
    @Override
    protected AcbAd createFakeAd(String placement) {
        return null;
    }

    @Override
    @MainThread
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        // Entries that are not AcbExpressAd are dropped without notice, so the result can be
        // shorter than the input, and an empty input gives an empty list.
        List<AcbExpressAd> expressAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbExpressAd) {
                expressAds.add((AcbExpressAd) ad);
            }
        }
        // Unchecked cast: callers must ask for AcbExpressAd or a supertype, or a later read of the
        // list fails with ClassCastException.
        return (List<T>) expressAds;
    }
}
