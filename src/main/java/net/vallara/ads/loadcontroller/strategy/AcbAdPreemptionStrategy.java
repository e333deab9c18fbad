/*
 * Runs preemptive ad loading for a placement by putting every waterfall tier's tasks into one
 * shared dispatcher. When a task returns ads, they are passed on, the dispatcher's pending tasks
 * are cancelled, and the strategy records whether the best loaded CPM reaches the top tier CPM in
 * the config. When a round finishes, another round is scheduled after the configured gap unless
 * that mark was reached or the retry limit was hit; otherwise loading ends with the last error.
 */
package net.vallara.ads.loadcontroller.strategy;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbAdPreemptionStrategy extends AcbAdStrategy {
    private static final String TAG = "AcbAdPreemptionStrategy";

    /**
     * Preemption config
     */
    private AcbAdPlacementConfig.AcbPreemptionConfig preemptionConfig;
    /**
     * Reset on each prepareDispatcherList and overwritten after every successful load; true stops
     * further rounds.
     */
    private boolean isLoadedAdCPMHeighestInPool = false;

    public AcbAdPreemptionStrategy(@Nullable AcbAdPlacementConfig.AcbAdPoolConfig adPoolConfig, @Nullable AcbAdPlacementConfig.AcbPreemptionConfig config) {
        super(adPoolConfig, TAG);
        this.context = AcbApplicationHelper.getContext();
        this.preemptionConfig = config;
        this.requestType = "preemption";
    }

    public void reloadConfig(@Nullable AcbAdPlacementConfig.AcbAdPoolConfig config, @Nullable AcbAdPlacementConfig.AcbPreemptionConfig preemptionConfig){
        this.poolConfig = config;
        this.preemptionConfig = preemptionConfig;
    }

    @Override
    protected long getStartDelayInMs() {
        // Converts the configured seconds to milliseconds, e.g. 3 becomes 3000.
        return preemptionConfig.getStartDelayInSecond() * 1000;
    }

    @Override
    protected long getLoadTimeOut(int index) {
        return -1;
    }

    @Override
    public void handleTaskFinish(SingleVendorLoadTask task, List<AcbAd> ads, AcbError error, AcbTaskOperationListener taskOperationListener) {
        // Empty or null results are ignored, so a failed vendor task neither delivers ads nor
        // changes the flag.
        if (ads == null || ads.size() == 0) {
            return;
        }
        AcbLog.i(TAG, "SingleVendorLoadTask  onLoadFinish");
        AcbLog.d(TAG, "load Ad(" + task.getVendorConfig().name() + ") : " + ads);

        onAdLoaded(ads);

        dispatcherList.get(0).cleanAndCancelPendingTasks();

        float loadedMaxCPM = getMaxCPM(ads);
        // Example: loaded CPMs 2.5 and 4.0 against tier maxima 3.0 and 4.0 give 4.0 >= 4.0, so no
        // retry follows.
        isLoadedAdCPMHeighestInPool = loadedMaxCPM >= getMaxCPMInPoolConfig();
    }

    @Override
    protected boolean prepareDispatcherList() {
        configList = poolConfig.getWaterfallItemList();
        dispatcherList = new ArrayList<>();
        // All tiers share dispatcher index 0, which is why addTasksToDispatcher is always called
        // with 0.
        dispatcherList.add(new MixAdTaskDispatcher(1));
        isLoadedAdCPMHeighestInPool = false;
        boolean isCreateAnyTask = false;
        for (int i = 0; i < configList.size(); i++) {
            if (addTasksToDispatcher(context, 0, configList.get(i))) {
                isCreateAnyTask = true;
            }
        }

        // False when no tier produced a task, e.g. for an empty waterfall list.
        return isCreateAnyTask;
    }

    private float getMaxCPMInPoolConfig() {
        // With no usable tiers this stays 0, and since getMaxCPM also starts at 0, any successful
        // load then counts as highest.
        float maxCPM = 0;

        if (configList != null) {
            for (AcbAdPlacementConfig.WaterfallItemConfig config : configList) {
                if (config.getParallelList().size() > 0) {
                    // only the first parallel item of each tier is considered
                    maxCPM = Math.max(config.getParallelList().get(0).getCpmInfo(), maxCPM);
                }
            }
        }

        return maxCPM;
    }

    private float getMaxCPM(List<AcbAd> ads) {
        if (ads == null) {
            return 0;
        }

        float maxCPM = 0;

        for (AcbAd acbAd: ads) {
            AcbLog.i(TAG, "Get Max Cpm = " + acbAd.getCpmInfo());
            maxCPM = Math.max(acbAd.getCpmInfo(), maxCPM);
        }

        return maxCPM;
    }

    @Override
    protected void handleRoundFinished() {
        AcbLog.d(TAG, "handleRoundFinished");
        // The flag reflects only the most recent successful load, not the best load across rounds.
        if (!isLoadedAdCPMHeighestInPool && currentRound < preemptionConfig.getMaxRetryNumber()) {
            delayStartRound(preemptionConfig.getRoundGapInSecond() * 1000);
        } else {
            onAdLoadFinished(lastError);
        }
    }
}
