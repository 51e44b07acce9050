/*
 * Shows a dropdown-style list in a popup window anchored to a view, either below the anchor or
 * above it when there is not enough room below. The constructor reads the screen height and bar
 * and shadow sizes. createListView binds the adapter and measures a five-row list height.
 * updatePosition uses that height to size and place the list on each toggle. The chosen type and
 * size rows are kept in static fields, so the two nested adapters can highlight them and
 * updatePosition can scroll to them.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;

import java.util.List;

public class FakeSpinner extends ActionPopupWindow {
    /**
     * Values for the spinnerFrom argument of setSelectedPosition, choosing which static selection
     * is stored.
     */
    public static final int TYPE_SPINNER = 0x01;
    public static final int SIZE_SPINNER = 0x02;
    /**
     * Rows shown before the list scrolls; it also sizes the list height and sets the scroll
     * threshold in updatePosition.
     */
    public static final int MAX_COUNT = 5;
    private ListView mListView;
    private int mBackgroundShadowWidth;
    private int mActionBarHeight;
    /**
     * Estimated usable screen height, compared against the anchor position to decide whether the
     * list opens above or below.
     */
    private static int sScreenRealHeight;
    private int mStatusBarHeight;
    private int mListViewHeight;
    private static int mOneViewHeight;
    /**
     * Static so the static nested adapters can read them; -1 means nothing has been chosen yet.
     */
    private static int mTypeSelectedPosition = -1;
    private static int mSizeSelectedPosition = -1;
    private View mSeletedChild;
    private View mLastSeletedChild;
    private View mLayout;


    public FakeSpinner(View layout) {
        super(layout);
        layout.setBackgroundResource(R.drawable.dialog_bg);
        mPopupWindow.setOutsideTouchable(false);
        sScreenRealHeight = NoteUtil.getFullPageEstimateHeight(layout.getContext(), null);
        mStatusBarHeight = layout.getContext().getResources().getDimensionPixelSize(R.dimen.statusbar_height);
        mActionBarHeight = layout.getContext().getResources()
                .getDimensionPixelSize(R.dimen.actionbar_height);
        mBackgroundShadowWidth = layout.getContext().getResources()
                .getDimensionPixelSize(R.dimen.dialog_bg_shadow_padding_left_right);
        mLayout = layout;
    }

    /**
     * Must run before updatePosition, which relies on mListView and mListViewHeight. The layout
     * listener removes itself, so the background refresh happens only after the first layout.
     */
    public void createListView(ListAdapter adapter) {
        mListView = (ListView) mLayout.findViewById(R.id.objectPopupListView);
        mListView.setAdapter(adapter);
        // Measuring calls getView(0), so the adapter needs at least one item here.
        mListViewHeight = measureListViewChildContentHeight(mListView);
        mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateBackground(v.getContext());
                mListView.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Any spinnerFrom other than the two constants is ignored.
     */
    public void setSelectedPosition(int value, int spinnerFrom) {
        switch (spinnerFrom) {
            case TYPE_SPINNER:
                mTypeSelectedPosition = value;
                break;
            case SIZE_SPINNER:
                mSizeSelectedPosition = value;
                break;
        }
    }

    /**
     * Acts as a toggle: a second call while the popup is visible only dismisses it.
     */
    public void updatePosition(View view, boolean focusable) {
        if (isShowing()) {
            mPopupWindow.dismiss();
        } else {
            Rect rect = NoteUtil.locateView(view);
            // Opens above when the anchor top lies within one list height of the screen bottom,
            // e.g. screen 1920, list 500, anchor top 1500 > 1420, so the popup goes to y 1000.
            if (rect.top > sScreenRealHeight - mListViewHeight) {
                int positionY = rect.top - mListViewHeight;
                // Not enough room above either: the list shrinks to the span between the status
                // bar and the anchor top and is shown at y 0.
                if (positionY < 0) {
                    mListView.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(),
                            rect.top - mStatusBarHeight));
                    show(view, rect.left, 0, focusable);
                }
                else {
                    mListView.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(),
                            mListViewHeight));
                    show(view, rect.left, positionY, focusable);
                }
            } else {
                // Space below the anchor, plus the action bar height; a list taller than this is
                // cut down to restHeight.
                int restHeight = sScreenRealHeight - rect.bottom + mActionBarHeight;
                int positionY = restHeight - mListViewHeight;
                if (positionY < 0) {
                    mListView.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(),
                            restHeight));
                }
                else {
                    mListView.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(),
                            mListViewHeight));
                }
                // x is moved left by the background shadow padding, and the popup starts at the
                // anchor bottom.
                show(view, rect.left - mBackgroundShadowWidth, rect.bottom, focusable);
            }
            updateBackground(mLayout.getContext());
            // The stored selection is chosen by anchor id; for any other id it stays 0, which
            // never triggers scrolling.
            int mSelectedPosition = 0;
            switch (view.getId())
            {
                case R.id.font_typeface:
                    mSelectedPosition = mTypeSelectedPosition;
                    break;
                case R.id.font_size:
                    mSelectedPosition = mSizeSelectedPosition;
                    break;
            }
            // Only a selection past the first five visible rows needs scrolling; the list is sent
            // to the top first, then to the selection.
            if (mSelectedPosition > MAX_COUNT) {
                mListView.smoothScrollToPosition(0);
                mListView.smoothScrollToPosition(mSelectedPosition);
            }
        }
    }
    
    private void updateBackground(Context context) {
        mLastSeletedChild = mSeletedChild;
        if (mLastSeletedChild != null)
            mLastSeletedChild.setBackgroundResource(R.drawable.popup_spinner_item_bg);
    }

    /**
     * Each row is tagged with its position, so one shared click listener can tell which row was
     * pressed.
     */
    public static class FontSizeArrayAdapter extends ArrayAdapter<String> {
        private View.OnClickListener mOnClickListener;

        public FontSizeArrayAdapter(Context context, int textViewResourceId,
                List<String> objects, View.OnClickListener onClickListener) {
            super(context, textViewResourceId, objects);
            mOnClickListener = onClickListener;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setTag(position);
            view.setOnClickListener(mOnClickListener);
            // Highlights the stored size row, or, before any choice, the row reading "36". Both
            // branches set a background because recycled convertViews keep the old one.
            if ((mSizeSelectedPosition != -1 && mSizeSelectedPosition == position)
                            ||
            (mSizeSelectedPosition == -1 && ((TextView) view).getText().equals(String.valueOf(36)))){
                view.setBackgroundColor(getContext().getResources().getColor(R.color.spinner_focus_bg));
            }
            else{
                view.setBackground(getContext().getResources().getDrawable(R.drawable.listview_bg));
            }

            return view;
        }
    }



    /**
     * Same row tagging as the size adapter, but the font names and font file names are parallel
     * lists matched by index.
     */
    public static class TypefaceArrayAdapter extends ArrayAdapter<String> {
        private List<String> mFontFiles = null;
        private View.OnClickListener mOnClickListener;
        
        public TypefaceArrayAdapter(Context context, int textViewResourceId,
                List<String> arrayFontNames, List<String> arrayFontFiles, View.OnClickListener listener) {
            super(context, textViewResourceId, arrayFontNames);
            mFontFiles = arrayFontFiles;
            mOnClickListener = listener;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTag(position);
            view.setOnClickListener(mOnClickListener);
            // The file list must be at least as long as the name list, or get(position) throws for
            // the extra rows.
            view.setTypeface(Typeface.createFromFile("/system/fonts/" + mFontFiles.get(position)));
            
            if ((mTypeSelectedPosition != -1 && mTypeSelectedPosition == position)
                            ||
                (mTypeSelectedPosition == -1 && view.getText().equals(36))){
                view.setBackgroundColor(getContext().getResources().getColor(R.color.spinner_focus_bg));
                
            }
            else{
                view.setBackground(getContext().getResources().getDrawable(R.drawable.listview_bg));
            }
            return view;
        }
    }

    /**
     * One row's height plus divider, times five, minus the trailing divider; e.g. row 60, divider
     * 2: 62*5-2 = 308.
     */
    public int measureListViewChildContentHeight(ListView listView) {
        View view = listView.getAdapter().getView(0, null, listView);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Stored statically as the per-row step, including the divider.
        mOneViewHeight = view.getMeasuredHeight() + listView.getDividerHeight();
        return mOneViewHeight * MAX_COUNT - listView.getDividerHeight();
    }

}
