/*
 * Keeps, for each placement, weak references to the ads handed out. Every hand-out through
 * addWatchedAd first prunes the placement's list via getUnreleasedAdCount and warns when earlier
 * ads are still alive and unreleased; only then does it append the new ones. Pruning happens only
 * during those calls.
 */
package net.vallara;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Watches the ads handed to the app, per placement, to find those never released. Ads are held
 * weakly; each new hand-out first drops released or collected ads and logs how many of the
 * placement's earlier ads are still alive and not released. Main thread only.
 */
public class UnreleasedAdWatcher {
    private static final String TAG = "UnreleasedAdWatcher";
    private static UnreleasedAdWatcher instance;

    /**
     * Placement keys stay in the map even after their lists have been pruned to empty.
     */
    private final Map<String, List<WeakReference<AcbAd>>> watchedAds = new HashMap<>();

    public static synchronized UnreleasedAdWatcher getInstance() {
        if (instance == null) {
            instance = new UnreleasedAdWatcher();
        }
        return instance;
    }

    private UnreleasedAdWatcher() {
    }

    public void addWatchedAd(String placement, List<AcbAd> ads) {
        // A null or empty batch neither prunes the list nor logs anything.
        if (ads == null || ads.isEmpty()) {
            return;
        }
        // Counted before the new ads are added, so only earlier hand-outs are reported. Example: 3
        // watched, 1 released and 1 collected, leaves 1, so it warns "has 1"; then 2 new ones
        // bring the list to 3.
        int unreleased = getUnreleasedAdCount(placement);
        if (unreleased > 0) {
            AcbLog.w(TAG + ": " + placement + " has " + unreleased + " ads handed out earlier and not released");
        }
        List<WeakReference<AcbAd>> list = watchedAds.get(placement);
        if (list == null) {
            list = new ArrayList<>();
            watchedAds.put(placement, list);
        }
        for (AcbAd ad : ads) {
            list.add(new WeakReference<>(ad));
        }
    }

    /**
     * Number of the placement's handed-out ads still alive and not released.
     */
    public int getUnreleasedAdCount(String placement) {
        List<WeakReference<AcbAd>> list = watchedAds.get(placement);
        if (list == null) {
            return 0;
        }
        Iterator<WeakReference<AcbAd>> it = list.iterator();
        while (it.hasNext()) {
            AcbAd ad = it.next().get();
            // Collected and released ads are removed, so the list size is the unreleased count.
            if (ad == null || ad.isReleased()) {
                it.remove();
            }
        }
        return list.size();
    }
}
