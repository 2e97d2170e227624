/*
 * Collects the parameters for one Firebase Analytics event through chained setters and sends them
 * with logEvent, which also sets a user property from the item id. itemId, transactionId and
 * groupName start empty and success starts null, so unset fields are sent as empty strings.
 * transaction_id is sent only after setTransactionKey has produced a non-empty id.
 */
package org.lansaza.lib.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;

public class AnalyticsEventHelper {
    private static final String TAG = KLog.tagFor(AnalyticsEventHelper.class);

    private final FirebaseAnalytics analytics;
    private final String eventName;
    private String itemId = "";
    private String transactionId = "";
    private String groupName = "";
    private Boolean success = null;

    @SuppressLint("MissingPermission")
    public AnalyticsEventHelper(Context context, String eventName) {
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.eventName = eventName;
    }

    public AnalyticsEventHelper setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public AnalyticsEventHelper setTransactionKey(String key, String prefix) {
        // Keeps characters 4 to 7 of key, reverses them and appends the lowercased prefix: key
        // "abcdefgh" with prefix "X" gives "hgfe_x". A key shorter than 5 characters contributes
        // an empty string, and prefix must not be null.
        this.transactionId = StringUtils.reverse(StringUtils.substring(key, 4, 8));
        this.transactionId += "_" + prefix.toLowerCase();
        return this;
    }

    public AnalyticsEventHelper setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public void logEvent() {
        Bundle params = new Bundle();
        params.putString("item_id", itemId);
        params.putString("item_name", itemId);
        // With groupName at its empty start value, item "a" gives group_id "a_".
        params.putString("group_id", String.format("%s_%s", itemId, groupName));
        if (!StringUtils.isEmpty(transactionId)) {
            String transactionKey = transactionId;
            // A null success leaves the id as it is, true appends "_ok" and false appends "_ko",
            // so "hgfe_x" becomes "hgfe_x_ok" or "hgfe_x_ko".
            if (success != null) {
                transactionKey += success ? "_ok" : "_ko";
            }
            params.putString("transaction_id", transactionKey);
        }

        KLog.debug(TAG, "%s: %s", eventName, params);
        analytics.logEvent(eventName, params);
        analytics.setUserProperty("weather_provider", itemId);
    }
}
