// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android, the GA v3 SDK jar,
// not on Maven Central): the app's tracker, its tracking id the string resource ga_trackingId.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    private EasyTracker(String trackingId) {
        super(trackingId);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker(context.getString(context.getResources()
                    .getIdentifier("ga_trackingId", "string", context.getPackageName())));
        }
        return sInstance;
    }
}
