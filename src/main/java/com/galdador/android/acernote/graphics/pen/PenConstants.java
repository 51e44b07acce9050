/*
 * Integer pen type codes, shared by the Pen factories, and per-pen limits and defaults for width,
 * color and highlighter alpha, with a plain holder for a saved pen profile. The limits and
 * defaults are public static but not final, so any code can change them at run time. Pen.getPen
 * has no case for PEN_TYPE_ERASER and returns null for it.
 */
package com.galdador.android.acernote.graphics.pen;

import android.graphics.Color;

public class PenConstants {
    public static final int PEN_TYPE_ERASER = 0;
    public static final int PEN_TYPE_FOUNTAINPEN = 1;
    public static final int PEN_TYPE_PENCIL = 2;
    public static final int PEN_TYPE_BALLPEN = 3;
    public static final int PEN_TYPE_HIGHLIGHTER = 4;
    public static final int PEN_TYPE_FINELINER = 5;

    public static int PENCIL_MAX_WIDTH = 30;
    public static int PENCIL_MIN_WIDTH = 1;
    public static int PENCIL_DEFAULT_WIDTH = 5;
    public static int PENCIL_DEFAULT_COLOR = Color.BLACK;

    public static int FINELINER_MAX_WIDTH = 30;
    public static int FINELINER_MIN_WIDTH = 1;
    public static int FINELINER_DEFAULT_WIDTH = 5;
    public static int FINELINER_DEFAULT_COLOR = Color.parseColor("#2892A8");

    public static int FOUNTAINPEN_MAX_WIDTH = 30;
    public static int FOUNTAINPEN_MIN_WIDTH = 1;
    public static int FOUNTAINPEN_DEFAULT_WIDTH = 5;
    public static int FOUNTAINPEN_DEFAULT_COLOR = Color.BLACK;

    /**
     * Only the highlighter has alpha limits, and its width range, 12 to 100, is set apart from the
     * 1 to 30 used by the other pens.
     */
    public static int HIGHLIGHTER_MAX_WIDTH = 100;
    public static int HIGHLIGHTER_MIN_WIDTH = 12;
    public static int HIGHLIGHTER_DEFAULT_WIDTH = 20;
    public static int HIGHLIGHTER_MAX_ALPHA = 220;
    public static int HIGHLIGHTER_MIN_ALPHA = 20;
    public static int HIGHLIGHTER_DEFAULT_ALPHA = 150;
    public static int HIGHLIGHTER_DEFAULT_COLOR = Color.parseColor("#FDCD61");

    /**
     * Mutable holder for a profile's id, pen type, color, alpha and width; the no-argument
     * constructor leaves every field zero, so penType matches PEN_TYPE_ERASER.
     */
    public static class PenProfileData {
        public int profId;
        public int penType;
        public int penColor;
        public int penAlpha;
        public int penWidth;

        public PenProfileData() {

        }

        public PenProfileData(int profId, int penType, int penColor, int penAlpha, int penWidth) {
            this.profId = profId;
            this.penType = penType;
            this.penColor = penColor;
            this.penAlpha = penAlpha;
            this.penWidth = penWidth;
        }

    }
}
