/*
 * Turns one ad placement's configuration map into typed settings objects that ad loaders read
 * through getters. createPlacementConfig builds the placement, and its loadConfig pulls nested
 * maps such as preload, preemption, loadStrategy, standby and the waterfall pool, handing each to
 * a nested config class. The vendor common config is built first and passed down into every vendor
 * entry of the pool, so all entries share the placement-wide sizes, caching flags and policy. The
 * pool keeps waterfall groups sorted by ascending priority, each holding vendors sorted by
 * descending CPM, and it lets a server-supplied vendor be inserted into or removed from the head
 * of the waterfall at run time. Missing or out-of-range values fall back to defaults or are
 * clamped rather than rejected.
 */
package net.vallara.ads.loadcontroller;

import android.os.Build;

import androidx.annotation.NonNull;

import com.ad.adcaffe.network.AdCaffeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * Holds the parsed settings for a single placement; loadConfig fills every field once during
 * construction and the placement's own fields have no setters, so an instance reflects the map it
 * was built from.
 */
public class AcbAdPlacementConfig {

    public String getStrategyId() {
        return strategyId;
    }

    private String placementName;

    private boolean packageFilter;

    public boolean isPackageFilter() {
        return packageFilter;
    }

    private boolean preloadOnlyInWifi;

    public boolean isPreloadOnlyInWifi() {
        return preloadOnlyInWifi;
    }

    /**
     * 展示优先级抢占设置
     */
    private AcbPreemptionConfig preemptionConfig;

    public AcbPreemptionConfig getPreemptionConfig() {
        return preemptionConfig;
    }

    /**
     * 广告位加载策略
     */
    private AcbLoadStrategyConfig loadStrategyConfig;

    public AcbLoadStrategyConfig getLoadStrategyConfig() {
        return loadStrategyConfig;
    }

    /**
     * Because it is protected, subclasses can supply their own loadConfig, loadPoolConfig or
     * getAcbVendorCommonConfig; loadConfig runs inside this constructor, so such an override
     * executes before the subclass's own field initializers.
     */
    protected AcbAdPlacementConfig(String type, String placementName, Map<String, ?> config) {
        this.placementName = placementName;

        loadConfig(type, this.placementName, config);
    }

