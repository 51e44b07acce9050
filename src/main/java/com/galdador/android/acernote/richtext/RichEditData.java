/*
 * Holds shared formatting constants and two mutable holders: FontSetData for a run of text's font,
 * colour, alignment and indent, with a nested BulletData for list bullets.
 */
package com.galdador.android.acernote.richtext;

import android.graphics.Typeface;
import android.text.Layout.Alignment;

public class RichEditData {
    public static final int BULLET_TYPE_SYMBOL = 1;
    public static final int BULLET_TYPE_NUMBER = 2;
    public static final int BULLET_GAP_WIDTH = 10;
    
    /**
     * Default size is 36 and one indent step is 20, so the maximum indent of five steps is 100.
     */
    public static final int    TEXT_DEFAULT_SIZE      = 18 * 2;
    public static final String TEXT_DEFAULT_TYPEFACE  = "Roboto Regular";
    public static final int    TEXT_DEFAULT_COLOR     = 0xFF000000;
    public static final int    TEXT_INDENT_LENGTH     = 10 * 2;
    public static final int    TEXT_MAX_INDENT_LENGTH = TEXT_INDENT_LENGTH * 5;
    public static final Alignment TEXT_DEFAULT_ALIGNMENT = Alignment.ALIGN_NORMAL;
    
    public static class BulletData{
        public int bulletType   = 0;
        public int bulletNumber = 1;
        public int bulletSize   = TEXT_DEFAULT_SIZE;
        public int bulletColor  = TEXT_DEFAULT_COLOR;
    }
    
    public static class FontSetData{
        public boolean underline     = false;
        public boolean strikethrough = false;
        public int     style         = Typeface.NORMAL;
        public int     foregroundColor = TEXT_DEFAULT_COLOR;
        public int     textSize       = TEXT_DEFAULT_SIZE;
        public String  textFamily     = TEXT_DEFAULT_TYPEFACE;
        public Alignment textAlign    = TEXT_DEFAULT_ALIGNMENT;
        public int       indentLength = 0;
        
        public BulletData bulletData = new BulletData();
        
        /**
         * Restores every field to its declared starting value. The nested BulletData is reset in
         * place, not replaced, so any reference to it sees the reset. A field added later needs a
         * matching line here.
         */
        public void reset(){
            underline = false;
            strikethrough = false;
            style         = Typeface.NORMAL;
            foregroundColor = TEXT_DEFAULT_COLOR;
            textSize        = TEXT_DEFAULT_SIZE;
            textFamily      = TEXT_DEFAULT_TYPEFACE;
            textAlign       = TEXT_DEFAULT_ALIGNMENT;
            indentLength    = 0;
            bulletData.bulletType   = 0;
            bulletData.bulletNumber = 1;
            bulletData.bulletSize   = TEXT_DEFAULT_SIZE;
            bulletData.bulletColor  = TEXT_DEFAULT_COLOR;
        }
    }
}
