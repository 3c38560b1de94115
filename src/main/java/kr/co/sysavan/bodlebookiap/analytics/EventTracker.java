/*
 * Sends analytics through a given FirebaseAnalytics instance. Generic category events all go out
 * under the single event name ga_event, with their fields as params. Screen views use Firebase's
 * standard view-item event with item category "screen".
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventTracker {
    private final FirebaseAnalytics analytics;

    public EventTracker(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void sendEvent(Bundle b) {
        analytics.logEvent("ga_event", b);
    }

    public void sendScreenView(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
}
