/*
 * Background load of a book's handwriting layer. It reads the bitmap stored in the book folder's
 * handwriter file and hands it to the view, or clears the view when nothing can be read.
 */
package com.galdador.android.acernote.data;

import android.graphics.Bitmap;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.book.HandWriterView;

public class HandWriterDataLoad extends DataThread{
	
	private HandWriterView mHandWriter;
	
	public HandWriterDataLoad(HandWriterView view, String bookfolder) {
		super(bookfolder);
		mHandWriter = view;
	}

	@Override
	protected void worker() {
		NoteLog.debug("HandWriterDataLoad start");
		// No separator is inserted, so mBookFolder must already end with one.
		String path = mBookFolder + DataConstants.FILE_HANDWRITER;
		ByteArrayBitmapInputStream babis = new ByteArrayBitmapInputStream(path);
		Bitmap pageBitmap = babis.readBitmap();
        // A null result means the file could not be read into a bitmap. The view is cleared so it
        // does not keep showing strokes from a previous page.
        if (pageBitmap == null) {
        	mHandWriter.postClearView();
            NoteLog.error("Error to load handwrite view");
        } else {
        	mHandWriter.loadHandWriterData(pageBitmap);
        }
       
        NoteLog.debug("HandWriterDataLoad end");
		
	}
}
