package com.galdador.android.acernote.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import buffalo3d.component.ScrollContainer;
import buffalo3d.core.GContext;
import buffalo3d.core.Object3d;
import buffalo3d.core.Object3dContainer;
import buffalo3d.objectPrimitives.Rectangle;
import buffalo3d.util.GLHandler;
import buffalo3d.vos.Ray;
import com.galdador.android.acernote.R;
import java.util.ArrayList;

public class RichNoteGridView extends Object3dContainer {
	
	private ArrayList<SectionObjectData> mSectionInfoArrayList = new ArrayList<>();
	private int mPageSection;
	private int mCreateSectionIndex;

	private boolean mTouchEnable;
	
	private boolean mSelectMode = false;
	
	private Handler mHandler;
	
	private GridViewListener mGridViewListener;
	
	private enum MoveType {
		UP, DOWN,
	}
	private MoveType mScrollViewMoveType;
	private boolean mMoveScrollView = false;
	private int mScrollPosition;	
	private float mScrollRangeValue;
	
	private ScrollContainer mScrollContainer;
	private enum PageState {
		RESUME, PAUSE,
	}
	
	private Object3d mSectionEditButton;

	private enum PageDefaultThumbnail {
		UNDEFINED, TEMPLATE, CREATE_PAGE,
	}; 
	
	private class UiHandler extends GLHandler {

		public UiHandler(Looper _Looper, GLSurfaceView _glProxy) {
			super(_Looper, _glProxy);
	
		}

