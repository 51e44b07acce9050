/*
 * Swaps one static Typeface field, named by the caller, for a typeface loaded from a font file,
 * using reflection, so later reads of that field return the new font.
 */
package com.galdador.android.acernote;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static typefaces, e.g. "DEFAULT", with a font file, so every view
 * that uses it draws with that font.
 */
public class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName,
            String fontPath) {
        Typeface typeface = Typeface.createFromFile(fontPath);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The target object is null because the field is static.
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
