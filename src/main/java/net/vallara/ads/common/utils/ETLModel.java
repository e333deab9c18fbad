/*
 * Plain data holder for one splash request's ETL record; ETLParamsUtils fills it and logs its
 * toString(). All fields are public and mutable.
 */
package net.vallara.ads.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One ETL record of a splash request: the placement, the server waterfall ("bid") and strategy it
 * ran with, and one {@link Vendor} entry per vendor tried, in the order they were tried.
 */
public class ETLModel {
    public String placementName;
    public String bid;
    public int strategyId;
    /**
     * Epoch milliseconds, set by ETLParamsUtils when it builds the record.
     */
    public long time;
    /**
     * Starts empty rather than null, so callers can add without a null check.
     */
    public List<Vendor> vendors = new ArrayList<>();

    /**
     * One vendor attempt inside a request. Built by the ad that made the attempt
     * (AcbSplashAd.getETLVendor()).
     */
    public static class Vendor {
        /** Vendor name, as AcbVendorConfig.name(). */
        public String name;
        /** First vendor placement id, or "" when there is none. */
        public String placementId;
        /** true when the vendor displayed an ad. */
        public boolean success;
        /** Error code of a failed attempt, 0 otherwise. */
        public int errorCode;
        /** Milliseconds from the start of the attempt to its result, -1 when unknown. */
        public long duration;

        public Vendor(String name, String placementId, boolean success, int errorCode, long duration) {
            this.name = name;
            this.placementId = placementId;
            this.success = success;
            this.errorCode = errorCode;
            this.duration = duration;
        }

        @Override
        public String toString() {
            // Example: {vendor=X, id=, success=false, code=3, duration=-1} for a failed attempt
            // with no placement id and unknown duration.
            return "{vendor=" + name + ", id=" + placementId + ", success=" + success
                    + ", code=" + errorCode + ", duration=" + duration + "}";
        }
    }

    @Override
    public String toString() {
        // The vendors list prints in brackets, using each Vendor's own toString.
        return "{placement=" + placementName + ", bid=" + bid + ", strategyId=" + strategyId
                + ", time=" + time + ", vendors=" + vendors + "}";
    }
}
