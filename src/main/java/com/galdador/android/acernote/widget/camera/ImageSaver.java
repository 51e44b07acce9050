/*
 * Writes a captured picture's JPEG bytes to storage on a background thread, then passes the
 * resulting Uri to the CameraView on the UI thread.
 */
package com.galdador.android.acernote.widget.camera;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

public class ImageSaver extends AsyncTask<Object, Void, Uri> {
    private static final String TAG = ImageSaver.class.getSimpleName();

	private CameraView mCameraView;
	@Override
    protected Uri doInBackground(Object... params) {
		// Parameters must be, in order, a CameraView, the byte[] data, and Integer width and
		// height; any other type fails the cast. The view is kept so storeImage and onPostExecute
		// can use it.
		mCameraView = (CameraView)params[0];
        byte[] data = (byte[])params[1];
        int width = (int)params[2];
        int height = (int)params[3];
		long dateTaken = System.currentTimeMillis();

        Uri uri = storeImage(data, width, height, dateTaken);
        return uri;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // A null Uri means the image was not stored; it is only logged.
        if(uri == null) {
        	Log.e(TAG, "[ImageSaver] img uri: "+uri);
        } else {
        	mCameraView.insertPhoto(uri);
        }
    }

    private Uri storeImage(byte[] data, int width, int height, long dateTaken){        
    	Uri uri = null ;
    	Log.d(TAG, "[ImageSaver] storeImage data: "+data);
        String filename = Util.createJpegName(dateTaken);
        Log.d(TAG,"new pic:"+ filename);
        
        // The orientation comes from the EXIF data inside the same bytes that are stored.
        int orientation = Exif.getOrientation(data);
        uri = Storage.addImage(mCameraView.mContentResolver, filename, dateTaken,
                                           orientation, data, width, height, false);
        Log.d(TAG,"img uri:"+ uri);
        
        return uri;
    }
}
