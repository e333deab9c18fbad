// Stand-in for the UMeng analytics SDK (com.umeng.analytics.MobclickAgent). It keeps the events it
// is given, in order, and logs them through android.util.Log; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum PageMode {
        AUTO
    }

    /** One recorded event: its id and attributes (empty when none were given). */
    public static class Event {
        public final String eventId;
        public final Map<String, String> attributes;

        Event(String eventId, Map<String, String> attributes) {
            this.eventId = eventId;
            this.attributes = attributes;
        }
    }

    public static PageMode pageMode;
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    /**
     * The real call sets how pages are collected. Here the mode is only stored in pageMode and
     * logged.
     */
    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
        Log.d(TAG, "setPageCollectionMode " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, new HashMap<String, String>()));
        Log.d(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        events.add(new Event(eventId, new HashMap<>(map)));
        Log.d(TAG, "onEvent " + eventId + " " + map);
    }
}
