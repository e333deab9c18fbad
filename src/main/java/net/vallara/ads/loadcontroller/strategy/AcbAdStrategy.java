/*
 * Loads ads for one pool config in rounds, with every step on the controller handler. startLoad
 * posts startRound, which rebuilds one MixAdTaskDispatcher per waterfall group and runs them one
 * after another through startDispatcher and onDispatcherFinished. Each dispatcher drives its
 * SingleVendorLoadTask objects. Their bid and load results come back as posted runnables to
 * onBidFinished and onTaskFinished, which set lastError and call handleTaskFinish. After the last
 * dispatcher, handleRoundFinished either posts another round or calls onAdLoadFinished, which
 * cancels everything and then tells the listener. The status check in each step makes late
 * callbacks, posted rounds and timeouts after a cancel do nothing, and late ads are released.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.annotation.ControllerThread;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdUtils;

/**
 * Round-based waterfall load of one pool config. Each round runs one dispatcher per waterfall
 * group, in priority order: a group loads up to its parallelCount vendors at a time and is given
 * up after its loadTimeoutInMillisecond. Bidding vendors of a group bid first; the group then loads
 * in CPM order, without the vendors whose bid failed. After a round, up to maxExtraRound more rounds
 * start, each after roundGapInMillisecond. Every step runs on the controller handler; the owner
 * cancels the strategy once it has enough ads.
 * Subclasses change the rounds through getStartDelayInMs, getLoadTimeOut, prepareDispatcherList,
 * handleTaskFinish and handleRoundFinished.
 */
public class AcbAdStrategy {
    /**
     * startLoad needs IDLE, and every posted step checks for RUNNING, so any other status drops
     * them.
     */
    public enum StrategyStatus {
        IDLE, RUNNING, DESTROYED
    }

    /**
     * Told on the controller thread. onLoadFinished comes once per startLoad, unless cancelled.
     */
    public interface AcbAdStrategyListener {
        void onAdLoaded(AcbAdStrategy strategy, List<AcbAd> ads);

        void onLoadFinished(AcbAdStrategy strategy, AcbError error);
    }

    protected Context context;
    /**
     * Logged as strategy_type.
     */
    protected String requestType = "waterfall";
    protected AcbAdPlacementConfig.AcbAdPoolConfig poolConfig;
    /**
     * Replaced by prepareDispatcherList at the start of every round; entry i matches dispatcher i,
     * which getLoadTimeOut relies on.
     */
    protected List<AcbAdPlacementConfig.WaterfallItemConfig> configList = new ArrayList<>();
    /**
     * Rebuilt every round; the list order is the run order, and onDispatcherFinished finds the
     * next dispatcher by indexOf.
     */
    protected List<MixAdTaskDispatcher> dispatcherList = new ArrayList<>();
    /**
     * Rounds started so far in this load; 1 during the first round.
     */
    protected int currentRound;
    /**
     * The latest task error of this load; reported when the load ends without enough ads.
     */
    protected AcbError lastError;

    private final String tag;
    private final Handler handler;
    private StrategyStatus status = StrategyStatus.IDLE;
    private AcbAdStrategyListener listener;
    /**
     * 0 until setLoadStrategyConfig is called, which means a single round.
     */
    private int maxExtraRound;
    private int roundGapInMillisecond;
    /**
     * Copied into each task when the task is built, so a change applies from the next round's
     * tasks on.
     */
    private String waterfallId;
    private int strategyId;

    /**
     * One shared instance, so delayStartRound and cancel can take a queued round start back out
     * with removeCallbacks.
     */
    private final Runnable startRoundRunnable = new Runnable() {
        @Override
        public void run() {
            startRound();
        }
    };