		@Override
		public void handleMessage(Message msg) {
			Handler handler = mGContext.getGLSurfaceView().getHandler();
			
			switch (msg.what) {
			case 1:
				// Mark the section line as selected, then create the section a second later
				mSectionInfoArrayList.get(mPageSection).getSectionLineObject().setSelected(true);
				this.sendEmptyMessageDelayed(2, 1000);
				break;
			case 2:
				// Unselect the section line and create the new section after it
				mCreateSectionIndex = mPageSection + 1;
				mSectionInfoArrayList.get(mPageSection).getSectionLineObject().setSelected(false);
				createSectionItem(mCreateSectionIndex);
				break;
			case 3:
				// The dialogs, toasts and option menus in these cases are posted to the surface
				// view's own handler rather than run on this GLHandler's looper.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDeleteSectionDialog();
					}
				});
				break;
			case 4:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showEditSectionNameDialog();
					}
				});
				break;
			case 5:
				if(mGridViewListener != null) {
					Bundle data = msg.getData();
					if(data != null) {
						int editParameter = data.getInt("edit_parameter", -1);
						int positionX 	= data.getInt("position_x", -1); 
						int positionY	= data.getInt("position_y", -1);
						// Only edit_parameter is required. The position values fall back to -1
						// when absent.
						if(editParameter != -1) {
							mGridViewListener.onShowEditListView(editParameter, positionX, positionY);
						}
					}
				}
				break;
			case 6:
				Bundle data = msg.getData();
				if(data != null) {
					int editParameter = data.getInt("edit_parameter", -1); 
					if(editParameter != -1) {
						mGridViewListener.onDestroyEditListView(editParameter);
					}
				}
				break;
			case 7:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showOptionDialog();
					}
				});
				break;
			case 8:
				Bundle moveCompleteBundel = msg.getData();
				if(moveCompleteBundel != null) {
					
					int index 		= moveCompleteBundel.getInt("move_to_section_index", -1);
					int pageCount 	= moveCompleteBundel.getInt("move_page_count", -1);
					
					if(index != -1) {
						String str = null;
						// A count of 1 picks the single-page text and a count above 1 picks the
						// multi-page text. Any other count leaves the toast text null.
						if(pageCount == 1) {
							str = String.format(getGContext().getContext().getResources().getString(R.string.gridview_single_page_move_complete), 
									mSectionInfoArrayList.get(index).getSectionName());
						} else if (pageCount > 1) {
							str = String.format(getGContext().getContext().getResources().getString(R.string.gridview_multi_page_data_move_complete), 
									mSectionInfoArrayList.get(index).getSectionName());
						}
						final String toast = str;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getGContext().getContext(), toast, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			case 9:
				handler.post(new Runnable() {
					@Override
					public void run() {
						showMaximumPagesDialog();
					}
				});
				break;
			case 15:
				if(mMoveScrollView) {
					// Auto-scroll continues only while the scroll stays within
					// 0..mScrollRangeValue. Once it leaves that range, the loop stops.
					if(mScrollContainer.getScroll() >= 0 && mScrollContainer.getScroll() <= mScrollRangeValue) {
						// Each tick nudges the synthetic drag point by 3 pixels: DOWN subtracts
						// and UP adds. With the 10 ms re-post via message 16, that is roughly 300
						// pixels per second.
						mScrollPosition += (mScrollViewMoveType == MoveType.DOWN ? -3 : 3);
				        final MotionEvent event2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, mScrollPosition, 0);
				        if(mScrollContainer != null) {
							mScrollContainer.addMotionEvent(event2);
				        }
				        event2.recycle();
						sendEmptyMessage(16);
					} else {
						// Clear scroll
						mMoveScrollView = false;
						// A synthetic ACTION_UP ends the drag that the ACTION_MOVE events started,
						// so the container is not left mid-gesture.
						final MotionEvent event3 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
				        mScrollContainer.addMotionEvent(event3);
				        event3.recycle();
					}
				}
				break;
			case 16:
				// Continue Scroll
				if(mMoveScrollView) {
					// Messages 15 and 16 form a loop that runs until mMoveScrollView is cleared,
					// either by the range check above or from outside.
					sendEmptyMessageDelayed(15, 10);
				}
				break;
			default:
				break;
			}
		}
	}
	
	private enum OrientationParameter {
		
		/**
		 * Row maximum, starting x and section-name scale: portrait holds 3 per row, landscape 4
		 * with a wider start and larger names.
		 */
		PORTRAIT(3, -1, 1),
		LANDSCAPE(4, -1.2f, 1.2f);
		
		private int mRowMax;
		private float mInitPositionX;
		private float mSectionNameScale;
		
		OrientationParameter(int rowMax, float initPositionX, float sectionNameScale) {
			mRowMax = rowMax;
			mInitPositionX = initPositionX;
			mSectionNameScale = sectionNameScale;
		}
		
		public int getRowMax() {
			return mRowMax;
		}
		
		public float getGridViewInitX() {
			return mInitPositionX;
		}
		
		public float getSectionNameScale() {
			return mSectionNameScale;
		}
	};
	
	public class SectionEditButton extends Rectangle {

		public SectionEditButton(GContext _GContext, float _width, float _height,
				int _segmentsW, int _segmentsH) {
			super(_GContext, _width, _height, _segmentsW, _segmentsH);
		}
		
		@Override
		public boolean dispatchTouchEvent(Ray _Ray, MotionEvent _mEvent,
				ArrayList<Object3d> _pickedList) {
			
			// Touches pass straight through while touch is disabled or the grid is in select mode.
			if(!mTouchEnable) {
				return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
			}
			
			if(mSelectMode) {
				return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
			}
			int action = _mEvent.getAction();
			
			if (action == MotionEvent.ACTION_UP) {
				mSectionEditButton = this;
				// Every ACTION_UP records this button, but only one named "section_edit" asks for
				// the edit list. It places the list one button-width right of the touch, at the
				// height of the parent container.
				if (this.name().equals("section_edit")) {
					if(mHandler != null) {
						Message msg = Message.obtain();
						msg.what = 5;
						
						Bundle data = new Bundle();
						Object3dContainer container = (Object3dContainer) parent();
						
						data.putInt("edit_parameter", 100);
						data.putInt("position_x", (int)_mEvent.getX() + getSectionEditButton2DSize());
						data.putInt("position_y", getSectionEditButton2DPositionY(container.position().y));
	
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				}
			}
			return super.dispatchTouchEvent(_Ray, _mEvent, _pickedList);
		}
	}
	
	class Data {
		
		public int mPageIndex;
		public Bitmap mBitmap;
		public String mPath;
		public Data() {
			// -1 marks a page index that has not been assigned.
			mPageIndex = -1;
		}
	}
}
