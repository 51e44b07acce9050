// Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android, the GA v3 SDK jar, not
// on Maven Central): records in the log each hit it is sent and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAV3";
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit for " + mTrackingId + " not sent: " + params);
    }
}
