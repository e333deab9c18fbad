/*
 * Static wrappers over android.util.Log with a default tag, a separate tag for strategy traces,
 * and a process-wide debug flag.
 */
package net.vallara.ads.common.utils;

import android.util.Log;

/**
 * The SDK's logger. isDebugging() is the debug switch that also turns on the SDK's hard checks;
 * it is off until setDebugging(true).
 */
public class AcbLog {
    private static final String TAG = "AcbAds";
    private static final String GE_AD_TAG = "GEAd";

    /**
     * volatile so a setDebugging call on one thread is seen by checks on others.
     */
    private static volatile boolean debugging;

    public static void setDebugging(boolean debugging) {
        AcbLog.debugging = debugging;
    }

    public static boolean isDebugging() {
        return debugging;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Trace of strategy and task starts and stops, on its own tag.
     */
    public static void logGEAd(String msg) {
        Log.i(GE_AD_TAG, String.valueOf(msg));
    }
}
