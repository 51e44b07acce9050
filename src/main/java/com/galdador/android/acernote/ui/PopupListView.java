/*
 * Shows a list of menu strings in a focusable PopupWindow and forwards item clicks to a
 * PopupListViewListener. The constructor inflates the popup, builds one map per string resource
 * with keys "text" and "enable", attaches the inner DataAdapter, which reads that shared list, and
 * sizes the window from the adapter. show places the window, and its one-argument form reuses the
 * gravity and offsets saved by the four-argument form or by setPosition. setItemEnabled toggles a
 * row; onDestory drops all references, after which no other method may be called.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PopupListView {

	private static final String TAG = "PopupListView";
	private PopupWindow mPopup = null;
	private Context mContext = null;
	private PopupListViewListener mPopupListViewListener = null;
	private PopupListView mPopupListView = null;
	private ListView mListView = null;
	private DataAdapter mDataAdapter = null;
	private ArrayList<HashMap<String, String>> mDataArrList = null;
	private int mLocOffsetX = 0;
	private int mLocOffsetY = 0;
	private int mGravity = Gravity.TOP; 

	public class ViewHolder {
		TextView mMenuText;
	}

	/**
	 * setPopupListViewListener must be called before the first click; the stored PopupListView is
	 * passed back so one listener can tell popups apart.
	 */
	private AdapterView.OnItemClickListener mListViewItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mPopupListViewListener.onItemClick(parent, view, position, id, mPopupListView);
		}
	};

	/**
	 * The last PopupWindow argument makes the popup focusable, so it takes input while shown.
	 */
	public PopupListView(final Context context, final int[] resId, final int minWidth) {
		mContext = context;

		LayoutInflater layoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflator.inflate(R.layout.list_view_popup_window, null);
		mPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new BitmapDrawable());

		mListView = (ListView) popupView.findViewById(R.id.listview);

		mDataArrList = getData(resId);
		mListView.setBackgroundResource(R.drawable.dialog_bg);
		mListView.setOnItemClickListener(mListViewItemClick);
		mDataAdapter = new DataAdapter(mContext);
		mListView.setAdapter(mDataAdapter);

		// Must run after the adapter is attached, since the width is measured from its rows.
		adjustPopupWindowWidth(context, mDataAdapter);
	}

	public PopupListView(final Context context, final int[] resId) {
		this(context, resId, (int) context.getResources().getDimension(R.dimen.popup_window_layout_width));
	}

	private void adjustPopupWindowWidth(Context c, Adapter adapter) {		
		// Size the popup window from the adapter content, with 10% extra.
		int widthLimit = NoteUtil.adjustPopupWindowWidth(c, adapter); 
		// E.g. a measured 200 becomes (int)(200 * 1.1f) = 220 pixels.
		mPopup.setWidth((int) (widthLimit * 1.1f));

	}

	/**
	 * Every item starts enabled; the flag is stored as the string "true" and parsed back with
	 * Boolean.valueOf.
	 */
	private ArrayList<HashMap<String, String>> getData(final int[] resId) {
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		for (int idx = 0; idx < resId.length; ++idx) {
			HashMap<String, String> map = new HashMap<String, String>();
			String menuString = mContext.getResources().getString(resId[idx]);
			map.put("text", menuString);
			map.put("enable", String.valueOf(true));
			arrayList.add(map);
		}
		return arrayList;
	}

	public void dismiss() {
		mPopup.dismiss();
	}

	/**
	 * Saves gravity and offsets so a later show(parent) reopens the popup at the same spot.
	 */
	public void show(View parent, int gravity, int x, int y) {
		mGravity = gravity;
		mLocOffsetX = x;
		mLocOffsetY = y;
		mPopup.setOutsideTouchable(true);
		mPopup.update();
		mPopup.setTouchable(true);
		mPopup.setFocusable(true);
		mPopup.showAtLocation(parent, gravity, x, y);
	}
	
	/**
	 * Uses Gravity.TOP and zero offsets until the four-argument show or setPosition has been
	 * called.
	 */
	public void show(View parent) {
		mPopup.setOutsideTouchable(true);
		mPopup.update();
		mPopup.setTouchable(true);
		mPopup.setFocusable(true);
		mPopup.showAtLocation(parent, mGravity, mLocOffsetX, mLocOffsetY);
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	/**
	 * Each field is checked before release, so a second call does nothing; the adapter's own
	 * context reference is cleared too.
	 */
	public void onDestory() {
		if (mDataArrList != null) {
			mDataArrList.clear();
			mDataArrList = null;
		}
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup.setBackgroundDrawable(null);
			mPopup = null;
		}
		if (mListView != null) {
			mListView.setBackgroundResource(0);
			mListView = null;
		}
		if (mPopupListViewListener != null) {
			mPopupListViewListener = null;
		}
		if (mDataAdapter != null) {
			mDataAdapter.onDestory();
			mDataAdapter = null;
		}
		if (mContext != null) {
			mContext = null;
		}

	}

	public void setPopupListViewListener(PopupListViewListener listener, PopupListView subclass) {
		mPopupListViewListener = listener;
		mPopupListView = subclass;
	}

	public void setPosition(int x, int y) {
		mLocOffsetX = x; // horizontal offset in pixels
		mLocOffsetY = y; // vertical offset in pixels

	}

	/**
	 * Position must be within the list, or ArrayList.get throws; notifyDataSetInvalidated makes
	 * the ListView rebuild its rows so getView and isEnabled see the new flag.
	 */
	public void setItemEnabled(int position, boolean enable) {
		HashMap<String, String> map = mDataArrList.get(position);
		map.put("enable", String.valueOf(enable));
		mDataArrList.set(position, map);
		mDataAdapter.notifyDataSetInvalidated();
	}

	public interface PopupListViewListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id, PopupListView subclass);
	}

	/**
	 * Reads the outer mDataArrList directly, so it reflects each change made through
	 * setItemEnabled.
	 */
	public class DataAdapter extends BaseAdapter {

		private Context mContext;

		public DataAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mDataArrList.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the row's map.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the text view only for a new row; recycled rows reuse the
			// ViewHolder kept in their tag.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.settings_list_item, null);

				holder = new ViewHolder();
				holder.mMenuText = (TextView) convertView.findViewById(R.id.item_text);
				holder.mMenuText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mMenuText.setText(mDataArrList.get(position).get("text"));
			holder.mMenuText.setEnabled(Boolean.valueOf(mDataArrList.get(position).get("enable")));
			return convertView;
		}

		/**
		 * Returning false makes ListView ask isEnabled for each row, so disabled rows ignore
		 * clicks.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return Boolean.valueOf((String) mDataArrList.get(position).get("enable"));
		}

		public void onDestory() {
			if (mContext != null) {
				mContext = null;
			}
		}

	}
}
