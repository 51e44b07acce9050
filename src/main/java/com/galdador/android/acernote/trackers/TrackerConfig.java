package com.galdador.android.acernote.trackers;

/**
 * This class is used to enable and disable the google analytics tracker.
 */
public class TrackerConfig {
	
	/**
	 * This flag has no setter, so isEnable() always returns false.
	 */
	private static boolean mEnableFlag = false;

	public static boolean isEnable() {
		return mEnableFlag;
	}
}
