/*
 * Declares static shared state (a concurrent String-keyed map of FeaturedList instances, a list of
 * ids and a timestamp) and an item type mapped from JSON by Gson.
 */
package org.lansaza.lib.firebase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.lansaza.lib.KLog;

public class FeaturedList {
    private static final String TAG = KLog.tagFor(FeaturedList.class);

    private static final ConcurrentHashMap<String, FeaturedList> instances = new ConcurrentHashMap<>();
    private static final ArrayList<String> featuredIds = new ArrayList<>();
    private static long lastUpdateTime = 0;

    public static class FeaturedItem implements Comparable<FeaturedItem> {
        @SerializedName("pro")
        private int proValue;

        private FeaturedItem() {
        }

        public boolean isPro() {
            // Any positive "pro" value counts as pro, while zero and negative values do not.
            return proValue > 0;
        }

        @Override
        public int compareTo(FeaturedItem o) {
            // Non-pro items order before pro ones. Items with the same flag compare equal, so a
            // stable sort keeps their relative order.
            if (o.isPro() != isPro()) {
                return isPro() ? 1 : -1;
            }
            return 0;
        }
    }
}
