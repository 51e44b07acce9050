/*
 * Holds a page's width, height and paper template, with -1 meaning not set; the constructor sets
 * only the dimensions, and the template stays -1 until setPagePaperTemplate is called.
 */
package com.galdador.android.acernote.data;

public class PageData {
    
    public int mPageWidth = -1;
    public int mPageHeight = -1;
    public int mPagePaperTemplate = -1;

    public PageData(int width, int height) {
        setPageDimensionData(width, height);
    }

    public void setPageDimensionData(int width, int height) {
        mPageWidth = width;
        mPageHeight = height;
    }

    public void setPagePaperTemplate(int template) {
        mPagePaperTemplate = template;
    }
}
