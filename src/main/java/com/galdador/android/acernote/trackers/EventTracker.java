/*
 * Sends one analytics event made of a category, an action, a label and a numeric value through the
 * EasyTracker instance for the application context. The public string fields are ready-made
 * category, action and label values for callers.
 */
package com.galdador.android.acernote.trackers;

import com.galdador.android.acernote.GlobalApp;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class EventTracker {
	public static String CATEGORY_NOTEBOOK = "notebook";
	public static String CATEGORY_DRIVE = "drive";
	public static String ACT_CREATE = "create";
	public static String ACT_UPLOADED_BOOKS = "drive_uploaded_books";
	public static String LABEL_NEW_NOTEBOOK = "new_notebook"; 
	public static String LABEL_DRIVE_NOTEBOOKNUM = "drive_notebook_number"; 
	
	/**
	 * If no tracker instance comes back, the event is dropped without any error.
	 */
	public static void sendData(String category, String action, String label, long value) {
		EasyTracker tracker = EasyTracker.getInstance(GlobalApp.getContext());
		if (tracker == null) {
			return;
		}
		tracker.send(MapBuilder
			.createEvent(category,		// Event category (Category)
				action,				// Event action (Action)
				label,				// Event label (Label)
				value)				// Event value (Value) 
			.build());
	}
}
