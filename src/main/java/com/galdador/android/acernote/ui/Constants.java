/*
 * Holds values shared by the overview rendering and the settings. The render-keepalive events
 * carry a handler message id and a duration. Alongside them are backup destination labels,
 * page-template texture ids, and light parameters in two variants. A helper converts a height in
 * world units to a text size in pixels. Nothing here holds mutable state: every field is a static
 * final or an enum constant.
 */
package com.galdador.android.acernote.ui;

import com.galdador.android.acernote.R;

import min3d.core.GContext;

/**
 * Values shared by the 3-D overview screens and the settings.
 */
public class Constants {

    /**
     * Events that keep the overview rendering for a while. The id is the handler message sent when
     * that time is over, so it must differ from Portal's own messages 0 to 2.
     */
    public enum RenderActiveEvent {
        /**
         * Ids run 10 to 15, one per constant, so each expiry message can be told apart. Durations
         * range from 500 ms (keys, bitmap loading) to 3000 ms (init).
         */
        TOUCH_EVENT(10, 1000),
        INIT_EVENT(11, 3000),
        OBSERVER_EVENT(12, 1000),
        KEY_EVENT(13, 500),
        HANDLER_EVENT(14, 1000),
        BITMAP_LOADING(15, 500);

        private final int mId;
        private final int mDuration;

        RenderActiveEvent(int id, int duration) {
            mId = id;
            mDuration = duration;
        }

        public int getId() {
            return mId;
        }

        /**
         * How long rendering stays on after the event, in ms.
         */
        public int getDuration() {
            return mDuration;
        }
    }

    /**
     * The name of each backup destination (0 internal storage, 1 SD card, 2 Google Drive, 3 the
     * cloud service).
     */
    public static final int[] BACKUP_TO_STR_ID = {
            R.string.backup_internal_storage, R.string.backup_sd_card,
            R.string.backup_google_drive, R.string.backup_acer_cloud };

    /**
     * Texture ids of the empty page of each page style, indexed by style - 1.
     */
    public static final String[] GRID_VIEW_PAGE_TEMPLATE_STYLE = {
            "grid_view_page_template_style_1", "grid_view_page_template_style_2",
            "grid_view_page_template_style_3", "grid_view_page_template_style_4",
            "grid_view_page_template_style_5" };

    /**
     * Lights of the overview. Positions are x, y, z in world units; the deltas are how far they
     * move while a book opens. Colours are r, g, b, a.
     */
    public static final float[] SPOTLIGHT_POSITION = { 0f, 0f, 3f };
    /**
     * Each delta matches its position array component by component; only z moves, by half of the
     * starting z (3 to 1.5, 1 to 0.5).
     */
    public static final float[] SPOTLIGHT_POSITION_DELTA = { 0f, 0f, 1.5f };
    public static final int[] SPOTLIGHT_AMBIENT = { 64, 64, 64, 255 };
    public static final int[] SPOTLIGHT_DIFFUSE = { 220, 220, 220, 255 };
    public static final int[] SPOTLIGHT_SPECULAR = { 40, 40, 40, 255 };

    public static final float[] DIRECTIONLIGHT_POSITION = { 0f, 0f, 1f };
    public static final float[] DIRECTIONLIGHT_POSITION_DELTA = { 0f, 0f, 0.5f };
    /**
     * Ambient and diffuse come in ES20 and ES11 pairs; the ES20 values are the brighter ones (90
     * against 60, 160 against 128).
     */
    public static final int[] DIRECTIONLIGHT_AMBIENT_ES20 = { 90, 90, 90, 255 };
    public static final int[] DIRECTIONLIGHT_AMBIENT_ES11 = { 60, 60, 60, 255 };
    public static final int[] DIRECTIONLIGHT_DIFFUSE_ES20 = { 160, 160, 160, 255 };
    public static final int[] DIRECTIONLIGHT_DIFFUSE_ES11 = { 128, 128, 128, 255 };

    /**
     * The text size in pixels for a text object of the given height in world units, less the
     * padding, on a view whose plane is planeHeight world units high.
     */
    public static int getTextSize(GContext gContext, float planeHeight, float height,
            float padding) {
        // The item's share of the plane height is scaled to the renderer's pixel height and
        // truncated toward zero. Example: height 1.0, padding 0.2, plane 4.0, renderer 800 px
        // gives 0.8 / 4 * 800 = 160. A padding above the height gives a negative size.
        return (int) ((height - padding) / planeHeight * gContext.getRenderer().getHeight());
    }
}
