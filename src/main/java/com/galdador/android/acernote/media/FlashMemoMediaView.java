/*
 * An image-backed note object that reuses ImageMediaView's decoding, resizing and reload
 * behaviour, with the object type fixed at 4 in both constructors. The second constructor also
 * passes a preset display width and height.
 */
package com.galdador.android.acernote.media;

import android.content.Context;

import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;

public class FlashMemoMediaView extends ImageMediaView {
	public FlashMemoMediaView(Context context, NotePage notePage, ObjectContainerView parent, String filename, String pathdir) {
		super(context, 4, notePage, parent, filename, pathdir);
		mObjectType = 4;
	}
	
	public FlashMemoMediaView(Context context, NotePage notePage, ObjectContainerView parent, String filename, String pathdir, int width, int height) {
		super(context, 4, notePage, parent, filename, pathdir, width, height);
		mObjectType = 4;
	}
}
