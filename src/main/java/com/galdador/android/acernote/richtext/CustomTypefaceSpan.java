/*
 * Replaces a span's typeface with one read from a font file, while getFamily() keeps the family
 * name given to the superclass. Draw and measure both go through apply, so measured widths match
 * the drawn glyphs. Each call keeps whatever bold or italic the paint already asked for and fakes
 * the parts the file's face cannot supply. Font files are read through a static cache that every
 * span shares and that is guarded by its own lock.
 */
package com.galdador.android.acernote.richtext;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import java.util.HashMap;

/**
 * A TypefaceSpan that draws with the font file at fontPath; getFamily() still reports the family
 * name that the markup stores. Without a path the span falls back to the family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    /**
     * Font files read so far, by path, so a file is read once and not on every measure.
     */
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private final String mFontPath;

    public CustomTypefaceSpan(String family, String fontPath) {
        super(family);
        mFontPath = fontPath;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (mFontPath == null) {
            super.updateDrawState(ds);
        } else {
            apply(ds);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (mFontPath == null) {
            super.updateMeasureState(paint);
        } else {
            apply(paint);
        }
    }

    /**
     * Keeps the bold and italic asked for by the paint's current typeface, faking what the font
     * file lacks.
     */
    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? Typeface.NORMAL : old.getStyle();

        // Example: the paint asked for BOLD_ITALIC (3) and the created face reports only BOLD (1).
        // Then fake = 3 & ~1 = 2, so only the italic is faked, by skewing.
        Typeface typeface = Typeface.create(getFontTypeface(mFontPath), oldStyle);
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }

    private static Typeface getFontTypeface(String fontPath) {
        // The lock makes lookup and insert one step, so two threads measuring the same path read
        // the file once.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(fontPath);
            if (typeface == null) {
                typeface = Typeface.createFromFile(fontPath);
                sTypefaces.put(fontPath, typeface);
            }
            return typeface;
        }
    }
}