    public AcbAdStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, String tag) {
        this.poolConfig = poolConfig;
        this.tag = tag;
        this.context = AcbApplicationHelper.getContext();
        // All posts in this class go through this handler, so strategy and dispatcher state is
        // only touched on one thread. That includes the tasks' result hand-offs and the group
        // timeouts.
        this.handler = AcbHandlerManager.getInstance().getControllerHandler();
    }

    /**
     * Extra rounds and their gap; a null config means no extra round.
     */
    public void setLoadStrategyConfig(AcbAdPlacementConfig.AcbLoadStrategyConfig config) {
        // Example: a null config gives 0 extra rounds and a gap of 0, so the load ends after its
        // first round.
        maxExtraRound = config == null ? 0 : config.getMaxExtraRound();
        roundGapInMillisecond = config == null ? 0 : config.getRoundGapInMillisecond();
    }

    /**
     * The ad-server request id and strategy id handed to every adapter of the following loads.
     */
    public void setRequestInfo(String waterfallId, int strategyId) {
        this.waterfallId = waterfallId;
        this.strategyId = strategyId;
    }

    /**
     * Starts a load when idle; the first round starts after getStartDelayInMs.
     */
    @ControllerThread
    public void startLoad(AcbAdStrategyListener listener) {
        // A second call while running is ignored, so the running load keeps its listener.
        if (status != StrategyStatus.IDLE) {
            return;
        }
        this.listener = listener;
        status = StrategyStatus.RUNNING;
        // Reset so handleRoundFinished counts the rounds of this load afresh.
        currentRound = 0;
        lastError = null;
        delayStartRound(getStartDelayInMs());
    }

    /**
     * Stops the load without telling the listener; running vendor loads are cancelled.
     */
    @ControllerThread
    public void cancel() {
        // Only a running load goes back to IDLE, which lets the strategy be started again later.
        if (status == StrategyStatus.RUNNING) {
            status = StrategyStatus.IDLE;
        }
        // With the listener gone and status no longer RUNNING, ads that arrive later are released
        // in onAdLoaded.
        listener = null;
        handler.removeCallbacks(startRoundRunnable);
        cancelDispatchers();
    }

    protected long getStartDelayInMs() {
        return 0;
    }

    /**
     * Timeout of the dispatcher at index, -1 for none: the group's loadTimeoutInMillisecond.
     */
    protected long getLoadTimeOut(int index) {
        // Example: with two groups, index 2 gives -1. A dispatcher only posts a timeout for a
        // value above 0, so 0 or -1 lets the group run until its tasks end.
        if (configList != null && index < configList.size()) {
            return configList.get(index).getLoadTimeoutInMillisecond();
        }
        return -1;
    }

    /**
     * One dispatcher per waterfall group, with the group's parallel count. Returns false when no
     * group produced a task.
     */
    protected boolean prepareDispatcherList() {
        // A null poolConfig gives an empty list, so no task is created and startRound ends the
        // load.
        configList = poolConfig == null ? new ArrayList<AcbAdPlacementConfig.WaterfallItemConfig>() : poolConfig.getWaterfallItemList();
        dispatcherList = new ArrayList<>();
        boolean isCreateAnyTask = false;
        for (int i = 0; i < configList.size(); i++) {
            // The dispatcher must be in the list first, because addTasksToDispatcher looks it up
            // by index i.
            dispatcherList.add(new MixAdTaskDispatcher(configList.get(i).getParallelCount()));
            // A group with no vendors still keeps its dispatcher, which finishes at once when it
            // is started.
            if (addTasksToDispatcher(context, i, configList.get(i))) {
                isCreateAnyTask = true;
            }
        }
        return isCreateAnyTask;
    }

    /**
     * Called for every finished task, after lastError took the task's error. Ads may be null or
     * empty. The base hands loaded ads to the owner.
     */
    public void handleTaskFinish(SingleVendorLoadTask task, List<AcbAd> ads, AcbError error, AcbTaskOperationListener taskOperationListener) {
        if (ads != null && !ads.isEmpty()) {
            onAdLoaded(ads);
        }
    }

    /**
     * Another round starts after the gap while extra rounds remain. Example: maxExtraRound 1 gives
     * two rounds at most. Otherwise loading finishes with the last error.
     */
    protected void handleRoundFinished() {
        // currentRound is 1 after the first round. With maxExtraRound 0, 1 <= 0 fails and the load
        // ends. With 2, rounds 2 and 3 start, and 3 <= 2 then ends it.
        if (currentRound <= maxExtraRound) {
            delayStartRound(roundGapInMillisecond);
        } else {
            onAdLoadFinished(lastError);
        }
    }

    /**
     * Adds one task per vendor of the group to the dispatcher at dispatcherIndex. Returns true if
     * any task was created.
     */
    protected boolean addTasksToDispatcher(Context context, int dispatcherIndex, AcbAdPlacementConfig.WaterfallItemConfig config) {
        // The dispatcher at dispatcherIndex must already be in dispatcherList.
        MixAdTaskDispatcher dispatcher = dispatcherList.get(dispatcherIndex);
        boolean created = false;
        for (AcbVendorConfig vendorConfig : config.getVendorList()) {
            dispatcher.addTask(new SingleVendorLoadTask(context, vendorConfig, config));
            created = true;
        }
        return created;
    }

    protected void onAdLoaded(List<AcbAd> ads) {
        // Ads that arrive after a cancel or finish are released here instead of reaching the
        // owner.
        if (status == StrategyStatus.RUNNING && listener != null) {
            listener.onAdLoaded(this, ads);
        } else {
            AcbAdUtils.releaseAds(ads);
        }
    }

    protected void delayStartRound(long delayMillis) {
        // Removing first keeps at most one round start queued.
        handler.removeCallbacks(startRoundRunnable);
        // Nothing is posted unless the load is running; Math.max turns a negative delay into 0.
        if (status == StrategyStatus.RUNNING) {
            handler.postDelayed(startRoundRunnable, Math.max(0, delayMillis));
        }
    }

    /**
     * Ends the whole load; the listener hears it once.
     */
    protected void onAdLoadFinished(AcbError error) {
        // Makes the finish happen once: cancel sets status to IDLE, so any later call returns
        // here.
        if (status != StrategyStatus.RUNNING) {
            return;
        }
        // Kept in a local because cancel sets listener to null.
        AcbAdStrategyListener l = listener;
        cancel();
        AcbLog.logGEAd("[" + tag + ":finish] " + getPlacementName() + " rounds=" + currentRound + " error=" + error);
        if (l != null) {
            l.onLoadFinished(this, error);
        }
    }

    private void startRound() {
        // A round posted before a cancel can still run; it stops here.
        if (status != StrategyStatus.RUNNING) {
            return;
        }
        // Ends the previous round's dispatchers, their timeouts and tasks, before the lists are
        // replaced.
        cancelDispatchers();
        if (!prepareDispatcherList()) {
            // Nothing to load: code 2 (empty waterfall) unless an earlier round failed.
            onAdLoadFinished(lastError != null ? lastError : AcbAdError.createError(2));
            return;
        }
        // Counted only once the round has something to load, so an empty waterfall does not count
        // as a round.
        currentRound++;
        AcbLog.logGEAd("[" + tag + ":round] placement_name=" + getPlacementName() + " strategy_type=" + requestType
                + " current_round=" + currentRound);
        startDispatcher(0);
    }

    private void startDispatcher(int index) {
        if (status != StrategyStatus.RUNNING) {
            return;
        }
        // Example: with three groups, index 3 ends the round.
        if (index >= dispatcherList.size()) {
            handleRoundFinished();
            return;
        }
        // A group that ends at once, such as one with no tasks, calls back through
        // onDispatcherFinished and starts the next index before this call returns.
        dispatcherList.get(index).start(getLoadTimeOut(index));
    }

    private void onDispatcherFinished(MixAdTaskDispatcher dispatcher) {
        // A dispatcher of an earlier round is no longer in the list and gives -1, so it cannot
        // move the current round on.
        int index = dispatcherList.indexOf(dispatcher);
        if (index >= 0) {
            startDispatcher(index + 1);
        }
    }

    private void cancelDispatchers() {
        if (dispatcherList != null) {
            for (MixAdTaskDispatcher dispatcher : dispatcherList) {
                dispatcher.cancel();
            }
        }
    }

    private String getPlacementName() {
        // Empty for logging when there is no pool config.
        return poolConfig == null ? "" : poolConfig.getPlacementName();
    }

    /**
     * Runs the tasks of one group: bids first (all at once), then loads, at most parallelCount at a
     * time, in list order. Finishes when no task is left or the timeout passes (which cancels the
     * tasks still running).
     */
    public class MixAdTaskDispatcher {
        /**
         * At least 1; see the constructor.
         */
        private final int parallelCount;
        /**
         * Tasks that have not started loading, in load order. Bidding tasks stay here too, until
         * their bid fails or they start loading.
         */
        private final List<SingleVendorLoadTask> pendingTasks = new ArrayList<>();
        /**
         * Tasks still waiting for their bid; while any remain, no load starts in this group.
         */
        private final List<SingleVendorLoadTask> biddingTasks = new ArrayList<>();
        /**
         * Tasks whose load has started and not ended; runNext keeps its size at parallelCount or
         * below.
         */
        private final List<SingleVendorLoadTask> runningTasks = new ArrayList<>();
        private boolean started;
        /**
         * Set by finish or cancel; after it, results are dropped and their ads released.
         */
        private boolean finished;
        /**
         * Vendor of the group's latest loaded ads; handed to bidders that won a bid but never loaded.
         */
        private AcbVendorConfig winVendorConfig;

        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    AcbLog.logGEAd("[" + tag + ":group timeout] " + getPlacementName());
                    // Running and pending tasks are cancelled first, so their late results are
                    // dropped and the next group starts without them.
                    cancelTasks();
                    finish();
                }
            }
        };

        private final Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                runNext();
            }
        };

        public MixAdTaskDispatcher(int parallelCount) {
            // Example: a parallelCount of 0 or -3 becomes 1, so a group always loads at least one
            // vendor at a time.
            this.parallelCount = Math.max(1, parallelCount);
        }

        void addTask(SingleVendorLoadTask task) {
            // This back reference is how the task's posted results reach onBidFinished and
            // onTaskFinished.
            task.dispatcher = this;
            pendingTasks.add(task);
        }

        /**
         * Drops the tasks that have not started loading; running loads go on.
         */
        public void cleanAndCancelPendingTasks() {
            // Each task is cancelled with the group's latest winner, so a bidder that won without
            // loading can be told who won.
            for (SingleVendorLoadTask task : pendingTasks) {
                task.cancel(winVendorConfig);
            }
            pendingTasks.clear();
            biddingTasks.clear();
            // Posted, so a caller inside handleTaskFinish completes before the group may finish.
            handler.post(checkRunnable);
        }

        void start(long timeoutMillis) {
            if (started) {
                return;
            }
            started = true;
            // Only a positive timeout is posted; getLoadTimeOut gives -1 past the end of the
            // config list.
            if (timeoutMillis > 0) {
                handler.postDelayed(timeoutRunnable, timeoutMillis);
            }
            // biddingTasks is a subset of pendingTasks, and the bidders keep their place there
            // until the CPM sort.
            for (SingleVendorLoadTask task : pendingTasks) {
                if (task.getVendorConfig().isBidding()) {
                    biddingTasks.add(task);
                }
            }
            if (biddingTasks.isEmpty()) {
                runNext();
                return;
            }
            for (SingleVendorLoadTask task : new ArrayList<>(biddingTasks)) {
                task.startBid();
            }
        }

        void cancel() {
            // Set first, so results already posted are dropped by the finished checks.
            finished = true;
            handler.removeCallbacks(timeoutRunnable);
            handler.removeCallbacks(checkRunnable);
            cancelTasks();
        }

        private void cancelTasks() {
            // Copied before the lists are cleared, so they are already empty while each
            // task.cancel runs.
            List<SingleVendorLoadTask> tasks = new ArrayList<>(runningTasks);
            tasks.addAll(pendingTasks);
            runningTasks.clear();
            pendingTasks.clear();
            biddingTasks.clear();
            for (SingleVendorLoadTask task : tasks) {
                task.cancel(winVendorConfig);
            }
        }

        private void onBidFinished(SingleVendorLoadTask task, AcbError error) {
            // The remove fails for a task that is no longer bidding, for example after
            // cleanAndCancelPendingTasks, and its result is dropped.
            if (finished || !biddingTasks.remove(task)) {
                return;
            }
            // The sort waits for the last bid, so every bidder's CPM is settled before the load
            // order is set.
            if (biddingTasks.isEmpty()) {
                sortPendingTasksByCpm();
            }
            if (error != null) {
                // A failed bid ends the vendor's task for this round.
                pendingTasks.remove(task);
                // Going through onTaskFinished records the error in lastError and lets
                // handleTaskFinish see the failure; the task was never in runningTasks.
                onTaskFinished(task, null, error, task.bidListener);
            } else {
                // runNext returns at once while other bids are still out.
                runNext();
            }
        }

        private void onTaskFinished(SingleVendorLoadTask task, List<AcbAd> ads, AcbError error, AcbTaskOperationListener taskListener) {
            // Ads of a group that already finished or was cancelled are released, not reported.
            if (finished) {
                AcbAdUtils.releaseAds(ads);
                return;
            }
            runningTasks.remove(task);
            if (error != null) {
                lastError = error;
            } else if (ads == null || ads.isEmpty()) {
                // A "success" without ads counts as no fill.
                lastError = AcbAdError.createError(20);
            } else {
                // A task with ads becomes the group's winner for loss notices to bidders cancelled
                // later.
                winVendorConfig = task.getVendorConfig();
            }
            // handleTaskFinish runs before runNext, so if it calls cleanAndCancelPendingTasks, no
            // further load starts here.
            handleTaskFinish(task, ads, error, taskListener);
            runNext();
        }

        private void runNext() {
            // Returns while bids are out, so no load starts before the CPM order is set.
            if (finished || status != StrategyStatus.RUNNING || !biddingTasks.isEmpty()) {
                return;
            }
            // Example: with parallelCount 2 and tasks A, B and C, A and B start. When A ends,
            // onTaskFinished removes it and this loop starts C.
            while (runningTasks.size() < parallelCount && !pendingTasks.isEmpty()) {
                SingleVendorLoadTask task = pendingTasks.remove(0);
                runningTasks.add(task);
                task.startLoad();
            }
            // Both lists empty means every task has ended, which also covers a group that had no
            // tasks.
            if (runningTasks.isEmpty() && pendingTasks.isEmpty()) {
                finish();
            }
        }

        private void finish() {
            if (finished) {
                return;
            }
            finished = true;
            // The timeout is removed so it cannot fire for a group that already finished.
            handler.removeCallbacks(timeoutRunnable);
            onDispatcherFinished(this);
        }

        /**
         * After the bids, each group's vendors are ordered by CPM, highest first (a bidding vendor's
         * CPM is its bid). Groups keep their order; equal CPMs keep the list order.
         */
        private void sortPendingTasksByCpm() {
            // groups holds each task's itemConfig once, in first-seen order, and the comparator
            // keeps that order before it compares CPM.
            final List<AcbAdPlacementConfig.WaterfallItemConfig> groups = new ArrayList<>();
            for (SingleVendorLoadTask task : pendingTasks) {
                if (!groups.contains(task.itemConfig)) {
                    groups.add(task.itemConfig);
                }
            }
            Collections.sort(pendingTasks, new Comparator<SingleVendorLoadTask>() {
                @Override
                public int compare(SingleVendorLoadTask o1, SingleVendorLoadTask o2) {
                    int group = groups.indexOf(o1.itemConfig) - groups.indexOf(o2.itemConfig);
                    if (group != 0) {
                        return group;
                    }
                    // The arguments are swapped to put the highest first: CPMs 1.5 and 3.0 end up
                    // as 3.0, then 1.5.
                    return Float.compare(o2.getVendorConfig().getCpmInfo(), o1.getVendorConfig().getCpmInfo());
                }
            });
        }
    }

    /**
     * One vendor of a waterfall group. A bidding vendor first bids through
     * SingleVendorBidPriceExecutor, and the adapter that won the bid then loads through
     * SingleVendorLoadExecutor; other vendors only load. Results are handed to the controller thread.
     */
    public class SingleVendorLoadTask {
        private final Context taskContext;
        private final AcbVendorConfig vendorConfig;
        private final AcbAdPlacementConfig.WaterfallItemConfig itemConfig;
        /**
         * Taken from the strategy when the task is built, so a later setRequestInfo does not
         * change a task that already exists.
         */
        private final String taskWaterfallId;
        private final int taskStrategyId;
        /**
         * Set by addTask; a task never added to a dispatcher drops its results.
         */
        private MixAdTaskDispatcher dispatcher;
        private SingleVendorBidPriceExecutor bidExecutor;
        private SingleVendorLoadExecutor loadExecutor;
        /**
         * Set by cancel; results posted after it are dropped, and loaded ads are released.
         */
        private boolean canceled;

        private final AcbTaskOperationListener bidListener = new AcbTaskOperationListener() {
            @Override
            public void onSucceeded(AcbTaskExecutor task) {
                postBidFinished(null);
            }

            @Override
            public void onFailed(AcbTaskExecutor task, AcbError error) {
                // A failure without an error still gets one, because onBidFinished treats a null
                // error as a won bid.
                postBidFinished(error == null ? AcbAdError.createError(90) : error);
            }
        };

        private final AcbTaskOperationListener loadListener = new AcbTaskOperationListener() {
            @Override
            public void onSucceeded(AcbTaskExecutor task) {
                // This listener is only given to a SingleVendorLoadExecutor in startLoad, so the
                // cast holds.
                postLoadFinished(((SingleVendorLoadExecutor) task).getLoadedAds(), null);
            }

            @Override
            public void onFailed(AcbTaskExecutor task, AcbError error) {
                postLoadFinished(null, error);
            }
        };

        SingleVendorLoadTask(Context context, AcbVendorConfig vendorConfig, AcbAdPlacementConfig.WaterfallItemConfig itemConfig) {
            this.taskContext = context;
            this.vendorConfig = vendorConfig;
            this.itemConfig = itemConfig;
            this.taskWaterfallId = waterfallId;
            this.taskStrategyId = strategyId;
        }

        public AcbVendorConfig getVendorConfig() {
            return vendorConfig;
        }

        void startBid() {
            bidExecutor = new SingleVendorBidPriceExecutor(taskContext, vendorConfig, taskWaterfallId, taskStrategyId);
            bidExecutor.start(bidListener);
        }

        void startLoad() {
            // A bidder loads through the adapter its bid produced. Vendors without a bidExecutor,
            // or whose bid left no adapter, get a new executor built from the config.
            AcbAdAdapter bidAdapter = bidExecutor == null ? null : bidExecutor.getAdAdapter();
            if (bidAdapter != null) {
                loadExecutor = new SingleVendorLoadExecutor(bidAdapter);
            } else {
                loadExecutor = new SingleVendorLoadExecutor(taskContext, vendorConfig, taskWaterfallId, taskStrategyId);
            }
            loadExecutor.start(loadListener);
        }

        /**
         * A won bid that never loads still holds its adapter: it is told the winning vendor (for
         * its loss notice, may be null) and cancelled.
         */
        void cancel(AcbVendorConfig winVendorConfig) {
            canceled = true;
            // A started load is cancelled; a task that only bid goes to the branch below.
            if (loadExecutor != null) {
                loadExecutor.cancel();
            } else if (bidExecutor != null) {
                // Read before the executor is cancelled, so the bid's result as it stood decides
                // whether the adapter gets a loss notice.
                boolean bidWon = bidExecutor.getStatus() == AcbTaskOperationStatus.SUCCEEDED;
                bidExecutor.cancel();
                AcbAdAdapter adapter = bidExecutor.getAdAdapter();
                if (bidWon && adapter != null) {
                    adapter.setWinVendorConfig(winVendorConfig);
                    adapter.cancel();
                }
            }
        }

        private void postBidFinished(final AcbError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the controller thread, where canceled and the dispatcher state are
                    // also changed.
                    if (!canceled && dispatcher != null) {
                        dispatcher.onBidFinished(SingleVendorLoadTask.this, error);
                    }
                }
            });
        }

        private void postLoadFinished(final List<AcbAd> ads, final AcbError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled && dispatcher != null) {
                        dispatcher.onTaskFinished(SingleVendorLoadTask.this, ads, error, loadListener);
                    } else {
                        // Ads of a cancelled task are released so they are not left with no owner.
                        AcbAdUtils.releaseAds(ads);
                    }
                }
            });
        }
    }
}
