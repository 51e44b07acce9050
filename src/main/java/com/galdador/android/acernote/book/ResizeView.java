/*
 * Shows a selection frame around a note object: four corner handles, a rotate bar and an outline,
 * all ImageViews added to and removed from the shared ObjectContainerView rather than to this
 * layout. drawResizeView lays the frame out square to the screen, while rotateResizeView turns the
 * corners around the frame center and saves them as handle tags. inResizeView reads those tags, so
 * it needs a prior rotateResizeView call. checkResizeable tests a touch against enlarged handle
 * regions and starts a resize or rotate on the given NoteObject. mIsShowing keeps show and hide
 * from adding or removing the views twice.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.R;

public class ResizeView extends FrameLayout {
	private ObjectContainerView mContainer;
	private boolean mIsShowing=false;
    private boolean mIsScaled=false;
    private float oldScaleFactor=0;
	
	private ImageView mLeftTopHandle;
	private ImageView mRightTopHandle;
	private ImageView mLeftBottomHandle;
	private ImageView mRightBottomHandle;
	private ImageView mRotateHandle;
	private ImageView mBackground;
	private int mBackgroundBound;	
    private final int TOUCH_REGION = 20;
    private final int RESIZE_VIEW_BOUND = 1;
    private final int HANDLE_BOUND = 6;
    private int mHandleBound;
		
	public ResizeView(Context c, ObjectContainerView container) {
		super(c);
		
		mContainer= container;
		
		mIsShowing=false;
		
		mLeftTopHandle= new ImageView(c);		
		mLeftTopHandle.setVisibility(View.GONE);	
		
		mRightTopHandle= new ImageView(c);		
		mRightTopHandle.setVisibility(View.GONE);	
		
		mLeftBottomHandle= new ImageView(c);		
		mLeftBottomHandle.setVisibility(View.GONE);	
		
		mRightBottomHandle= new ImageView(c);		
		mRightBottomHandle.setVisibility(View.GONE);	
		
		mRotateHandle= new ImageView(c);		
		mRotateHandle.setVisibility(View.GONE);			
						
		mBackground = new ImageView(c);		
		mBackground.setVisibility(View.GONE);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Density 2.0 gives (2.0-1)+1 = 2 px of outline margin; density 1.5 gives 1.5, truncated
		// to 1.
		mBackgroundBound = (int) (((dm.density-1.0f)*1.0f) + RESIZE_VIEW_BOUND);

		// Half-width of each corner handle: at density 2.0 this is 12, so each handle is a 24 px
		// square centered on its corner.
		mHandleBound = (int) (HANDLE_BOUND * dm.density);
		
		resetResizeView();
		
		
	}
	
    public void resetResizeView(){		
		mLeftTopHandle.setImageResource(R.drawable.widget_resize_frame_holo);
		mRightTopHandle.setImageResource(R.drawable.widget_resize_frame_holo);
		mLeftBottomHandle.setImageResource(R.drawable.widget_resize_frame_holo);
		mRightBottomHandle.setImageResource(R.drawable.widget_resize_frame_holo);
		mRotateHandle.setImageResource(R.drawable.widget_resize_rotate_bar);
		mBackground.setBackgroundResource(R.drawable.outline);
    }
	
	public void drawResizeView(int left, int right, int top, int bottom){
		NoteLog.info("draw left" + left + "  right:"+ right +" top:"+ top+ " bottom:"+ bottom);
		
		mLeftTopHandle.layout(left-mHandleBound, top-mHandleBound, left+mHandleBound, top+mHandleBound);
		mRightTopHandle.layout(right-mHandleBound, top-mHandleBound, right+mHandleBound, top+mHandleBound);
		mLeftBottomHandle.layout(left-mHandleBound, bottom-mHandleBound, left+mHandleBound, bottom+mHandleBound);
		mRightBottomHandle.layout(right-mHandleBound, bottom-mHandleBound, right+mHandleBound, bottom+mHandleBound);
		// The rotate bar is 14 px wide and 56 px tall, centered horizontally and ending at the
		// frame's top edge; left=100, right=300 gives x from 193 to 207. No corner tags are set
		// here.
		mRotateHandle.layout(((left+right)/2)-7, top-56, ((left+right)/2)+7, top);
		mBackground.layout(left-mBackgroundBound, top-mBackgroundBound, right+mBackgroundBound, bottom+mBackgroundBound);
	}
	
	// Ray casting over the four rotated corner points stored as handle tags
	public boolean inResizeView(Point p){
		int nCross = 0; 
		Point tmpLeftTop=new Point();
		Point tmpRightBottom=new Point();
		// Edges run left-top, right-top, right-bottom, left-bottom and back to left-top, so the
		// four passes close the quadrilateral.
		for (int i = 0; i < 4; i++) { 
			switch(i){
			case 0:
				tmpLeftTop = (Point) mLeftTopHandle.getTag();
				
				tmpRightBottom = (Point) mRightTopHandle.getTag();
				break;
			case 1:
				tmpLeftTop = (Point) mRightTopHandle.getTag();
				tmpRightBottom = (Point) mRightBottomHandle.getTag();
				break;
			case 2:
				tmpLeftTop = (Point) mRightBottomHandle.getTag();
				tmpRightBottom = (Point) mLeftBottomHandle.getTag();
				break;
			case 3:
				tmpLeftTop = (Point) mLeftBottomHandle.getTag();
				tmpRightBottom = (Point) mLeftTopHandle.getTag();
				break;
			}
			// horizontal edges never cross the ray
			if (tmpLeftTop.y == tmpRightBottom.y) 
				continue;
			// The half-open range (min inclusive, max exclusive) counts a vertex shared by two
			// edges only once.
			if (p.y < Math.min(tmpLeftTop.y, tmpRightBottom.y)) 
				continue;
			if (p.y >= Math.max(tmpLeftTop.y, tmpRightBottom.y)) 
				continue;
			// x of the edge at the height of p
			double x = (double)(p.y - tmpLeftTop.y) * (double)(tmpRightBottom.x - tmpLeftTop.x) / (double)(tmpRightBottom.y - tmpLeftTop.y) + tmpLeftTop.x; 
			// Only crossings to the right of p count. With a 10x10 square at the origin and
			// p=(5,5), only the right edge (x=10) counts, so nCross is 1 and the point is inside.
			if (x > p.x)
				nCross++;
		} 
		// an odd number of crossings means the point is inside
		return (nCross % 2 == 1);
	} 

	private Point rotatePoint(double degrees,Point rotationPoint,Point polygonPoint)
	{
		// Converts degrees to radians before the trig calls.
		double degree =3.141592653589793 *degrees/ 180f;
		Point newPoint = new Point();
		double x;
		double y;				        
		// Callers pass the negated view angle. For example, rotatePoint(-90, (0,0), (10,0)) gives
		// (0,10): on y-down screen coordinates a point to the right moves below, the same
		// clockwise turn that setRotation(90) gives. The (int) casts truncate toward zero.
		x=(polygonPoint.x-rotationPoint.x)*Math.cos(degree)+(polygonPoint.y-rotationPoint.y)*Math.sin(degree)+rotationPoint.x;
		y=-(polygonPoint.x-rotationPoint.x)*Math.sin(degree)+(polygonPoint.y-rotationPoint.y)*Math.cos(degree)+rotationPoint.y;
		newPoint.x=(int)x;
		newPoint.y=(int)y;				
		return newPoint;
	}
	
	public void rotateResizeView(double degrees, int left, int right, int top, int bottom){
		//Resize view rotate		
		int frameX= (left+right)/2;
		int frameY= (top+bottom)/2;
		
		Point framePoint = new Point(frameX, frameY);
		Point leftTopPoint = new Point(left, top);
		Point rightTopPoint = new Point(right, top);
		Point leftBottomPoint = new Point(left, bottom);
		Point rightBottomPoint= new Point(right, bottom);
		// top-28 is the vertical middle of the 56 px bar laid out by drawResizeView, so the bar
		// turns about its own center.
		Point barPoint= new Point((left+right)/2, top-28);
		
		Point  tmpLeftTop=rotatePoint(-degrees, framePoint, leftTopPoint);
		Point  tmpRightTop=rotatePoint(-degrees, framePoint, rightTopPoint);
		Point  tmpLeftBottom=rotatePoint(-degrees, framePoint, leftBottomPoint);
		Point  tmpRightBottom=rotatePoint(-degrees, framePoint, rightBottomPoint);
		Point  tmpBarPoint=rotatePoint(-degrees, framePoint, barPoint);
		
		// Each handle is laid out centered on its rotated corner, then spun in place by
		// setRotation below, which turns a view about its center by default.
		mLeftTopHandle.layout(tmpLeftTop.x-mHandleBound, tmpLeftTop.y-mHandleBound, tmpLeftTop.x+mHandleBound, tmpLeftTop.y+mHandleBound);
		mRightTopHandle.layout(tmpRightTop.x-mHandleBound, tmpRightTop.y-mHandleBound, tmpRightTop.x+mHandleBound, tmpRightTop.y+mHandleBound);
		mLeftBottomHandle.layout(tmpLeftBottom.x-mHandleBound, tmpLeftBottom.y-mHandleBound, tmpLeftBottom.x+mHandleBound, tmpLeftBottom.y+mHandleBound);
		mRightBottomHandle.layout(tmpRightBottom.x-mHandleBound, tmpRightBottom.y-mHandleBound, tmpRightBottom.x+mHandleBound, tmpRightBottom.y+mHandleBound);
		
		// These tags are the only corner data inResizeView uses.
		mLeftTopHandle.setTag(tmpLeftTop);
		mRightTopHandle.setTag(tmpRightTop);
		mLeftBottomHandle.setTag(tmpLeftBottom);
		mRightBottomHandle.setTag(tmpRightBottom);
		
		// The bar is laid out as 14x56 around its rotated center. setRotation then tilts it to
		// match the frame.
		mRotateHandle.layout((tmpBarPoint.x)-7, tmpBarPoint.y-28, tmpBarPoint.x+7, tmpBarPoint.y+28);
		// The outline keeps its unrotated bounds. Its center is the frame center, so rotating it
		// about its own center lines it up with the handles.
		mBackground.layout(left-mBackgroundBound, top-mBackgroundBound, right+mBackgroundBound, bottom+mBackgroundBound);		
		
		//rotate resizeView
		mLeftTopHandle.setRotation((float)degrees);
		mRightTopHandle.setRotation((float)degrees);
		mLeftBottomHandle.setRotation((float)degrees);
		mRightBottomHandle.setRotation((float)degrees);
		mRotateHandle.setRotation((float)degrees);
		mBackground.setRotation((float)degrees);	
		
	}
	

	public void showResizeView(boolean isShow, int curObjType){
		NoteLog.info("----showResizeView :"+isShow);
		if(isShow){
			// Guards against adding the same views to the container a second time, which
			// ViewGroup.addView rejects for a view that already has a parent.
			if(mIsShowing==true) return;
			mLeftTopHandle.setVisibility(View.VISIBLE);
			mRightTopHandle.setVisibility(View.VISIBLE);
			mLeftBottomHandle.setVisibility(View.VISIBLE);
			mRightBottomHandle.setVisibility(View.VISIBLE);
			mBackground.setVisibility(View.VISIBLE);
			// Restores the normal images, since checkResizeable switches a touched handle to its
			// pressed image.
			mLeftTopHandle.setImageResource(R.drawable.widget_resize_frame_holo);
			mRightTopHandle.setImageResource(R.drawable.widget_resize_frame_holo);
			mLeftBottomHandle.setImageResource(R.drawable.widget_resize_frame_holo);
			mRightBottomHandle.setImageResource(R.drawable.widget_resize_frame_holo);
			mBackground.setBackgroundResource(R.drawable.outline);
			// The outline is added before the handles, so it is drawn beneath them.
			mContainer.addView(mBackground);
			mContainer.addView(mLeftTopHandle);
			mContainer.addView(mRightTopHandle);
			mContainer.addView(mLeftBottomHandle);
			mContainer.addView(mRightBottomHandle);
			// object type 5 gets no rotate bar
			if(curObjType!=5){
				mRotateHandle.setVisibility(View.VISIBLE);
				mRotateHandle.setImageResource(R.drawable.widget_resize_rotate_bar);			
				mContainer.addView(mRotateHandle);
			}
			
			mIsShowing=true;
		}
		else{
			mLeftTopHandle.setVisibility(View.GONE);
			mRightTopHandle.setVisibility(View.GONE);
			mLeftBottomHandle.setVisibility(View.GONE);
			mRightBottomHandle.setVisibility(View.GONE);
			mRotateHandle.setVisibility(View.GONE);
			mBackground.setVisibility(View.GONE);
			mContainer.removeView(mLeftTopHandle);
			mContainer.removeView(mRightTopHandle);
			mContainer.removeView(mLeftBottomHandle);
			mContainer.removeView(mRightBottomHandle);
			mContainer.removeView(mRotateHandle);
			mContainer.removeView(mBackground);
			mIsShowing=false;
		}
		
		
	}

    /**
     * Returns true only when the touch hit a corner or the rotate bar and the object accepted the
     * gesture. Returns false for a null editView.
     */
    public boolean checkResizeable(int x, int y, NoteObject editView) {
	     boolean ResizeableMode=false;
	          
			NoteLog.info("touch x "+ x + " touch y"+ y +" resize? "+ editView);
			if (editView == null) {	
				return false;
			}
			
			// Each region grows the handle's laid-out box by 20 px per side; at density 2.0 it is
			// 64 px square. getLeft and the like ignore the scale set by setScale.
			Rect leftTopRegion= new Rect(mLeftTopHandle.getLeft()-TOUCH_REGION,mLeftTopHandle.getTop()-TOUCH_REGION, mLeftTopHandle.getRight()+TOUCH_REGION, mLeftTopHandle.getBottom()+TOUCH_REGION);
			Rect rightTopRegion= new Rect(mRightTopHandle.getLeft()-TOUCH_REGION,mRightTopHandle.getTop()-TOUCH_REGION, mRightTopHandle.getRight()+TOUCH_REGION, mRightTopHandle.getBottom()+TOUCH_REGION);
			Rect leftBottomRegion= new Rect(mLeftBottomHandle.getLeft()-TOUCH_REGION,mLeftBottomHandle.getTop()-TOUCH_REGION, mLeftBottomHandle.getRight()+TOUCH_REGION, mLeftBottomHandle.getBottom()+TOUCH_REGION);
			Rect rightBottomRegion= new Rect(mRightBottomHandle.getLeft()-TOUCH_REGION,mRightBottomHandle.getTop()-TOUCH_REGION, mRightBottomHandle.getRight()+TOUCH_REGION, mRightBottomHandle.getBottom()+TOUCH_REGION);
			
			NoteLog.info("CHECK LEFT TOP : "+leftTopRegion.toString());
			// Corners are tested in a fixed order, so where regions overlap on a small object,
			// left-top wins, then right-top, then left-bottom.
			if(leftTopRegion.contains(x,y)){				
				NoteLog.info("===touch left top region");				
				mLeftTopHandle.setImageResource(R.drawable.widget_resize_pressed_frame_holo);
				// Stops ancestor views from intercepting the rest of this gesture.
				requestDisallowInterceptTouchEvent(true);
				// Across the four corners, flag 1 is true for the left corners, flag 2 for the
				// top, flag 3 for the right and flag 4 for the bottom.
				editView.beginResize(x, y, true, true, false, false);
				ResizeableMode=true;	
			}
			else if(rightTopRegion.contains(x,y)){
				NoteLog.info("===touch right top region");
				mRightTopHandle.setImageResource(R.drawable.widget_resize_pressed_frame_holo);
				requestDisallowInterceptTouchEvent(true);
				editView.beginResize(x, y, false, true, true, false);
				ResizeableMode=true;				
			}
			else if(leftBottomRegion.contains(x,y)){
				NoteLog.info("===touch left bottom region");
				mLeftBottomHandle.setImageResource(R.drawable.widget_resize_pressed_frame_holo);
				requestDisallowInterceptTouchEvent(true);
				editView.beginResize(x, y, true, false, false, true);
				ResizeableMode=true;				
			}
			else if(rightBottomRegion.contains(x,y)){
				NoteLog.info("===touch right bottom region");
				mRightBottomHandle.setImageResource(R.drawable.widget_resize_pressed_frame_holo);
				requestDisallowInterceptTouchEvent(true);
				editView.beginResize(x, y, false, false, true, true);
				ResizeableMode=true;				
			}
			else{
				// The rotate bar is tested only when it is visible, so objects shown without a bar
				// can never rotate here.
				if(mRotateHandle.getVisibility()==View.VISIBLE ){
	
					float degrees= mRotateHandle.getRotation();	
					
					
					// The outline's center serves as the pivot, matching the frame center used by
					// rotateResizeView.
					int frameX= (mBackground.getLeft()+mBackground.getRight())/2;
					int frameY= (mBackground.getTop()+mBackground.getBottom())/2;
					Point framePoint = new Point(frameX, frameY);				
					
					// rotate bar position before rotation, rotated around the frame center
					Point rotatableLeftPoint = new Point((mBackground.getLeft()+mBackground.getRight())/2, mBackground.getTop()-26);
					// The bar's point is rotated by the bar's current angle so the hit area
					// follows the tilted bar.
					Point  tmpRotateBarLeftTop=rotatePoint(-degrees, framePoint, rotatableLeftPoint);
					
					Rect rotatable = new Rect( (tmpRotateBarLeftTop.x-TOUCH_REGION)-mHandleBound, (tmpRotateBarLeftTop.y-TOUCH_REGION)-mHandleBound, (tmpRotateBarLeftTop.x+TOUCH_REGION)+mHandleBound, (tmpRotateBarLeftTop.y+TOUCH_REGION)+mHandleBound);
    				// The touch counts only if beginRotate also returns true.
    				if(rotatable.contains(x,y) && editView.beginRotate(x, y)){
    					requestDisallowInterceptTouchEvent(true);
    					ResizeableMode=true;
    				}    					
    			}
			}
        return ResizeableMode;	    
    }

	public void setScale(float scaleSize){
		
		// Applies the scale to the four corner handles only; the rotate bar and the outline are
		// not scaled.
		if(oldScaleFactor != scaleSize || mIsScaled == false){
		
		mLeftTopHandle.setScaleX(scaleSize);
		mLeftTopHandle.setScaleY(scaleSize);
		mRightTopHandle.setScaleX(scaleSize);
		mRightTopHandle.setScaleY(scaleSize);
		mLeftBottomHandle.setScaleX(scaleSize);
		mLeftBottomHandle.setScaleY(scaleSize);
		mRightBottomHandle.setScaleX(scaleSize);
		mRightBottomHandle.setScaleY(scaleSize);
		
		mIsScaled=true;
		
		}
		
	}
	
 	public boolean isShowing() {
 		return mIsShowing;
 	}
}
