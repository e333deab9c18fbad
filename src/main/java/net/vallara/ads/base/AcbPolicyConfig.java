/*
 * Parses a placement's policy map into the list of native-ad parts a user may click, then answers
 * queries against that list. createPolicyConfig is the only way to build one, and the list does
 * not change afterwards.
 */
package net.vallara.ads.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * Click policy of a placement (its "policy" map): which parts of a native ad may be clickable
 * for ads that must comply (AcbNativeAd.needComplyPolicy). Key "clickableViews": a list of
 * "title", "body", "icon", "image", "action"; without it every part is clickable.
 */
public class AcbPolicyConfig {
    public static final String VIEW_TITLE = "title";
    public static final String VIEW_BODY = "body";
    public static final String VIEW_ICON = "icon";
    public static final String VIEW_IMAGE = "image";
    public static final String VIEW_ACTION = "action";

    private final List<String> clickableViews;

    private AcbPolicyConfig(List<String> clickableViews) {
        this.clickableViews = clickableViews;
    }

    /**
     * policyMap may be null (no policy: everything clickable).
     */
    public static AcbPolicyConfig createPolicyConfig(Map<String, ?> policyMap) {
        List<?> configured = AcbMapUtils.getList(policyMap, "clickableViews");
        List<String> views = new ArrayList<>();
        // Only a missing key enables all five parts. A list that is present but empty leaves
        // nothing clickable.
        if (configured == null) {
            views.addAll(Arrays.asList(VIEW_TITLE, VIEW_BODY, VIEW_ICON, VIEW_IMAGE, VIEW_ACTION));
        } else {
            // Entries are kept through toString and nulls are dropped, so unknown names are stored
            // but never match a VIEW_* query.
            for (Object view : configured) {
                if (view != null) {
                    views.add(view.toString());
                }
            }
        }
        return new AcbPolicyConfig(views);
    }

    /**
     * The match is exact and case-sensitive, so "Title" is not clickable.
     */
    public boolean isClickable(String view) {
        return clickableViews.contains(view);
    }
}
