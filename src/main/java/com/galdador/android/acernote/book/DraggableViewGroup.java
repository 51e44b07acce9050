/*
 * Shows a thumbnail centred where setDraggableView places it, then moves it with the finger's
 * offset from that starting point on each move event. On release it reports the full-size
 * thumbnail path and the image's last bounds to the listener, then removes the image. A drag must
 * begin with setDraggableView. Touch events that arrive when no image is set go only to the
 * superclass.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.galdador.android.acernote.R;

/**
 * Shows a thumbnail that follows the finger and reports where it was dropped.
 */
public class DraggableViewGroup extends ViewGroup {

	private onDraggableViewAddListener mOnDraggableViewAddListener;

	/**
	 * Receives the image path and the dropped image's bounds in this view's pixel coordinates.
	 */
	public interface onDraggableViewAddListener {
		public void onDraggableViewAdd(String imageName, int left,int top,int right,int bottom);
	}

	private Context mContext;

	private ImageView mImageView;
	/**
	 * mLeft and mTop are the image's starting corner, and mX and mY are the starting touch point;
	 * moves are applied as offsets from both.
	 */
	private int mLeft;
	private int mTop;
	private float mX;
	private float mY;
	/**
	 * Side length in pixels of the square thumbnail, read from a dimension resource.
	 */
	private int mGallerySize;

	private String mFilePath;

	public DraggableViewGroup(Context context) {
		this(context, null);
	}

	public DraggableViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
		mGallerySize = getResources().getDimensionPixelOffset(R.dimen.flashmemo_gallery_size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mImageView != null) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// For example, a 100 px image set at (200,300) starts at left 150, top 250; a
				// finger at (230,310) moves it to (180,260)-(280,360).
				final int offsetX = (int) (event.getX() - mX);
				final int offsetY = (int) (event.getY() - mY);
				mImageView.layout(mLeft + offsetX, mTop + offsetY, mLeft + offsetX + mGallerySize,
						mTop + offsetY + mGallerySize);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mOnDraggableViewAddListener != null) {
					// Reports the "/Thumbnail.jpg" path under the same folder, while the image
					// being dragged shows "/Thumbnail_small.jpg".
					mOnDraggableViewAddListener.onDraggableViewAdd(mFilePath+"/Thumbnail.jpg", mImageView.getLeft(),mImageView.getTop(),mImageView.getRight(),mImageView.getBottom());
				}
				// Clearing the image and path makes later events ignored until the next
				// setDraggableView.
				removeView(mImageView);
				mImageView = null;
				mFilePath = null;
			}
		}

		return super.onTouchEvent(event);
	}

	public void setDraggableView(String filePath, float x, float y) {
		mFilePath = filePath;

		mImageView = new ImageView(mContext);
		mImageView.setImageURI(Uri.parse(filePath+"/Thumbnail_small.jpg"));
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setBackgroundColor(getResources().getColor(R.color.flashmemo_background));
		addView(mImageView);

		mX = x;
		mY = y;

		// Subtracting half the size centres the square on the touch point; mGallerySize / 2 is
		// integer division, so an odd size rounds down.
		mLeft = (int) (x - mGallerySize / 2);
		mTop = (int) (y - mGallerySize / 2);
		mImageView.layout(mLeft, mTop, mLeft + mGallerySize, mTop + mGallerySize);

		// only the alpha animation is applied; the scale animation is not added to the set
		AnimationSet animSet = new AnimationSet(true);
		ScaleAnimation scale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f);
		scale.setDuration(500);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
		alpha.setDuration(500);
		animSet.addAnimation(alpha);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);
		mImageView.clearAnimation();
		mImageView.startAnimation(animSet);
	}

	public void setOnDraggableViewAddListener(onDraggableViewAddListener listener) {
		mOnDraggableViewAddListener = listener;
	}
}
