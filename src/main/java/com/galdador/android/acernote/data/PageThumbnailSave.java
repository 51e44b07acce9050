/*
 * Renders a page image into the thumbnail files that a PageThumbConfig asks for, on a DataThread.
 * One of the setSourceImage overloads must supply the bitmaps before worker() runs; otherwise
 * worker() logs and returns. worker() handles each requested flag in a fixed order: normal
 * thumbnail with bookmark strips, then mini, micro and share copy. It clears each bit as it goes
 * so isPageSaved() can report completion, then recycles the source bitmaps and releases the view's
 * drawing cache. The share step reports its file through onThumbnailSavedListener, using the
 * request code set by setNoteImgSaverParams or setNotePdfSaverParams.
 */
package com.galdador.android.acernote.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.ui.PageThumbConfig;
import com.galdador.android.nativebitmap.NativeBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class PageThumbnailSave extends DataThread {
    
    /**
     * Request codes passed to the listener. mReqCode picks the share file extension, and the
     * default REQ_PAGE_THUMBNAIL leaves the share step without a path.
     */
    public static final int REQ_PAGE_THUMBNAIL = 0;
    public static final int REQ_PAGE_IMG_SHARE = 1;
    public static final int REQ_PAGE_PDF_SHARE = 2;
    private onThumbnailSavedListener mThumbnailSavedListener = null;
    private int mReqCode = REQ_PAGE_THUMBNAIL;
    private Uri mPageThumbSavedFileUri = null;
    private List<BookmarkData> mBookmarList = null;
    private PageThumbConfig mThumbConfig = null;
    /**
     * Working copy of the config flags; worker() clears each handled bit here, so the config
     * object itself is not changed.
     */
    private int mThumbConfigFlags = 0;
    private String mPageUUID;
    /**
     * mBgBitmap feeds the normal thumbnail and the share file; mTransparentBgBitmap feeds the
     * bookmark strips and the mini and micro thumbnails. worker() recycles both, so this object
     * owns them once they are set.
     */
    private NativeBitmap mBgBitmap = null;
    private NativeBitmap mTransparentBgBitmap = null;
    private int mSourceImageWidth = 0;
    private int mSourceImageHeight = 0;
    private View mSourceView;
    private boolean isSourceImageFromView = false;
    
    /**
     * Called only from the share step, with the request code, the written file's Uri and the
     * source size in pixels.
     */
    public interface onThumbnailSavedListener {
        public void onThumbnailSaved(int reqCode, Uri uri,
                int width, int height);
    };

    /**
     * config must not be null, since its flags are read here.
     */
    public PageThumbnailSave(String pageUUID, String parentFolder,
            onThumbnailSavedListener thumbnailSaveListener,
            List<BookmarkData> list, PageThumbConfig config) {
        super(parentFolder);
        mPageUUID = pageUUID;
        mThumbnailSavedListener = thumbnailSaveListener;
        mBookmarList = list;
        mThumbConfig = config;
        mThumbConfigFlags = mThumbConfig.getFlags();
        NoteLog.info("## Thumb flags: " + mThumbConfigFlags);
    }

    /**
     * The view is first captured with its own background. After the second capture it keeps the
     * thumbnail background colour, and worker() later releases its drawing cache.
     */
    public void setSourceImage(View view) {
        isSourceImageFromView = true;
        mSourceView = view;
        mSourceView.setDrawingCacheEnabled(true);
        mSourceView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mBgBitmap = NoteUtil.convertViewToBitmap(mSourceView);
        // for normal or grid thumbnails, also capture the view on the thumbnail background color
        if ((mThumbConfigFlags & (PageThumbConfig.FLAG_NORMAL_THUMB | PageThumbConfig.FLAG_MINI_THUMB | PageThumbConfig.FLAG_MICRO_THUMB)) != 0) {
            mSourceView.setBackgroundColor(PageThumbConfig.PAGE_THUMB_BACKGROUND_COLOR);
            mSourceView.setDrawingCacheBackgroundColor(PageThumbConfig.PAGE_THUMB_BACKGROUND_COLOR);
            mTransparentBgBitmap = NoteUtil.convertViewToBitmap(mSourceView);
            mSourceView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Both bitmaps are used as given and recycled by worker(), so the caller must not use them
     * afterwards.
     */
    public void setSourceImage(NativeBitmap srcBitmap,
            NativeBitmap srcTransparentBitmap) {
        mBgBitmap = srcBitmap;
        mTransparentBgBitmap = srcTransparentBitmap;
    }
    
    /**
     * Both fields are built from the one decoded Bitmap.
     */
    public void setSourceImage(String imagePath, int reqWidth, int reqHeight) {
        mBgBitmap = NativeBitmap.createNativeBitmap(decodeSampledBitmap(
                imagePath, reqWidth, reqHeight));
        mTransparentBgBitmap = NativeBitmap.createNativeBitmap(mBgBitmap.getBitmap());
    }
    
    /**
     * Returns 1 when the image already fits, else the smaller of the rounded height and width
     * ratios. Example: a 4000x3000 image with a 1000x1000 request gives ratios 4 and 3, so 3,
     * which decodes to about 1333x1000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee a final image with both dimensions larger than or equal
            // to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
    
    /**
     * Decodes in two passes, first bounds only and then sampled pixels, then scales and rotates to
     * the requested size. For 90 or 270 degrees the target is swapped first: an 800x600 request on
     * a 90-degree photo samples and scales to 600x800, and rotating yields 800x600. The scale
     * stretches to the exact size, so the source aspect ratio is not kept. Returns null if
     * decoding fails.
     */
    private Bitmap decodeSampledBitmap(String fileUri, int reqWidth, int reqHeight) {
        int degrees = 0;
        int sampleWidth = reqWidth;
        int sampleHeight = reqHeight;
        int orientation = NoteUtil.getBitmapOrientation(fileUri);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                sampleWidth = reqHeight;
                sampleHeight = reqWidth;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                sampleWidth = reqHeight;
                sampleHeight = reqWidth;
                break;
        }
        NoteLog.debug(">>>> rotate degrees: " + degrees);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileUri, options);
        options.inPurgeable = true; // option for reuse
        options.inSampleSize = calculateInSampleSize(options, sampleWidth, sampleHeight);
        NoteLog.debug("@@@@@@ insert full page photo sample size: " + options.inSampleSize);
        options.inJustDecodeBounds = false;
        Bitmap origBitmap = BitmapFactory.decodeFile(fileUri, options);
        if (origBitmap == null) {
            return null;
        } else {
            int width = origBitmap.getWidth();
            int height = origBitmap.getHeight();
            NoteLog.debug(">>>> image width: " + width);
            NoteLog.debug(">>>> image height: " + height);
            Matrix matrix = new Matrix();
            matrix.postScale((float) sampleWidth / (float) width, (float) sampleHeight / (float) height);
            matrix.postRotate(degrees);
            Bitmap adjustedBitmap = Bitmap.createBitmap(origBitmap, 0, 0, width, height, matrix, true);
            // createBitmap can return its source when no transform applies, so the original is
            // recycled only when a new bitmap was made.
            if (!adjustedBitmap.equals(origBitmap)) {
                NoteLog.debug(">>>> recycle origBitmap");
                if (origBitmap != null && !origBitmap.isRecycled()) {
                    origBitmap.recycle();
                }
            }
            return adjustedBitmap;
        }
    }

    /**
     * Must be called before worker() runs for the share step to get a path.
     */
    public void setNoteImgSaverParams() {
        mReqCode = REQ_PAGE_IMG_SHARE;
    }

    public void setNotePdfSaverParams() {
    	mReqCode = REQ_PAGE_PDF_SHARE;
    }
    
    @Override
	protected void worker() {
    	if (mBgBitmap == null) {
    		NoteLog.info("## Page thumbnail source image is null.");
    		return;
    	}
		// Bookmark strips use this width on a bitmap sized from mTransparentBgBitmap, so the two
		// sources must be the same size.
		mSourceImageWidth = mBgBitmap.getWidth();
		mSourceImageHeight = mBgBitmap.getHeight();
		if (mThumbConfig != null) {
			// each handled flag is cleared so isPageSaved() can report completion
			if ((mThumbConfigFlags & PageThumbConfig.FLAG_NORMAL_THUMB) != 0) {
				saveNormalPageThumbAndUpdateBookmark();
				// XOR clears the bit here because it was just tested as set.
				mThumbConfigFlags ^= PageThumbConfig.FLAG_NORMAL_THUMB;
			}
			if ((mThumbConfigFlags & PageThumbConfig.FLAG_MINI_THUMB) != 0) {
				saveSmallerPageThumb(PageThumbConfig.TYPE_MINI);
				mThumbConfigFlags ^= PageThumbConfig.FLAG_MINI_THUMB;
			}
			if ((mThumbConfigFlags & PageThumbConfig.FLAG_MICRO_THUMB) != 0) {
				saveSmallerPageThumb(PageThumbConfig.TYPE_MICRO);
				mThumbConfigFlags ^= PageThumbConfig.FLAG_MICRO_THUMB;
			}
			if ((mThumbConfigFlags & PageThumbConfig.FLAG_SHARE_THUMB) != 0) {
				tempToSaveSharePageThumb();
				mThumbConfigFlags ^= PageThumbConfig.FLAG_SHARE_THUMB;
			}
		}
		
		// Recycling and nulling the sources makes this object single-use: a second worker() call
		// returns at the null check.
		if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
			mBgBitmap.recycle();
			mBgBitmap = null;
		}
		if (mTransparentBgBitmap != null && !mTransparentBgBitmap.isRecycled()) {
			mTransparentBgBitmap.recycle();
			mTransparentBgBitmap = null;
		}
		if (isSourceImageFromView) {
		    mSourceView.setDrawingCacheEnabled(false);
		    mSourceView.destroyDrawingCache();
		    mSourceView = null;
		}
	}
    
    private void saveNormalPageThumbAndUpdateBookmark() {
        // With no bookmarks, only the normal page thumbnail is written.
        if (mBookmarList != null && mBookmarList.size() > 0) {
            String thumbnailsFolder = NoteUtil.getBookmarksThumbnailsFolder(
                    mBookFolder, mPageUUID);
            NativeBitmap bmpPhoto = NativeBitmap.createNativeBitmap(
                    mTransparentBgBitmap.getWidth(),
                    mTransparentBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpPhoto.getBitmap());
            // The page is drawn over white because JPEG keeps no transparency.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mTransparentBgBitmap.getBitmap(), 0f, 0f, null);
            NoteLog.debug("## Update bookmark number: " + mBookmarList.size());
            for (BookmarkData data : mBookmarList) {
                String bookmarkThumbnailName =
                        (String) data.getBookmarkDataString().get(
                                BookmarkData.INDEX_THUMBNAIL_NAME);
                // Bookmarks without a thumbnail name are skipped. Each strip spans the full width
                // from start to end: start 200 and end 500 cut rows 200 to 499, 300 pixels high.
                // End must exceed start and stay within the page height, or createBitmap throws
                // outside the try.
                if (!bookmarkThumbnailName.isEmpty()) {
                    int start = data.getBookmarkStart();
                    int bw = mSourceImageWidth;
                    int bh = data.getBookmarkEnd() - data.getBookmarkStart();
                    Bitmap bookmarkThumb =
                            Bitmap.createBitmap(bmpPhoto.getBitmap(), 0, start, bw,
                                    bh);
                    File file = new File(thumbnailsFolder + bookmarkThumbnailName);
                    try {
                        OutputStream out = new FileOutputStream(file);
                        bookmarkThumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        NoteLog.error("## Update bookmark fail............");
                        e.printStackTrace();
                    }
                    if (bookmarkThumb != null)
                        bookmarkThumb.recycle();
                }
            }
            if (bmpPhoto != null) {
                bmpPhoto.recycle();
            }
        }
        // scale the normal page thumbnail down to save memory
        int width = (int) (mSourceImageWidth * PageThumbConfig.THUMB_NORMAL_SCALE_FACTOR);
        int height = (int) (mSourceImageHeight * PageThumbConfig.THUMB_NORMAL_SCALE_FACTOR);
        Bitmap normalBmp = Bitmap.createScaledBitmap(mBgBitmap.getBitmap(), width, height, true);
        try {
            String path = mBookFolder + DataConstants.FOLDER_THUMBNAIL_PAGE_NORMAL + "/" + mPageUUID + ".jpg";
            File file = new File(path);
            OutputStream out = new FileOutputStream(file);
            normalBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            NoteLog.debug("## Save page thumbnal success....");
        } catch (Exception e) {
            NoteLog.error("## Save page thumbnal fail....");
            e.printStackTrace();
        }
        if (normalBmp != null) {
            normalBmp.recycle();
        }
    }
    
    private void saveSmallerPageThumb(int type) {
        String path = null;
        float factor = 1;
        // Any other type leaves path null, so new File throws inside the try and only the failure
        // is logged.
        switch (type) {
        case PageThumbConfig.TYPE_MINI:
            factor = PageThumbConfig.THUMB_MINI_SCALE_FACTOR;
            path = NoteUtil.getMiniPagesThumbPath(mBookFolder) + mPageUUID + ".png";
            break;
        case PageThumbConfig.TYPE_MICRO:
            path = NoteUtil.getMicroPagesThumbPath(mBookFolder) + mPageUUID + ".png";
            factor = PageThumbConfig.THUMB_MICRO_SCALE_FACTOR;
            break;
        default:
            break;
        }
        // Example: if the factor were 0.25, a 1200x1801 source would give 300x450.
        int width = (int) (mSourceImageWidth * factor);
        int height = (int) (mSourceImageHeight * factor);
        Bitmap gridPageBmp = Bitmap.createScaledBitmap(mTransparentBgBitmap.getBitmap(),
                width, height, true);
        try {
            File file = new File(path);
            OutputStream out = new FileOutputStream(file);
            gridPageBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            NoteLog.debug("## Save grid page thumbnal success....");
        } catch (Exception e) {
            NoteLog.error("## Save gird page thumbnal fail....");
            e.printStackTrace();
        }
        if (gridPageBmp != null) {
            gridPageBmp.recycle();
        }
    }
    
    private void tempToSaveSharePageThumb() {
        // Earlier shared files are cleared first. mBgBitmap is then written as PNG for both
        // request codes; only the file extension differs.
        NoteUtil.clearFileProvider();
        String path = null;
        switch (mReqCode) {
        case REQ_PAGE_IMG_SHARE:
            path = NoteUtil.getFileProviderFilePath(GlobalApp.getContext(), ".png");
            break;
        case REQ_PAGE_PDF_SHARE:
            path = NoteUtil.getFileProviderFilePath(GlobalApp.getContext(), ".pdf");
            break;
        default:
            break;
        }
        if (path != null) {
            try {
                File file = new File(path);
                OutputStream out = new FileOutputStream(file);
                mBgBitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                mPageThumbSavedFileUri = Uri.fromFile(file);
            } catch (Exception e) {
                NoteLog.error("## Save temp thumbnal for sharing fail....");
                e.printStackTrace();
            }
            // The listener is called even if the write failed, and then receives the Uri from an
            // earlier success, or null.
            if (mThumbnailSavedListener != null) {
                mThumbnailSavedListener.onThumbnailSaved(mReqCode, mPageThumbSavedFileUri,
                        mSourceImageWidth, mSourceImageHeight);
            }
        } else {
            NoteLog.error("## Share file temp path is null....");
        }
    }
    
    /**
     * True once every flag has been cleared. It stays false if worker() returned early or if the
     * config held bits other than the four handled.
     */
    public boolean isPageSaved() {
    	NoteLog.debug("## Page saved :" + mThumbConfigFlags);
        return mThumbConfigFlags <= 0;
    	
    }
}
