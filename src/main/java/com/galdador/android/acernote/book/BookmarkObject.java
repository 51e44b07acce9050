/*
 * An image icon standing for one bookmark on a page, holding its long id, page UUID, type, start
 * and end, and thumbnail and record names. It converts itself to and from BookmarkData, and
 * layout(top) places it at its drawable's intrinsic size. When its parent is a BookmarksView, taps
 * and menu actions are forwarded there. A tap shows the bookmark's area and, for record bookmarks,
 * plays the recording. A long press opens a popup with edit and delete, and delete asks for
 * confirmation first. The popup and dialog are built lazily and dropped when the window stops
 * being visible.
 */
package com.galdador.android.acernote.book;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.BookmarkData;
import com.galdador.android.acernote.ui.AcerStyleDialog;
import com.galdador.android.acernote.ui.ActionPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class BookmarkObject extends ImageView implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * New bookmarks start as thumbnail type until setBookmarkType or setBookmarkObjectData changes
	 * it.
	 */
	private int mBookmarkType = BookmarkData.BOOKMARK_TYPE_THUMBNAIL;
	private String mBookmarkThumbnailName = "";
	private String mBookmarkRecordName = "";
	private long mBookmarkRecordTime;
	private String mPageUUID;
	private long mLongID;
	private int mStart, mEnd;
	private Context mContext;
	private AcerStyleDialog mDeleteDialog;
	private ActionPopupWindow mActionPopupWindow;
	private int mWidth, mHeight;
	
	public BookmarkObject(Context context, String uuid, long longId) {
		super(context);
		mContext = context;
		mPageUUID = uuid;
		mLongID = longId;
		
		setImageResource(R.drawable.btn_record_tag);
		setScaleType(ScaleType.FIT_CENTER);
		
		setOnClickListener(this);
		setOnLongClickListener(this);
		// Size is captured from the initial drawable; layout(top) keeps using it after
		// setBookmarkObjectData switches to the record image.
		mWidth =  getDrawable().getIntrinsicWidth();
		mHeight = getDrawable().getIntrinsicHeight();
	}

	public BookmarkData getBookmarkObjectData() {
		BookmarkData bookmarkData = new BookmarkData();
		bookmarkData.setBookmarkLongID(mLongID);
		bookmarkData.setBookmarkPageUUID(mPageUUID);
		bookmarkData.setBookmarkType(mBookmarkType);
		bookmarkData.setBookmarkStart(mStart);
		bookmarkData.setBookmarkEnd(mEnd);
		/**
		 * Set up dataString
		 * This list only can add string
		 * 0: bookmark thumbnail name
		 * 1: record name if it is a recording mark
		 */
		List<String> dataString = new ArrayList<String>();
		// Record bookmarks store thumbnail name then record name plus the record time, thumbnail
		// bookmarks store only the name, and any other type stores an empty list.
		if(mBookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
			dataString.add(mBookmarkThumbnailName);
			dataString.add(mBookmarkRecordName);
			bookmarkData.setBookmarkRecordTime(mBookmarkRecordTime);
		}
		else if (mBookmarkType == BookmarkData.BOOKMARK_TYPE_THUMBNAIL) {
			dataString.add(mBookmarkThumbnailName);
		}
		bookmarkData.setBookmarkDataString(dataString);
		
		return bookmarkData;
	}
	
	public void setBookmarkObjectData(BookmarkData bookmarkData) {
		mLongID = bookmarkData.getBookmarkLongID();
		mPageUUID = bookmarkData.getBookmarkPageUUID();
		mBookmarkType = bookmarkData.getBookmarkType();
		mStart = bookmarkData.getBookmarkStart();
		mEnd = bookmarkData.getBookmarkEnd();
		/**
		 * Get dataString
		 * This list only can add string
		 * 0: bookmark thumbnail name
		 * 1: record name if it is a recording mark
		 */
		mBookmarkThumbnailName = bookmarkData.getBookmarkDataString().get(BookmarkData.INDEX_THUMBNAIL_NAME);
		// The thumbnail entry above is read for every type, so the list needs at least that
		// element; record bookmarks also need the record-name element.
		if(mBookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
			mBookmarkRecordName = bookmarkData.getBookmarkDataString().get(BookmarkData.INDEX_RECORD_NAME);
			mBookmarkRecordTime = bookmarkData.getBookmarkRecordTime();
			setImageResource(R.drawable.btn_record_bookmark);
		}
	}
	
	public long getLongID() {
		return mLongID;
	}
	
	public String getPageUUID() {
		return mPageUUID;
	}
	
	public int getBookmarkType() {
		return mBookmarkType;
	}
	
	public void setBookmarkType(int type) {
		mBookmarkType = type;
	}
	
	public String getBookmarkThumbnailName() {
		return mBookmarkThumbnailName;
	}
	
	public void setBookmarkThumbnailName(String name) {
		mBookmarkThumbnailName = name;
	}
	
	public String getBookmarkRecordName() {
		return mBookmarkRecordName;
	}
	
	public void setBookmarkRecordName(String name) {
		mBookmarkRecordName = name;
	}
	
	public long getBookmarkRecordTime() {
		return mBookmarkRecordTime;
	}
	
	public void setBookmarkRecordTime(long time) {
		mBookmarkRecordTime = time;
	}
	
	public int getStart() {
		return mStart;
	}
	
	public void setStart(int start) {
		mStart = start;
	}
	
	public int getEnd() {
		return mEnd;
	}
	
	public void setEnd(int end) {
		mEnd = end;
	}
	
	/**
	 * Anchors the icon at x 0: with top 400 it spans 400 to 400 plus the drawable height.
	 */
	public void layout(int top) {
		layout(0, top, mWidth, mHeight + top);
	}

	@Override
	public boolean onLongClick(View arg0) {
		showMenu();
		// Disable performHapticFeedback
		return false;
	}

	@Override
	public void onClick(View arg0) {
		// Outside a BookmarksView a tap does nothing.
		if(getParent() instanceof BookmarksView) {
			BookmarksView bookmarksView = (BookmarksView)getParent();
			bookmarksView.showBookmarkArea(mStart, mEnd);
			if(mBookmarkType == BookmarkData.BOOKMARK_TYPE_RECORD) {
				bookmarksView.playRecord(mLongID);
			}
		}
	}

	private void showMenu() {
		// Built once and reused; the click handlers read the mActionPopupWindow field, which is
		// set before any click can happen.
		if (mActionPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			View popupView = inflater.inflate(
					R.layout.action_popup_bookmark, null);

			ImageView edit = (ImageView) popupView
					.findViewById(R.id.action_popup_bookmark_edit);
			ImageView delete = (ImageView) popupView
					.findViewById(R.id.action_popup_bookmark_delete);

			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mActionPopupWindow.hide();
					startEditBookmark();
				}

			});
			
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mActionPopupWindow.hide();
					showDeleteConfirmDialog();
				}

			});

			mActionPopupWindow = new ActionPopupWindow(popupView);

		}

		if (mActionPopupWindow.isShowing() == false) {
			Rect rect = NoteUtil.locateView(this);

			// Shown at the right edge of the Rect from NoteUtil.locateView, raised two icon
			// heights above its top.
			mActionPopupWindow.show(this, rect.right, rect.top - mHeight * 2);
		}
	}

	private void showDeleteConfirmDialog() {
		// Created on first use, with the OK and Cancel handlers wired once; later calls only
		// reshow the dialog.
		if (mDeleteDialog == null) {
			mDeleteDialog = new AcerStyleDialog(mContext,
					R.string.delete, 0);
			mDeleteDialog.show();
			mDeleteDialog.setText(R.string.delete_bookmark_message);

			Button okBtn = (Button) mDeleteDialog
					.findViewById(R.id.dialog_body_button_ok);
			okBtn.setText(R.string.btn_ok);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mDeleteDialog.dismiss();
					// Deletion goes through the parent by long id; the dialog is dismissed first
					// either way.
					if(getParent() instanceof BookmarksView) {
						BookmarksView bookmarksView = (BookmarksView)getParent();
						bookmarksView.removeBookmarkObject(mLongID);
					}
				}
			});
			Button cancelBtn = (Button) mDeleteDialog
					.findViewById(R.id.dialog_body_button_cancel);
			cancelBtn.setText(R.string.btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mDeleteDialog.dismiss();
				}
			});
		}
		if (mDeleteDialog.isShowing() == false) {
			mDeleteDialog.show();
		}
	}
	
	private void startEditBookmark() {
		if(getParent() instanceof BookmarksView) {
			BookmarksView bookmarksView = (BookmarksView)getParent();
			bookmarksView.startBookmarkEdit(this);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Dismissing and nulling both windows makes the next long press or delete build fresh
		// ones.
		if (visibility != View.VISIBLE) {
			if (mDeleteDialog != null) {
				mDeleteDialog.dismiss();
				mDeleteDialog = null;
			}
			if (mActionPopupWindow != null) {
				mActionPopupWindow.hide();
				mActionPopupWindow = null;
			}
		}

		super.onWindowVisibilityChanged(visibility);
	}
}
