/*
 * Shared numeric settings for page scaling, control placement, fade and scale animations, bookmark
 * sizing, layer kinds and page loading. Fields without final can be reassigned at run time, and
 * any change is seen by every reader.
 */
package com.galdador.android.acernote.book;

public class PageConstants {

	/**
	 * Casting 1024 to double keeps the division fractional (about 1.333); with two ints it would
	 * be 1.
	 */
	public static final double ASPECTRATIO = (double) 1024 / 768;
	public static final float DEFAULT_SCALE_UNIT = 1.0f;

	public static float FIRST_STAGE_MIN_SCALE = 0.8f;
	public static float DEFAULT_SCALE = 1.0f;
	public static float EDIT_MIN_SCALE = 1.0f;
	public static float MAX_SCALE = 2.0f;

	public static final float MAX_SCALE_UNIT = 2.0f;
	public static final float PORTRAIT_MIN_SCALE_UNIT = 0.7f;
	public static final int MULTI_FINGERS = 2;
	/**
	 * The float divisor keeps each quotient exact in eighteenths, for example 153 / 18f is 8.5
	 * rather than 8.
	 */
	public static final float PARAMETER_CAMERA_MARGIN_UNIT = 180 / 18f;

	public static final float PARAMETER_CONTROL_TOP_UNIT = 504 / 18f;
	public static final float PARAMETER_CONTROL_BOTTOM_UNIT = 306 / 18f;
	public static final float PARAMETER_CONTROL_BOTTOM_MARGIN_UNIT = 153 / 18f;
	public static final float PARAMETER_CONTROL_TOP_UNIT_LANDSCAPE = 324 / 18f;
	public static final float PARAMETER_CONTROL_BOTTOM_UNIT_LANDSCAPE = 252 / 18f;
	public static float BASE_PARAMETER_FILTER_UNIT = 54f / 900f;

	public static float EDIT_MIN_SCALE_START_ALPHA = 1.0f;
	public static float EDIT_MIN_SCALE_END_ALPHA = 0.1f;

	/**
	 * Copies EDIT_MIN_SCALE_END_ALPHA (0.1) at class load; a later change to that field does not
	 * carry over.
	 */
	public static float LEAVE_FULL_PAGE_START_ALPHA = EDIT_MIN_SCALE_END_ALPHA;
	public static float LEAVE_FULL_PAGE_END_ALPHA = 0f;

	public static int LEAVE_FULL_PAGE_DURATION = 100;
	public static int SCALE_ANIMATION_DURATION = 800;
	public static int ANIMATOR_START_VALUE = 100;
	public static int ANIMATOR_END_VALUE = 0;

	/**
	 * BookmarksView compares this with the drag distance in pixels before it keeps a new bookmark.
	 */
	public static final int BOOKMARK_LIMIT_HEIGHT = 40;
	
	public static final int LAYER_TYPE_NONE = 0;
	public static final int LAYER_TYPE_OBJECTCONTAINER = 1;
	public static final int LAYER_TYPE_HANDWRITER = 2;
	public static final int LAYER_TYPE_SELECTION = 3;
	
	public static final int LOAD_PAGE_DEFAULT_VALUE = -1;
}
