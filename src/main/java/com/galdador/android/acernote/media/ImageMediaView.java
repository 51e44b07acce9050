/*
 * Shows an image file as a resizable note object. loadObjectContent decodes the file at a reduced
 * sample size, corrects its EXIF rotation and shows it in an ImageView. onSizeChanged builds up
 * how far the view has been scaled, and reloadImage then re-decodes at the new size on a
 * background task once that scale moves more than 10% from 1. Resizing keeps the aspect ratio by
 * equalising the border deltas. The decoded NativeBitmap is recycled on detach unless the recycle
 * flag has been cleared.
 */
package com.galdador.android.acernote.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.nativebitmap.NativeBitmap;
import com.galdador.android.nativebitmap.NativeBitmapFactory;

import java.lang.ref.WeakReference;

public class ImageMediaView extends NoteObject {
	/**
	 * Allowed relative drift of mScaleFactor from 1 before reloadImage re-decodes.
	 */
	private static final float RELOAD_THRESHOLE = 0.1f;
	
	private String mImageFileName;
	private String mImageDirPath;
	private ReloadImageTask mReloadTask;
	/**
	 * Product of width ratios since the last reload.
	 */
	private float mScaleFactor = 1.0f;

	private int mDefaultWidth;
	private int mDefaultHeight;
	/**
	 * Sample size of the last decode, used to skip reloads that would produce the same bitmap.
	 */
	private int mLastSampleSize;
	private int mImgWidth;
	private int mImgHeight;
	protected ImageView mImageView;
	/**
	 * Set when the EXIF orientation is 90 or 270 degrees.
	 */
	private boolean mRoated;
	private boolean mRecycleBitmap = true;
	private NativeBitmap mSrcBitmap;
	
	public ImageMediaView(Context context, int type, NotePage notePage, ObjectContainerView parent,
			String filename, String pathdir) {
		super(context, notePage, parent);
		mObjectType = type;
		mRecycleBitmap = true;
		mImageFileName = filename;
		mImageDirPath = pathdir;
		// This constructor builds the ImageView on the application context, while the sized
		// constructor uses the given context.
		setImageView(context.getApplicationContext());
	}
	
	public ImageMediaView(Context context, int type, NotePage notePage, ObjectContainerView parent, String filename, String pathdir, int width, int height) {
		super(context, notePage, parent);
		mObjectType = type;
		mRecycleBitmap = true;
		mImageFileName = filename;
		mImageDirPath = pathdir;
		setImageView(context);
		// A non-zero preset size replaces the page-derived size that loadObjectContent would
		// otherwise request.
		mDefaultWidth = width;
		mDefaultHeight = height;
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// With the flag cleared, the bitmap outlives detachment and must be released by its owner.
		if (mRecycleBitmap && mSrcBitmap != null) {
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}
	
	}
	