    /**
     * Returns null for a null or empty map, so callers must treat null as no placement; any
     * non-empty map yields a config even if it has none of the known keys, in which case every
     * setting takes its default.
     */
    public static AcbAdPlacementConfig createPlacementConfig(String adsType, String placementName, Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        }
        return new AcbAdPlacementConfig(adsType, placementName, config);
    }

    public boolean isDeDup() {
        return deDup;
    }

    public float getBidPriceMultiplier() {
        return bidPriceMultiplier;
    }

    public boolean isLoaderDeDuplicate() {
        return loaderDeDuplicate;
    }

    public boolean isStrictMinShowTime() {
        return strictMinShowTime;
    }

    public AcbAdPoolConfig getPoolConfig() {
        return poolConfig;
    }

    public AcbPreloadConfig getPreloadConfig() {
        return preloadConfig;
    }

    public AcbVendorCommonConfig getVendorCommonConfig() {
        return vendorCommonConfig;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getTagid() {
        return tagid;
    }

    public AcbStandbyConfig getStandbyConfig() {
        return standbyConfig;
    }

    /**
     * 获取广告位通用的 vendor 配置
     *
     * @return 对应的配置
     */
    protected AcbVendorCommonConfig getAcbVendorCommonConfig(String type, Map<String, ?> config) {
        // Overridable hook; its result is later handed to loadPoolConfig, so whatever a subclass
        // returns here reaches every vendor entry of the pool.
        return new AcbVendorCommonConfig(type, config);
    }

    public int getAdServerTimeoutInMillisecond() {
        return adServerTimeoutInMillisecond;
    }

    public ShowPreemptionConfig getShowPreemptionConfig() {
        return showPreemptionConfig;
    }

    public boolean isPreloadHigherCpm() {
        return preloadHigherCpm;
    }

    /**
     * Assigned only for express placements; for any other type loadConfig leaves this field null.
     */
    @NonNull
    public AcbExprssAdAutoRefreshConfig getAutoRefresh() {
        return autoRefreshConfig;
    }

    public String getSwitchAnimationStyle() {
        return switchAnimationStyle;
    }

    public boolean needCompressImage() {
        return needCompressImage;
    }

    private String switchAnimationStyle;
    private boolean needCompressImage;
    private String strategyId;
    private String tagid;
    private AcbPreloadConfig preloadConfig;
    private AcbVendorCommonConfig vendorCommonConfig;
    private AcbStandbyConfig standbyConfig;
    private boolean deDup;
    private boolean loaderDeDuplicate;
    private boolean strictMinShowTime;
    private AcbAdPoolConfig poolConfig;
    private int adServerTimeoutInMillisecond;
    private float bidPriceMultiplier;
    private ShowPreemptionConfig showPreemptionConfig;
    private AcbExprssAdAutoRefreshConfig autoRefreshConfig;
    private boolean preloadHigherCpm;

    /**
     * Reads every placement-level key from the map, using the AcbMapUtils fallback for each absent
     * key; vendorCommonConfig must be assigned before loadPoolConfig runs, because the pool passes
     * it to every vendor entry it builds.
     */
    protected void loadConfig(String type, String placementName, Map<String, ?> placementConfig) {
        // DISABLE_HIGHER_CPM_FEATURE is true, so the short-circuit makes preloadHigherCpm false
        // whatever the map says.
        preloadHigherCpm = !DISABLE_HIGHER_CPM_FEATURE && AcbMapUtils.optBoolean(placementConfig, false, "preloadHigherCpm");

        bidPriceMultiplier = AcbMapUtils.optFloat(placementConfig, 1.0f, "bidPriceMultiplier");
        AcbLog.i("bidPriceMultiplier", "bidPriceMultiplier  " + bidPriceMultiplier);
        // A missing preload map yields a null preloadConfig, which is exactly what isPreload and
        // the three strategy checks test for.
        preloadConfig = AcbPreloadConfig.createPreloadConfig(AcbMapUtils.getMap(placementConfig, "preload"));
        // Preemption, load strategy and standby objects are always constructed, even when their
        // sub-map is absent, so their getters never return null.
        preemptionConfig = new AcbPreemptionConfig(AcbMapUtils.getMap(placementConfig, "preemption"));
        loadStrategyConfig = new AcbLoadStrategyConfig(AcbMapUtils.getMap(placementConfig, "loadStrategy"));
        vendorCommonConfig = getAcbVendorCommonConfig(type, placementConfig);
        standbyConfig = new AcbStandbyConfig(AcbMapUtils.getMap(placementConfig, "standby"));
        // The whole placement map, not a sub-map, is the pool source; loadWaterfallConfigList
        // reads its waterfall list directly.
        poolConfig = loadPoolConfig(placementName, placementConfig, vendorCommonConfig);
        deDup = AcbMapUtils.optBoolean(placementConfig, false, "deDuplicate");
        loaderDeDuplicate = AcbMapUtils.optBoolean(placementConfig, false, "loaderDeDuplicate");
        // DISABLE_EXTRA_LOAD_FEATURE is false, so these two flags come from the map and are false
        // when absent; were the constant true, both would be forced on.
        preloadOnlyInWifi = DISABLE_EXTRA_LOAD_FEATURE || AcbMapUtils.optBoolean(placementConfig, false, "preloadOnlyInWifi");
        packageFilter = DISABLE_EXTRA_LOAD_FEATURE || AcbMapUtils.optBoolean(placementConfig, false, "packageFilter");
        // Unlike the other flags, strictMinShowTime defaults to true when the key is absent.
        strictMinShowTime = AcbMapUtils.optBoolean(placementConfig, true, "strictMinShowTime");
        // These four settings are read only for express placements; for any other type they keep
        // Java defaults, null references and false.
        if (type.equals(AcbAdType.EXPRESS.getPlcType())) {
            autoRefreshConfig = AcbExprssAdAutoRefreshConfig.createAutoRefreshConfig(AcbMapUtils.getMap(placementConfig, "autoRefresh"));
            switchAnimationStyle = AcbMapUtils.optString(placementConfig, "SwitchStyle1", "switchAnimationStyle");
            needCompressImage = AcbMapUtils.optBoolean(placementConfig, false, "needCompressImage");
            showPreemptionConfig = new ShowPreemptionConfig(AcbMapUtils.getMap(placementConfig, "showPreemption"));
        }

        // Defaults to -1 when absent and is not clamped, so any negative value from the map passes
        // through unchanged.
        adServerTimeoutInMillisecond = AcbMapUtils.optInteger(placementConfig, -1, "adServerTimeoutInMillisecond");

        // Both ids are also read from the same map into vendorCommonConfig, so the two copies
        // start equal; only the vendor common copy has setters.
        tagid = AcbMapUtils.optString(placementConfig, "", "tagid");
        strategyId = AcbMapUtils.optString(placementConfig, "", "strategyId");
    }

    /**
     * Overridable hook that builds the pool from the full placement map and the shared vendor
     * common config.
     */
    protected AcbAdPoolConfig loadPoolConfig(String placementName, Map<String, ?> poolConfig, AcbVendorCommonConfig vendorCommonConfig) {
        return new AcbAdPoolConfig(poolConfig, placementName, vendorCommonConfig);
    }

    @Override
    public String toString() {
        // Prints only the preload, pool and flag fields; sizes, ids, timeouts and the other
        // settings are left out.
        return super.toString() +
                ": { \n" +
                "\tpreload=" + preloadConfig + "\n" +
                "\tpoolConfig=" + poolConfig + "\n" +
                "\tdeDuplicate=" + deDup  + "\n" +
                "\tloaderDeDuplicate=" + loaderDeDuplicate  + "\n" +
                "\tpreloadOnlyInWifi=" + preloadOnlyInWifi  + "\n" +
                "\tpackageFilter=" + packageFilter  + "\n" +
                "\tstrictMinShowTime=" + strictMinShowTime  + "\n" +
                "}";
    }

    /**
     * Compile-time switch: when true, preloadOnlyInWifi and packageFilter are forced on regardless
     * of the map.
     */
    private static final boolean DISABLE_EXTRA_LOAD_FEATURE = false;

    /**
     * True, which keeps preloadHigherCpm false for every placement.
     */
    private static final boolean DISABLE_HIGHER_CPM_FEATURE = true;

    /**
     * False, so AcbStandbyConfig.isEnabled follows the map's enable key.
     */
    private static final boolean DISABLE_STANDBY_AD_FEATURE = false;

    /**
     * Decides whether value is excluded using two prefix lists read from prefixedConfig, compared
     * case-insensitively through English upper-casing. A non-empty prefix+Filter list acts as an
     * allow list: value is kept only if it starts with some entry. Otherwise a non-empty
     * prefix+Exception list acts as a block list. Example with prefix osVersion and value 10.0:
     * filter [9, 10] keeps it, filter [11] excludes it, and with no filter, exception [1] excludes
     * it because 10.0 starts with 1.
     */
    private static boolean isExcludedVendor(Map<String, ?> prefixedConfig, String prefix, String value) {
        String filterKey = prefix + "Filter";
        String exceptionKey = prefix + "Exception";
        String compareTo = value.toUpperCase(Locale.ENGLISH);
        List<?> prefixedFilter = AcbMapUtils.getList(prefixedConfig, filterKey);
        List<?> prefixedException = AcbMapUtils.getList(prefixedConfig, exceptionKey);
        // The filter list wins: once it is non-empty the exception list is never consulted.
        if (prefixedFilter != null && prefixedFilter.size() > 0) {
            for (Object itemObject : prefixedFilter) {
                // Non-string entries are skipped and can neither keep nor exclude the value.
                if (itemObject instanceof String) {
                    String item = ((String) itemObject).toUpperCase(Locale.ENGLISH);
                    if (compareTo.startsWith(item)) {
                        return false;
                    }
                }
            }
            // No filter prefix matched, so the value is excluded.
            return true;
        }
        if (prefixedException != null && prefixedException.size() > 0) {
            for (Object itemObject : prefixedException) {
                if (itemObject instanceof String) {
                    String item = ((String) itemObject).toUpperCase(Locale.ENGLISH);
                    if (compareTo.startsWith(item)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // With both lists absent or empty nothing is excluded.
        return false;
    }

    /**
     * True whenever a preload map was present, whatever strategy it names.
     */
    public boolean isPreload() {
        return preloadConfig != null;
    }

    /**
     * A preload map with a missing or unknown strategy string counts as SESSION, because
     * Strategy.get falls back to it.
     */
    public boolean isSessionStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.SESSION;
    }

    public boolean isAppStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.APP;
    }

    public boolean isInitativeStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.INITIATIVE;
    }

    /**
     * Settings shared by all vendor entries of one placement: precache flags, click delay, policy,
     * ids, and for four placement types the ad sizes and flash button setup.
     */
    public static class AcbVendorCommonConfig {
        private boolean isPreCacheIcon;
        private boolean isPreCacheImage;
        private boolean isPreCacheVideo;
        private int delayClickableInMillisSecond;
        private AcbPolicyConfig policyConfig;

        public String getTagId() {
            return tagId;
        }

        public void setTagId(String tagId) {
            this.tagId = tagId;
        }

        public String getStrategyId() {
            return strategyId;
        }

        public void setStrategyId(String strategyId) {
            this.strategyId = strategyId;
        }

        private String tagId;
        private String strategyId;

        public boolean isPreCacheIcon() {
            return isPreCacheIcon;
        }

        public boolean isPreCacheImage() {
            return isPreCacheImage;
        }

        public boolean isPreCacheVideo() {
            return isPreCacheVideo;
        }

        public int getDelayClickableInMillisSecond() {
            return delayClickableInMillisSecond;
        }

        public AcbPolicyConfig getPolicyConfig() {
            return policyConfig;
        }

        /**
         * Raw placement type string; WaterfallItemConfig compares it with the splash type to
         * choose a default load timeout.
         */
        private String placementType;

        public String getPlacementType() {
            return placementType;
        }

        /**
         * Set only for rewarded video, interstitial, express and splash types, like adStrategySize
         * and flashBubbleConfig; null for all others.
         */
        private AcbVendorConfig.AdSize adSize;

        public AcbVendorConfig.AdSize getAdSize() {
            return adSize;
        }

        private AcbVendorConfig.AdSize adStrategySize;

        public AcbVendorConfig.AdSize getAdStrategySize() {
            return adStrategySize;
        }

        private AcbVendorConfig.FlashBubbleConfig flashBubbleConfig;

        public AcbVendorConfig.FlashBubbleConfig getFlashBubbleConfig() {
            return flashBubbleConfig;
        }

        /**
         * 构造器
         *
         * @param config map结构的相关配置
         */
        public AcbVendorCommonConfig(String type, Map<String, ?> config) {
            this.placementType = type;
            isPreCacheIcon = AcbMapUtils.optBoolean(config, false, "preCacheIcon");
            isPreCacheImage = AcbMapUtils.optBoolean(config, false, "preCacheImage");
            isPreCacheVideo = AcbMapUtils.optBoolean(config, false, "preCacheVideo");
            // Defaults to 0 when absent; negative values are not clamped here.
            delayClickableInMillisSecond = AcbMapUtils.optInteger(config, 0, "delayClickableInMillisSecond");
            policyConfig = AcbPolicyConfig.createPolicyConfig(AcbMapUtils.getMap(config, "policy"));
            tagId = AcbMapUtils.optString(config, "", "tagid");
            strategyId = AcbMapUtils.optString(config, "", "strategyId");

            // Only these four types get sizes and flash button settings; other types leave adSize,
            // adStrategySize and flashBubbleConfig null.
            if (type.equals(AcbAdType.REWARDED_VIDEO.getPlcType())
                    || type.equals(AcbAdType.INTERSTITIAL.getPlcType())
                    || type.equals(AcbAdType.EXPRESS.getPlcType())
                    || type.equals(AcbAdType.SPLASH.getPlcType())) {
                Map<String, ?> size = AcbMapUtils.getMap(config, "size");
                // Fallbacks used when the size map exists but a key is missing or negative: width
                // 320 for interstitial and 300 otherwise, height 480 for express and 250
                // otherwise.
                int defaultWidth = type.equals(AcbAdType.INTERSTITIAL.getPlcType()) ? 320 : 300;
                int defaultHeight = type.equals(AcbAdType.EXPRESS.getPlcType()) ? 480 : 250;
                // Without a size map the ad size is 300 by 250 for every type, not the per-type
                // fallbacks. Example: an express placement with size {width: -5} gets width 300
                // and height 480, while the same placement with no size map gets 300 by 250.
                int width = 300, height = 250;
                if (size != null) {
                    width = AcbMapUtils.optInteger(size, defaultWidth, "width");
                    if (width < 0) {
                        width = defaultWidth;
                    }
                    height = AcbMapUtils.optInteger(size, defaultHeight, "height");
                    if (height < 0) {
                        height = defaultHeight;
                    }
                }
                adSize = new AcbVendorConfig.AdSize(width, height);

                // The strategy size starts from the screen dimensions reported by AdCaffeManager,
                // which are kept only when no size map is given.
                int screenWidth = AdCaffeManager.getInstance(AcbApplicationHelper.getContext()).getScreenWidth();
                int screenHeight = AdCaffeManager.getInstance(AcbApplicationHelper.getContext()).getScreenHeight();
                int widthStrategy = screenWidth, heightStrategy = screenHeight;
                // With a size map it reads the same keys and fallbacks as adSize, so the two sizes
                // differ only by the screen fallback and the minimums applied below.
                if (size != null) {
                    widthStrategy = AcbMapUtils.optInteger(size, defaultWidth, "width");
                    if (widthStrategy < 0) {
                        widthStrategy = defaultWidth;
                    }
                    heightStrategy = AcbMapUtils.optInteger(size, defaultHeight, "height");
                    if (heightStrategy < 0) {
                        heightStrategy = defaultHeight;
                    }
                }

                // Minimums of 250 wide and 300 tall. Example: size {width: 200, height: 100} gives
                // adSize 200 by 100 but adStrategySize 250 by 300.
                if (widthStrategy < 250) {
                    widthStrategy = 250;
                }
                if (heightStrategy < 300) {
                    heightStrategy = 300;
                }

                adStrategySize = new AcbVendorConfig.AdSize(widthStrategy, heightStrategy);

                // Flash button settings fall back to enabled, no bubble, animation count -1 and
                // interval 1000 when their keys are absent.
                Map<String, ?> flashConfig = AcbMapUtils.getMap(config, "flashButton");
                flashBubbleConfig = new AcbVendorConfig.FlashBubbleConfig();
                flashBubbleConfig.setEnable(AcbMapUtils.optBoolean(flashConfig, true, "enable"));
                flashBubbleConfig.setNeedBubble(AcbMapUtils.optBoolean(flashConfig, false, "needBubble"));
                flashBubbleConfig.setAnimationCount(AcbMapUtils.optInteger(flashConfig, -1, "animationCount"));
                flashBubbleConfig.setAnimationInterval(AcbMapUtils.optInteger(flashConfig, 1000, "animationInterval"));
            }
        }

        @Override
        public String toString() {
            // Prints only the precache flags and click delay, not sizes, ids or policy.
            return "AcbvendorCommonConfig{" +
                    "isPreCacheIcon=" + isPreCacheIcon +
                    ", isPreCacheImage=" + isPreCacheImage +
                    ", isPreCacheVideo=" + isPreCacheVideo +
                    ", delayClickableInMillisSecond=" + delayClickableInMillisSecond +
                    '}';
        }
    }

    /**
     * Ordered waterfall of vendor groups for one placement. It is built once from the map, then
     * changed at run time by addServerAdVendorConfig, removeServerAdVendorConfig and
     * clearWaterfallList, all acting on the same list that getWaterfallItemList returns.
     */
    public static class AcbAdPoolConfig {
        public AcbAdPoolConfig(Map<String, ?> poolConfig, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            // Assigned before loadConfig because loadAdListConfig builds every vendor entry with
            // this field rather than a parameter.
            this.placementName = placementName;
            loadConfig(poolConfig, placementName, vendorCommonConfig);
        }

        public String getPlacementName() {
            return placementName;
        }

        /**
         * Empties the list in place, so any caller already holding it from getWaterfallItemList
         * sees it empty too.
         */
        public void clearWaterfallList() {
            waterfallItemList.clear();
        }

        protected String placementName;
        private List<WaterfallItemConfig> waterfallItemList;
        public boolean isDataFromStrategy;
        /**
         * The last vendor passed to addServerAdVendorConfig, kept so removeServerAdVendorConfig
         * can find it by reference.
         */
        private AcbVendorConfig serverAdVendorConfig;

        protected void loadConfig(Map<String, ?> poolConfig, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            waterfallItemList = loadWaterfallConfigList(poolConfig, vendorCommonConfig);
        }

        /**
         * Overridable hook; a null result drops that entry from its group.
         */
        protected AcbVendorConfig loadVendorConfig(Map<String, ?> adConfigMap, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            return AcbVendorConfig.createVendorConfig(adConfigMap, placementName, vendorCommonConfig);
        }

        /**
         * Builds the vendor entries of one waterfall group from the list under key, skipping
         * entries whose osVersionFilter or osVersionException rules exclude the running Android
         * release, and linking each kept entry back to parentItem. The result is never null; a
         * missing list gives an empty one.
         */
        private List<AcbVendorConfig> loadAdListConfig(WaterfallItemConfig parentItem, Map<String, ?> innerListConfig, String key, AcbVendorCommonConfig vendorCommonConfig) {
            List<Map<String, ?>> listConfig = AcbMapUtils.getList(innerListConfig, key);
            List<AcbVendorConfig> vendorConfigs = new ArrayList<>();

            // Build.VERSION.RELEASE is the user-visible version string, so filter entries are
            // matched as prefixes of it.
            String currentOsVersion = Build.VERSION.RELEASE;

            if (listConfig != null) {
                for (Map<String, ?> configItem : listConfig) {
                    if (AcbAdPlacementConfig.isExcludedVendor(configItem, "osVersion", currentOsVersion)) {
                        continue;
                    }

                    AcbVendorConfig vendorConfig = loadVendorConfig(configItem, placementName, vendorCommonConfig);
                    if (vendorConfig != null) {
                        vendorConfig.setWaterfallConfig(parentItem);
                        vendorConfigs.add(vendorConfig);
                    }
                }
            }

            // Sorts by descending CPM; Collections.sort is stable, so entries with equal CPM keep
            // their config order. Example: CPMs 1, 3, 2 become 3, 2, 1.
            Collections.sort(vendorConfigs, new Comparator<AcbVendorConfig>() {
                @Override
                public int compare(AcbVendorConfig o1, AcbVendorConfig o2) {
                    return o2.getCpmInfo() == o1.getCpmInfo() ? 0 : (o2.getCpmInfo() > o1.getCpmInfo() ? 1 : -1 );
                }
            });

            return vendorConfigs;
        }

        /**
         * Builds each group, drops groups whose vendor list came out empty, then orders the groups
         * by priority. Every kept group is handed the same list object, which is sorted
         * afterwards, so group indexes refer to the sorted order.
         */
        protected List<WaterfallItemConfig> loadWaterfallConfigList(Map<String, ?> poolConfig, AcbVendorCommonConfig vendorCommonConfig) {
            List<Map<String, ?>> listConfig = AcbMapUtils.getList(poolConfig, "waterfall");
            List<WaterfallItemConfig> waterfallItemConfigs = new ArrayList<>();

            if (listConfig != null) {
                for (Map<String, ?> itemConfig : listConfig) {

                    WaterfallItemConfig waterfallItemConfig = new WaterfallItemConfig(itemConfig);
                    List<AcbVendorConfig> adConfigList = loadAdListConfig(waterfallItemConfig, itemConfig, "vendorIds", vendorCommonConfig);
                    if (!adConfigList.isEmpty()) {
                        // The vendors go into the group's own list returned by getParallelList,
                        // the same list getVendorList returns.
                        waterfallItemConfig.getParallelList().addAll(adConfigList);
                        waterfallItemConfigs.add(waterfallItemConfig);
                        waterfallItemConfig.setWaterfallItemConfigList(waterfallItemConfigs);
                    }
                }
            }

            sortWaterfallItemWithPriority(waterfallItemConfigs);

            return waterfallItemConfigs;
        }

        /**
         * Ascending priority, so a smaller number comes first. Example: priorities 5, 1, 3 become
         * 1, 3, 5. The sort is stable, so equal priorities keep their config order.
         */
        protected void sortWaterfallItemWithPriority(List<WaterfallItemConfig> waterfallItemConfigs) {
            Collections.sort(waterfallItemConfigs, new Comparator<WaterfallItemConfig>() {
                @Override
                public int compare(WaterfallItemConfig o1, WaterfallItemConfig o2) {
                    return o2.getPriority() == o1.getPriority() ? 0 : (o2.getPriority() > o1.getPriority() ? -1 : 1);
                }
            });
        }

        public List<WaterfallItemConfig> getWaterfallItemList() {
            return waterfallItemList;
        }

        /**
         * Removes the remembered server vendor from the first group, searching only the leading
         * run of bidding vendors. Returns false on an empty waterfall, when a non-bidding vendor
         * is met first, or when the vendor is not found.
         */
        public boolean removeServerAdVendorConfig() {
            if (waterfallItemList.size() == 0) {
                return false;
            }

            WaterfallItemConfig firstWaterfall = waterfallItemList.get(0);
            int pos = -1;
            for (AcbVendorConfig vendorConfig : firstWaterfall.vendorList) {
                if (vendorConfig.isBidding()) {
                    // pos equals the loop index of the current vendor, because the loop stops at
                    // the first non-bidding one before any gap can open.
                    pos++;
                    if (vendorConfig == serverAdVendorConfig) {
                        // Returns immediately after removing, so the for-each loop never advances
                        // over the modified list.
                        firstWaterfall.vendorList.remove(pos);
                        return true;
                    }
                } else {
                    return false;
                }
            }

            return false;
        }

        /**
         * Places a server-supplied vendor at the head of the waterfall. With no groups it creates
         * one of priority 1; with an empty first group it joins that group; if the first group
         * starts with a bidding vendor it goes into that group by CPM; otherwise it gets a new
         * group ahead of all others.
         */
        public void addServerAdVendorConfig(AcbVendorConfig vendorConfig) {
            // Stored before placement in every branch, so a later removeServerAdVendorConfig can
            // match it by reference.
            serverAdVendorConfig = vendorConfig;
            if (waterfallItemList.size() == 0) {
                WaterfallItemConfig waterfallItemConfig = new WaterfallItemConfig(vendorConfig, 1);
                waterfallItemList.add(waterfallItemConfig);
            }else {
                WaterfallItemConfig firstWaterfall = waterfallItemList.get(0);
                if (firstWaterfall.vendorList.size() == 0) {
                    firstWaterfall.vendorList.add(vendorConfig);
                    return;
                }

                // Only the first vendor is checked to decide whether the first group is treated as
                // a bidding group.
                if (firstWaterfall.vendorList.get(0).isBidding()) {
                    List<AcbVendorConfig> vendorList = firstWaterfall.vendorList;

                    Iterator<AcbVendorConfig> iterator = vendorList.iterator();
                    while (iterator.hasNext()) {
                        // Every vendor whose name starts with ADCAFFE is removed before inserting;
                        // the list may become empty, in which case the search below inserts at
                        // index 0.
                        if (iterator.next().name().startsWith("ADCAFFE")) {
                            iterator.remove();
                        }
                    }

                    //二分法查找
                    int mid = 0, start = 0, end = vendorList.size() - 1;
                    // Binary search over the list, which is in descending CPM order, for the first
                    // index whose CPM is not above the new vendor's, so ties go before existing
                    // equal entries; when the loop ends, start is that index. Example: CPMs 5, 3,
                    // 1 and new CPM 3: mid 1 matches so end becomes 0; mid 0 has 5, so start
                    // becomes 1; insertion at 1 gives 5, 3 (new), 3, 1.
                    while (start <= end) {
                        mid = (start + end) / 2;
                        if (vendorConfig.getCpmInfo() >= vendorList.get(mid).getCpmInfo()) {
                            end = mid - 1;
                        }else{
                            start = mid + 1;
                        }

                    }

                    // After the loop mid is either start or start minus one, so this always picks
                    // start; with an empty list the loop never runs and mid and start are both 0.
                    firstWaterfall.vendorList.add(mid < start ? start: mid, vendorConfig);
                    return;
                }

                // A non-bidding first group is left intact; the new vendor gets its own group with
                // a priority number one below the first group's, so the ascending order keeps it
                // first.
                WaterfallItemConfig waterfallItemConfig = new WaterfallItemConfig(vendorConfig, firstWaterfall.priority - 1);
                waterfallItemList.add(0, waterfallItemConfig);
            }
        }

        @Override
        public String toString() {
            return super.toString() + ": { \n\twaterfallItemList=" + waterfallItemList +  "\n}";
        }
    }

    /**
     * One waterfall group: its priority, parallelCount, load timeout and vendor list, plus a
     * reference to the list of groups it belongs to, from which its position is computed.
     */
    public static class WaterfallItemConfig {
        /**
         * Used for server-inserted vendors: parallelCount 1, timeout -1 and no group list, so
         * getGroupSequence stays -1 for such a group.
         */
        protected WaterfallItemConfig(AcbVendorConfig vendorConfig, int waterfallPri) {
            vendorList = new ArrayList<>();
            vendorList.add(vendorConfig);
            priority = waterfallPri;
            parallelCount = 1;
            loadTimeoutInMillisecond = -1;
        }

        public WaterfallItemConfig(Map<String, ?> waterfallItemConfig) {
            priority = AcbMapUtils.optInteger(waterfallItemConfig, 0, "priority");
            loadTimeoutInMillisecond = AcbMapUtils.optInteger(waterfallItemConfig, -1, "loadTimeoutInMillisecond");
            vendorList = new ArrayList<>();
            // parallelCount defaults to 1 and zero or negative values are raised to 1, while
            // priority and timeout are taken as given.
            parallelCount = AcbMapUtils.optInteger(waterfallItemConfig, 1, "parallelCount");
            if (parallelCount<=0)
                parallelCount = 1;
        }

        private List<WaterfallItemConfig> waterfallItemConfigList;
        private int priority;
        private int parallelCount;
        private int loadTimeoutInMillisecond;
        private List<AcbVendorConfig> vendorList;
        private int groupSequence = -1;

        public int getPriority() {
            return priority;
        }

        public int getParallelCount() {
            return parallelCount;
        }

        private static final int Splash_Default_LoadTimeoutInMilliseconds = 20000;
        private boolean loadTimeoutChecked = false;
        /**
         * Resolves a negative timeout only once: if the first vendor's placement type is splash it
         * becomes 20000, otherwise it stays negative. Because the check runs only on the first
         * call, vendors added afterwards do not change the result.
         */
        public int getLoadTimeoutInMillisecond () {
            if (!loadTimeoutChecked) {
                loadTimeoutChecked = true;
                if (loadTimeoutInMillisecond < 0) {
                    if (vendorList !=null && vendorList.size() > 0 && vendorList.get(0).getVendorCommonConfig().getPlacementType().equals(AcbAdType.SPLASH.getPlcType())) {
                        loadTimeoutInMillisecond = Splash_Default_LoadTimeoutInMilliseconds;
                    }
                }
            }
            return loadTimeoutInMillisecond;
        }

        /**
         * Returns the same live list as getVendorList; changes made through either are seen by the
         * pool.
         */
        public List<AcbVendorConfig> getParallelList() {
            return vendorList;
        }

        /**
         * Lazily caches this group's index in the shared group list. It stays -1 without a list or
         * when the group is not in it, and once non-negative it is never recomputed, so a group
         * inserted at the head later does not shift the cached value.
         */
        public int getGroupSequence() {
            if (groupSequence == -1) {
                if (waterfallItemConfigList != null) {
                    groupSequence = waterfallItemConfigList.indexOf(this);
                }
            }
            return groupSequence;
        }

        public void setWaterfallItemConfigList(List<WaterfallItemConfig> waterfallItemConfigList) {
            this.waterfallItemConfigList = waterfallItemConfigList;
        }

        public List<AcbVendorConfig> getVendorList() {
            return vendorList;
        }
    }

    /**
     * Non-static inner class, so it can only be created with an enclosing placement instance, as
     * loadConfig does; enabled defaults to false.
     */
    public class ShowPreemptionConfig {
        private boolean isEnabled;
        private static  final boolean ENABLE_DEFAULT = false;

        ShowPreemptionConfig(Map<String, ?> config) {
            isEnabled = AcbMapUtils.optBoolean(config, ENABLE_DEFAULT, "enable");
        }

        public boolean isEnabled() {
            return isEnabled;
        }

    }

    /**
     * Both values default to 0, and negative values are clamped to 0.
     */
    public static class AcbLoadStrategyConfig {
        private int maxExtraRound;
        private int roundGapInMillisecond;

        private AcbLoadStrategyConfig(Map<String, ?> config) {
            maxExtraRound = AcbMapUtils.optInteger(config, 0, "maxExtraRound");
            if (maxExtraRound < 0) {
                maxExtraRound = 0;
            }
            roundGapInMillisecond = AcbMapUtils.optInteger(config, 0, "roundGapInMillisecond");
            if (roundGapInMillisecond < 0) {
                roundGapInMillisecond = 0;
            }
        }

        public int getMaxExtraRound() {
            return maxExtraRound;
        }

        public int getRoundGapInMillisecond() {
            return roundGapInMillisecond;
        }
    }

    /**
     * Express auto-refresh settings: disabled by default and interval 10 when absent; the interval
     * is not clamped.
     */
    public static class AcbExprssAdAutoRefreshConfig {
        final int interval;
        final boolean isEnabled;
        private final boolean IS_ENABLE_DEFAULT_VALUE = false;
        private final int INTERVAL_DEFAULT_VALUE = 10;

        private AcbExprssAdAutoRefreshConfig(Map<String, ?> config) {
            isEnabled = AcbMapUtils.optBoolean(config, IS_ENABLE_DEFAULT_VALUE, "enable");
            interval = AcbMapUtils.optInteger(config, INTERVAL_DEFAULT_VALUE, "interval");
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public int getInterval() {
            return interval;
        }

        static AcbExprssAdAutoRefreshConfig createAutoRefreshConfig(Map<String, ?> config) {
            return new AcbExprssAdAutoRefreshConfig(config);
        }
    }

    public static class AcbPreloadConfig {
        private Strategy strategy;
        private int inventory;

        public Strategy getStrategy() {
            return strategy;
        }

        public int getInventory() {
            return inventory;
        }

        /**
         * Returns null for a missing preload map, which is how the placement records that no
         * preload settings were given.
         */
        static AcbPreloadConfig createPreloadConfig(Map<String, ?> config) {
            AcbPreloadConfig preloadConfig = null;
            if (config != null) {
                preloadConfig = new AcbPreloadConfig(config);
            }
            return preloadConfig;
        }

        /**
         * inventory defaults to 0, and negative values become 0.
         */
        private AcbPreloadConfig(Map<String, ?> config) {
            String strategyString = AcbMapUtils.optString(config, "", "strategy");
            strategy = Strategy.get(strategyString);

            inventory = AcbMapUtils.optInteger(config, 0, "inventory");
            if (inventory < 0) {
                inventory = 0;
            }
        }

        @Override
        public String toString() {
            return super.toString() + ": {\n" +
                    "\tinventory=" + inventory + "\n" +
                    "\tstrategy=" + strategy + "\n" +
                    "}";
        }

        public enum Strategy {
            SESSION, APP, INITIATIVE;
            private static final HashMap<String, Strategy> stringMap = new HashMap<>();

            static {
                Strategy[] typeArray = Strategy.values();
                for (Strategy type : typeArray) {
                    stringMap.put(type.toString().toUpperCase(Locale.ENGLISH), type);
                }
            }

            /**
             * Case-insensitive lookup over the upper-cased names built in the static block; an
             * empty or unknown string falls back to SESSION. Example: app gives APP, foo gives
             * SESSION.
             */
            public static Strategy get(String str) {
                Strategy result = stringMap.get(str.toUpperCase(Locale.ENGLISH));
                if (result == null) {
                    result = SESSION;
                }
                return result;
            }
        }
    }

    /**
     * Negative values fall back to the defaults rather than to 0: a 20 second round gap, 5 retries
     * and a 0 second start delay; disabled unless enable is true.
     */
    public static class AcbPreemptionConfig {
        private int roundGapInSecond;
        private int maxRetryNumber;
        private int startDelayInSecond;
        private boolean isEnabled;

        private static final boolean IS_ENABLED_DEFAULT = false;
        private static final int INTERVAL_IN_SECOND_DEFAULT = 20;
        private static final int MAX_RETRY_NUMBER_DEFAULT = 5;
        private static final int DELAY_IN_SECOND_DEFAULT = 0;

        private AcbPreemptionConfig(Map<String, ?> config) {
            roundGapInSecond = AcbMapUtils.optInteger(config, INTERVAL_IN_SECOND_DEFAULT, "roundGapInSecond");
            if (roundGapInSecond < 0) {
                roundGapInSecond = INTERVAL_IN_SECOND_DEFAULT;
            }
            maxRetryNumber = AcbMapUtils.optInteger(config, MAX_RETRY_NUMBER_DEFAULT, "maxRetryNumber");
            if (maxRetryNumber < 0) {
                maxRetryNumber = MAX_RETRY_NUMBER_DEFAULT;
            }
            startDelayInSecond = AcbMapUtils.optInteger(config, DELAY_IN_SECOND_DEFAULT, "startDelayInSecond");
            if (startDelayInSecond < 0) {
                startDelayInSecond = DELAY_IN_SECOND_DEFAULT;
            }
            isEnabled = AcbMapUtils.optBoolean(config, IS_ENABLED_DEFAULT, "enable");
        }

        public int getRoundGapInSecond() {
            return roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return startDelayInSecond;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }

    /**
     * The wait defaults to 5000 milliseconds and negative values become 0; enabled only when the
     * map sets enable and DISABLE_STANDBY_AD_FEATURE is false.
     */
    public static class AcbStandbyConfig {
        private int loadWaitTimeInMillisecond;
        private boolean isEnabled;

        private AcbStandbyConfig(Map<String, ?> config) {
            loadWaitTimeInMillisecond = AcbMapUtils.optInteger(config, 5000, "loadWaitTimeInMillisecond");
            if (loadWaitTimeInMillisecond < 0) {
                loadWaitTimeInMillisecond = 0;
            }
            isEnabled = !DISABLE_STANDBY_AD_FEATURE && AcbMapUtils.optBoolean(config, false, "enable");
        }

        public int getLoadWaitTimeInMillisecond() {
            return loadWaitTimeInMillisecond;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }
}
