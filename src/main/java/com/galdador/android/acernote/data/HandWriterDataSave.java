/*
 * Background save of a handwriting bitmap. The bitmap is obtained through NativeBitmap when the
 * job is built, and its pixels are written to the book folder's handwriter file when the thread
 * runs.
 */
package com.galdador.android.acernote.data;

import android.graphics.Bitmap;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.nativebitmap.NativeBitmap;

public class HandWriterDataSave extends DataThread {
	private Bitmap mBitmap;

	public HandWriterDataSave(Bitmap bitmap, String bookfolder) {
		super(bookfolder);
		mBitmap = NativeBitmap.createNativeBitmap(bitmap).getBitmap();
	}
	
	@Override
	protected void worker() {
		try {
			String datFile = mBookFolder + DataConstants.FILE_HANDWRITER;
			NoteLog.info("## Save handwrite to: " + datFile);
			NativeBitmap.copyPixelsToFile(mBitmap, datFile);
			// The bitmap is recycled only after a successful write. If copyPixelsToFile throws,
			// control jumps to the catch and the bitmap is left as it is.
			if (mBitmap != null && mBitmap.isRecycled() == false) {
				mBitmap.recycle();
				mBitmap = null;
			}
		} catch (Exception e) {
			NoteLog.error("## Fail to save handwrite view..." );
			e.printStackTrace();
		}
	}

}
