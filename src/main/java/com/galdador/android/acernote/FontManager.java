/*
 * Maps a fixed set of font display names to font files under the system fonts folder and reports
 * which of them are present on the device. The two private arrays are parallel, so the name at
 * each index belongs to the file at the same index. Every lookup checks the file on disk again
 * instead of caching the result.
 */
package com.galdador.android.acernote;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontManager {
    public static final String FONT_FILE_FOLDER = "/system/fonts/";
    public static final String TYPE_ROBOTO_LIGHT_PATH = (FONT_FILE_FOLDER + "Roboto-Light.ttf");
    public static final String TYPE_ROBOTO_REGULAR_PATH = (FONT_FILE_FOLDER + "Roboto-Regular.ttf");
    /**
     * Parallel to arrayFontFile: both must keep the same order and count, since the lists and
     * getFontFile pair them by index.
     */
    private static String[] arrayFontName = new String[] {"Droid Serif", "Roboto Bold", "Roboto Bold Italic", "Roboto Italic", "Roboto Light", "Roboto Light Italic",
            "Roboto Regular"};
    private static String[] arrayFontFile = new String[] {"DroidSerif-Regular.ttf", "Roboto-Bold.ttf", "Roboto-BoldItalic.ttf", "Roboto-Italic.ttf", "Roboto-Light.ttf",
            "Roboto-LightItalic.ttf", "Roboto-Regular.ttf"};

    public static List<String> getFontNameList() {
        List<String> fontNameList = new ArrayList<String>();
        for (int i = 0, l = arrayFontFile.length; i < l; i++) {
            File fontFile = new File(FONT_FILE_FOLDER + arrayFontFile[i]);
            // Fonts whose file is absent are skipped, so the returned list can be shorter than the
            // array, or empty.
            if (fontFile.exists())
                fontNameList.add(arrayFontName[i]);
        }
        return fontNameList;
    }

    public static List<String> getFontFileList() {
        List<String> fontFileList = new ArrayList<String>();
        for (int i = 0, l = arrayFontFile.length; i < l; i++) {
            File fontFile = new File(FONT_FILE_FOLDER + arrayFontFile[i]);
            if (fontFile.exists())
                fontFileList.add(arrayFontFile[i]);
        }
        return fontFileList;
    }

    public static String getFontFile(String fontName) {
        for (int i = 0, l = arrayFontName.length; i < l; i++) {
            // Matching ignores case, so "roboto light" finds index 4 and yields
            // "/system/fonts/Roboto-Light.ttf" if that file exists.
            if (arrayFontName[i].equalsIgnoreCase(fontName)) {
                File fontFile = new File(FONT_FILE_FOLDER + arrayFontFile[i]);
                if (fontFile.exists()) {
                    return FONT_FILE_FOLDER + arrayFontFile[i];
                }
            }
        }
        // Reached when no name matches, including a null argument, or when the matching file is
        // missing.
        return null;
    }
}
