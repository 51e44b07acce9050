/*
 * Reports a screen view to Google Analytics. It looks up the tracker for the tracking ID stored in
 * the string resources and sends an app-view hit named after the given page.
 */
package com.galdador.android.acernote.trackers;

import android.content.Context;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ScreenTracker {
	public static String TYPE_NOTEBOOK = "notebook";
	public static String TYPE_PORTAL = "portal";
	
	public static void sendData(String pageName) {
		Context context = GlobalApp.getContext();
		Tracker analyticsTracker = GoogleAnalytics.getInstance(context).getTracker(
				context.getResources().getString(R.string.ga_trackingId));
		// With no tracker, nothing is sent.
		if (analyticsTracker == null) {
			return;
		}
		
		// "&cd" is the Measurement Protocol screen-name parameter, so pageName becomes the
		// reported screen name.
		analyticsTracker.send(MapBuilder
			.createAppView()
			.set("&cd", pageName)
			.build());
	}
}