	public void setImageView(Context context) {
		mImageView = new ImageView(context);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView);
	}
	
	@Override
	public void loadObjectContent() {
		// get image width and height
		int width;
		int height;
		if (mDefaultWidth != 0 && mDefaultHeight != 0) {
			width = mDefaultWidth;
			height = mDefaultHeight;
		} else {
			// Without a preset size, the target is the page size divided by a resource integer;
			// for example, a sample of 4 asks for a quarter of the page in each dimension.
			int sample = mContext.getResources().getInteger(R.integer.image_sample_size);
			width = NoteUtil.PAGE_WIDTH/sample;
			height = NoteUtil.PAGE_HEIGHT/sample;
		}
		
		// useSampleSize true forces a decode even when the sample size matches the last one.
		mSrcBitmap = decodeSampledBitmap(getImagePath(), width, height, true);
		
		if (mSrcBitmap != null)
		{
			mImageView.setImageBitmap(mSrcBitmap.getBitmap());
		}		
	}
	
	public String getImageFileName() {
		return mImageFileName;
	}
	
	public String getImageDirPath() {
		return mImageDirPath;
	}
	
	public String getImagePath() {
		return mImageDirPath + mImageFileName;
	}
	
	public void recycleSrcImage() {
		if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}	
	}
	
	public boolean isRoated(){
	    return mRoated;
	}
	
	public int getImgSizeWidth(){
	    return mImgWidth;
	}
	
	public int getImgSizeHeight(){
	    return mImgHeight;
	}
	
	public void setBitmapRecycleFlag(boolean recycle) {
		mRecycleBitmap = recycle;
	}
	
	public boolean isSrcBitmapRecycled() {
		return mSrcBitmap == null || mSrcBitmap.isRecycled();
	}
	
	/**
	 * Drops the current bitmap and decodes the file again at the default or page-derived size.
	 */
	public void resetSrcBitmap(){
		recycleSrcImage();
		loadObjectContent();
	}	
	
	/**
	 * Locks the aspect ratio during a resize by copying the larger delta onto the smaller one. For
	 * example, deltas of 30 and -10 become 30 and 30 when dragging diagonally, or 30 and -30 when
	 * dragging anti-diagonally.
	 */
	@Override
	public void updateDeltas(int x, int y) {
		super.updateDeltas(x, y);
		
			// When user scales in the direction of diagonal, left_delta, top_delta,
			// right_delta, bottom_delta have the same sign.
			// When user scales in anti-diagonal direction, top_delta and bottom_delta
			// have same sign, and it is opposite to that of left_delta and right_delta.
			if (mTopBorderActive == mLeftBorderActive)	// diagonal
			{
				if (Math.abs(mDeltaX) > Math.abs(mDeltaY))
				{
					mDeltaY = mDeltaX;
				}
				else
				{
					mDeltaX = mDeltaY;
				}
			}
			else	// anti-diagonal
			{
				if (Math.abs(mDeltaX) > Math.abs(mDeltaY))
				{
					mDeltaY = -mDeltaX;
				}
				else
				{
					mDeltaX = -mDeltaY;
				}
			}
	}	
	
	@Override
	public NoteObjectData getNoteObjectData() {
		NoteObjectData data = super.getNoteObjectData();
		data.setObjectContent(mImageFileName);
		return data;
	}

	/**
	 * Decodes in two passes: the first reads only the file's dimensions to choose inSampleSize,
	 * and the second decodes the pixels. When useSampleSize is false and the sample size equals
	 * the previous one, it returns null so the caller keeps its current bitmap. A 90 or 270 degree
	 * EXIF orientation is applied through a rotation matrix into a new bitmap, and the unrotated
	 * one is recycled.
	 */
	private NativeBitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight, boolean useSampleSize) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, options);
	    
	    // Calculate inSampleSize
	    options.inSampleSize = NoteUtil.getImageSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
	    
	    // if useSampleSize, must produce the same specific size, otherwise do nothing if need
	    if ((useSampleSize == false) && (options.inSampleSize == mLastSampleSize)) {
	    	return null;
	    }
	    // Stored before decoding, so a failed decode still counts as the last sample size.
	    mLastSampleSize = options.inSampleSize;
	    
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;	    
	    
	    NativeBitmap srcBitmap = NativeBitmapFactory.decodeFile(imagePath, options);
	    if (srcBitmap == null) {
	    	return null;
	    }
	    
	    NativeBitmap dstBitmap = null;
	    
		int degrees = 0;
		int oriID = NoteUtil.getBitmapOrientation(imagePath);
		switch (oriID) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			mRoated = true;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			mRoated = true;
			break;
		}
		
		NoteLog.debug(">>>> rotate degrees: " + degrees);
		
		if (degrees != 0){
		    Matrix matrix = new Matrix();
		    matrix.postRotate(degrees);
		    Bitmap src = srcBitmap.getBitmap();
		    dstBitmap = NativeBitmap.createNativeBitmap(src, 0, 0
		            , src.getWidth(), src.getHeight(), matrix, true);
		    srcBitmap.recycle();
		} else {
		    dstBitmap = srcBitmap;
		}
		
		// Taken after rotation, so a 90 or 270 degree image reports its width and height swapped
		// relative to the file.
		mImgWidth = dstBitmap.getWidth();
		mImgHeight = dstBitmap.getHeight();

	
		NoteLog.debug(">>>> image width: " + mImgWidth);
		NoteLog.debug(">>>> image height: " + mImgHeight);
		
		
	    return dstBitmap;
	}

		
	@Override
	public void initLayout() {
	    int width, height;
	    
	    if (!isRoated()){
	        width = getImgSizeWidth();
	        height = getImgSizeHeight();
	    } else {
	        width = getImgSizeWidth();
	        height = getImgSizeHeight();
	    } 

	    // A zero size means nothing has been decoded yet, so no layout is applied.
	    if (width == 0 || height == 0) {
	        return;
	    }
	    int left = 180;
	    int top = 200;
	    // Places the view at a fixed offset, sized to the decoded image.
	    layout(left, top, left + width, top + height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw == 0 || oldh == 0) {
			return;
		}
		// Only width is compared; for example, going from 200 to 300 pixels multiplies the factor
		// by 1.5.
		float scaleFactor = (float) w / (float) oldw;
		mScaleFactor *= scaleFactor;
	}	
	
	public void reloadImage(){	
		NoteLog.debug("Reload Image ScaleFactor:" + mScaleFactor);
		// Reloads only outside 0.9..1.1; for example, 1.05 keeps the current bitmap, while 1.5
		// triggers a decode at the new view size.
		if (mScaleFactor > (1 + RELOAD_THRESHOLE) || mScaleFactor < (1 - RELOAD_THRESHOLE)){
			mScaleFactor = 1;
			
			if (mReloadTask != null) {
				// stop previous task
				mReloadTask.cancel(true);
			}
			mReloadTask = new ReloadImageTask(mImageView);
			mReloadTask.execute(getImagePath());
		}
	}
	
	/**
	 * Decodes at the view's current width and height off the UI thread, then swaps the result into
	 * the view. The ImageView is held weakly, so a discarded view can still be collected while a
	 * decode is running.
	 */
	class ReloadImageTask extends AsyncTask<String, Void, NativeBitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String filePath;
		
		public ReloadImageTask(ImageView mImageView) {
			imageViewReference = new WeakReference<ImageView>(mImageView);
		}
		
	    // Decode image in background.
	    @Override
	    protected NativeBitmap doInBackground(String... params) {
	        filePath = params[0];

	        NativeBitmap result = decodeSampledBitmap(filePath, getWidth(), getHeight(), false);
	        // A cancelled task recycles its own bitmap here, since onPostExecute will not run to
	        // take ownership of it.
	        if (isCancelled() && result != null && !result.isRecycled()) {
	        	result.recycle();
	        	result = null;
	        }
	        return result;
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(NativeBitmap bitmap) {
	        if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	            	// The old bitmap is recycled only after a new one is ready, so the view is
	            	// never left without an image.
	            	recycleSrcImage();
	            	mSrcBitmap = bitmap;
	            	imageView.setImageBitmap(bitmap.getBitmap());
	            	
	            	NoteLog.debug("reload image");
	            }
	        }
	    }
	}	
	
}
