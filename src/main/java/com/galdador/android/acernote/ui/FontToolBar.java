/*
 * A floating text-formatting toolbar. It inflates its layout and wires the style, indent, bullet
 * and color buttons, plus two popup lists for typeface and size and a popup row of alignment
 * choices. Each user choice goes out through an OnFontChangedListener, which must be set before
 * the user can click. resetFontSetting goes the other way: it pushes the current text's formatting
 * into the widgets without calling the listener. onClick handles every control click; it first
 * hides whichever popups don't belong to the clicked control. Popups are hidden when the bar
 * detaches or goes GONE, and destroyAllPopupWindow releases them.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.acernote.FontManager;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.richtext.RichEditData;

import java.util.Arrays;
import java.util.List;

public class FontToolBar extends FloatingLayout implements View.OnClickListener {

    /**
     * Positions in mAlignViews; initAlign's switch binds each position to its view and
     * Layout.Alignment, and position 0 (left) supplies the initial toolbar icon.
     */
    private static final int INDEX_ALIGN_LEFT = 0;
    private static final int INDEX_ALIGN_CENTER = 1;
    private static final int INDEX_ALIGN_RIGHT = 2;

    /**
     * Parallel to mColorCode: entry i here is the swatch view that gets color i there, so both
     * arrays need FONT_COLOR_NUM entries in matching order.
     */
    private static int [] mColorViewResId = new int[]{
            R.id.font_black,R.id.font_dark_gray,R.id.font_light_gray ,R.id.font_white
            ,R.id.font_yellow, R.id.font_green, R.id.font_dark_green, R.id.font_red
            ,R.id.font_blue , R.id.font_pink};
    private static int [] mColorCode = new int[]{
        R.color.black, R.color.darkgray, R.color.lightgray, android.R.color.white
        , R.color.yellow, R.color.green, R.color.darkgreen, R.color.red, R.color.blue, R.color.pink
    };

    /**
     * Filled in initUI, in the same order as mColorViewResId.
     */
    private ColorView[] mColorViews;

    private RelativeLayout mDragBar;
    private ImageButton mCloseBtn , mDragBtn;

    /**
     * Loop bounds for mAlignViews and the two color arrays; they must equal those arrays' lengths
     * or the loops index past the end.
     */
    private static final int FONT_ALIGN_NUM = 3;
    private static final int FONT_COLOR_NUM = 10;

    private TextView mTypefaceTextView, mFontSizeTextView;
    private FakeSpinner mTypefaceSpinner, mFontSizeSpinner;
    private FakeSpinner.TypefaceArrayAdapter mTypefaceArrayAdapter;
    private FakeSpinner.FontSizeArrayAdapter mFontSizeArrayAdapter;
    /**
     * mArrayFontNames and mArrayFontFiles are parallel, so one list position picks both a display
     * name and its font file; mArraySizes holds the size strings from the resource array.
     */
    private List<String> mArrayFontNames , mArrayFontFiles, mArraySizes;
    private View mAlignPopupView;

    private PopupWindow mAlignPopupWindow;
    private ImageButton mFontAlign, mUnderlineBtn;
    private ImageButton mIndention1, mIndention2,mSymbolBulletBtn, mNumberBulletBtn;
    private ImageButton mFontBoldBtn, mFontItalicBtn;
    private AlignView[] mAlignViews;
    /**
     * Rebuilt on every alignment change, not reused.
     */
    private LayerDrawable mLayerDrawable;

    private Context mContext;

    /**
     * Last value passed to changeFontColorTo; onTextColorChanged reports this value.
     */
    private int mFontColor = R.color.black;
    /**
     * Indent buttons move this in steps of 20 between 0 and 100; resetFontSetting may set any
     * value, and later steps start from it.
     */
    private int mIndentLength = 0;
    private OnFontChangedListener mListener;

    public FontToolBar(Context context) {
        super(context);
        init(context);
    }

    public FontToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The content layout is set before initUI because initUI finds all its views with
     * findViewById.
     */
    private void init(Context context) {

        mContext = context;
        setContentViewID(mContext, R.layout.toolbar_font);
        initUI();
        // A click on the bar itself matches no control in onClick, so it only closes any open
        // popup.
        setOnClickListener(this);
    }

    public void setOnFontChangedListener(OnFontChangedListener listener) {
        mListener = listener;
    }

    private void initUI() {

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);


        mCloseBtn = (ImageButton) findViewById(R.id.font_btn_close);
        mCloseBtn.setOnClickListener(this);

        // The drag button and drag bar share mOnTouchListener for moving the bar; their click
        // listeners send taps to onClick, which only hides popups for them.
        mDragBtn = (ImageButton)findViewById(R.id.font_btn_drag);
        mDragBtn.setOnTouchListener(mOnTouchListener);
        mDragBtn.setOnClickListener(this);

        // Runs on every layout pass, so setOutBoundLeftRight always gets the drag button's current
        // left edge.
        mDragBtn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                setOutBoundLeftRight(left);
            }
        });

        mDragBar = (RelativeLayout)findViewById(R.id.font_actionbar);
        mDragBar.setOnTouchListener(mOnTouchListener);
        mDragBar.setOnClickListener(this);

        initTypefaceSpinner(layoutInflater);
        initFontSizeSpinner(layoutInflater);
        initAlign(layoutInflater);

        mFontBoldBtn = (ImageButton)findViewById(R.id.font_style_bold);
        mFontBoldBtn.setOnClickListener(this);
        mFontItalicBtn = (ImageButton)findViewById(R.id.font_style_italic);
        mFontItalicBtn.setOnClickListener(this);
        mUnderlineBtn = (ImageButton) findViewById(R.id.font_style_underline);
        mUnderlineBtn.setOnClickListener(this);
        mIndention1 = (ImageButton)findViewById(R.id.font_indention_1);
        mIndention1.setOnClickListener(this);
        mIndention2 = (ImageButton)findViewById(R.id.font_indention_2);
        mIndention2.setOnClickListener(this);
        mSymbolBulletBtn = (ImageButton)findViewById(R.id.font_bulleted_list);
        mSymbolBulletBtn.setOnClickListener(this);
        mNumberBulletBtn = (ImageButton)findViewById(R.id.font_numbered_list);
        mNumberBulletBtn.setOnClickListener(this);

        // getColor resolves each resource to an actual color value, so ColorView.getColorCode
        // returns the same kind of value that changeFontColorTo compares against.
        mColorViews = new ColorView[FONT_COLOR_NUM];

        for (int i = 0; i < FONT_COLOR_NUM; i++) {
            mColorViews[i] = (ColorView)findViewById(mColorViewResId[i]);
            mColorViews[i].setColorCode(mContext.getResources().getColor(mColorCode[i]));
            mColorViews[i].setOnClickListener(this);
        }
    }

    /**
     * Builds the typeface list from FontManager's name and file lists and shows the first font as
     * the default, loaded from "/system/fonts/" plus its file name; get(0) throws if the lists are
     * empty.
     */
    private void initTypefaceSpinner(LayoutInflater layoutInflater) {
        mArrayFontNames = FontManager.getFontNameList();
        mArrayFontFiles = FontManager.getFontFileList();

        // Inflated with a null root, so layout params are set here explicitly.
        View popupTypefaceView = layoutInflater.inflate(R.layout.popupmenu, null);
        popupTypefaceView.setLayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT));

        mTypefaceSpinner = new FakeSpinner(popupTypefaceView);

        mTypefaceArrayAdapter = new FakeSpinner.TypefaceArrayAdapter(getContext(), R.layout.popup_menu_item, mArrayFontNames, mArrayFontFiles , mTypefaceOnClickListener);
        mTypefaceSpinner.createListView(mTypefaceArrayAdapter);

        mTypefaceTextView = (TextView) findViewById(R.id.font_typeface);
        mTypefaceTextView.setText(mArrayFontNames.get(0));
        mTypefaceTextView.setTypeface(Typeface.createFromFile("/system/fonts/" + mArrayFontFiles.get(0)));
        mTypefaceTextView.setOnClickListener(this);
    }

    /**
     * Size entries must be plain integers: mFontSizeOnClickListener parses them, and
     * resetFontSetting finds String.valueOf(textSize) in this list, so a size of 12 only matches
     * an entry written "12".
     */
    private void initFontSizeSpinner(LayoutInflater layoutInflater) {
        View popupFontSizeView = layoutInflater.inflate(R.layout.popupmenu, null);
        popupFontSizeView.setLayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT));

        mFontSizeSpinner = new FakeSpinner(popupFontSizeView);

        mArraySizes = Arrays.asList(getResources().getStringArray(R.array.font_size));
        mFontSizeArrayAdapter = new FakeSpinner.FontSizeArrayAdapter(mContext, R.layout.popup_spinner_text_size_item, mArraySizes , mFontSizeOnClickListener);
        mFontSizeSpinner.createListView(mFontSizeArrayAdapter);

        mFontSizeTextView = (TextView) findViewById(R.id.font_size);
        mFontSizeTextView.setText(mFontSizeArrayAdapter.getItem(0));
        mFontSizeTextView.setOnClickListener(this);
    }

    /**
     * Each AlignView stores its icon and its Layout.Alignment; ALIGN_NORMAL serves as left and
     * ALIGN_OPPOSITE as right.
     */
    private void initAlign(LayoutInflater layoutInflater) {
        mAlignPopupView = layoutInflater.inflate(R.layout.align_row, null);
        mAlignPopupWindow = new PopupWindow(mAlignPopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mAlignPopupWindow.setTouchable(true);
        mAlignPopupWindow.setOutsideTouchable(false);
        mAlignPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mAlignViews = new AlignView[FONT_ALIGN_NUM];

        for (int i = 0; i < FONT_ALIGN_NUM; i++) {
            switch (i) {
                case INDEX_ALIGN_LEFT:
                    mAlignViews[i] = (AlignView)mAlignPopupView.findViewById(R.id.font_align_left);
                    mAlignViews[i].setAlign(R.drawable.btn_dialog_align_left_bg_transparent, Layout.Alignment.ALIGN_NORMAL);
                    break;
                case INDEX_ALIGN_CENTER:
                    mAlignViews[i] = (AlignView)mAlignPopupView.findViewById(R.id.font_align_mid);
                    mAlignViews[i].setAlign(R.drawable.btn_dialog_align_mid_bg_transparent, Layout.Alignment.ALIGN_CENTER);
                    break;
                case INDEX_ALIGN_RIGHT:
                    mAlignViews[i] = (AlignView)mAlignPopupView.findViewById(R.id.font_align_right);
                    mAlignViews[i].setAlign(R.drawable.btn_dialog_align_right_bg_transparent, Layout.Alignment.ALIGN_OPPOSITE);
                    break;
            }
            mAlignViews[i].setOnClickListener(this);
        }

        mFontAlign = (ImageButton)findViewById(R.id.font_align);
        // Only the icon is set here; no AlignView is marked selected until changeAlignTo runs.
        setAlignImageView(mAlignViews[0]);
        mFontAlign.setOnClickListener(this);
    }

    // Draws the selected alignment icon on top of the spinner background.
    private void setAlignImageView(AlignView view) {
        // LayerDrawable draws array[0] first and array[1] over it.
        Drawable[] array = new Drawable[2];
        array[0] = mContext.getResources().getDrawable(view.getAlignResId());
        array[1] = mContext.getResources().getDrawable(R.drawable.acer_spinner_bg_align);
        mLayerDrawable = new LayerDrawable(array);
        mFontAlign.setBackground(mLayerDrawable);
    }

    /**
     * Clears every selection, then selects the entry whose alignment equals align and shows its
     * icon. If none matches, nothing is selected and the icon stays as it was. The popup is closed
     * either way.
     */
    private void changeAlignTo(Layout.Alignment align) {
        for (int i = 0; i < FONT_ALIGN_NUM; i++) {
            mAlignViews[i].setSelected(false);
            if (mAlignViews[i].getAlign().equals(align)) {
               setAlignImageView(mAlignViews[i]);
               mAlignViews[i].setSelected(true);
           }
        }
        if(mAlignPopupWindow != null && mAlignPopupWindow.isShowing()) {
            mAlignPopupWindow.dismiss();
        }
    }

    /**
     * Compares resolved color values; a value matching no swatch leaves all swatches unselected
     * but is still stored in mFontColor.
     */
    private void changeFontColorTo(int color) {
        for (int i = 0; i < FONT_COLOR_NUM; i++) {
            mColorViews[i].setSelected(false);
            if (mColorViews[i].getColorCode() == color) {
                mColorViews[i].setSelected(true);
            }
        }
        mFontColor = color;
    }

    /**
     * Style bits drive the buttons, so style 3 selects both bold and italic. indexOf returns -1
     * when the family or size is not in its list, and that value is passed on to
     * setSelectedPosition.
     */
    public void resetFontSetting(RichEditData.FontSetData fontData) {
        // style bits: 1 = bold, 2 = italic
        mFontBoldBtn.setSelected((fontData.style & 1) == 1);
        mFontItalicBtn.setSelected((fontData.style & 2) == 2);
        mUnderlineBtn.setSelected(fontData.underline);
        mTypefaceTextView.setText(fontData.textFamily);
        // The font path comes from FontManager.getFontFile here, while the initial and list-chosen
        // typefaces are built from "/system/fonts/" plus a file name.
        mTypefaceTextView.setTypeface(Typeface.createFromFile(FontManager.getFontFile(fontData.textFamily)));
        mTypefaceSpinner.hide();
        mTypefaceSpinner.setSelectedPosition(mArrayFontNames.indexOf(fontData.textFamily), 1);

        mFontSizeTextView.setText(String.valueOf(fontData.textSize));
        mFontSizeSpinner.hide();
        mFontSizeSpinner.setSelectedPosition(mArraySizes.indexOf(String.valueOf(fontData.textSize)), 2);

        // bullet types: 1 = symbol, 2 = number
        mSymbolBulletBtn.setSelected(fontData.bulletData.bulletType == 1);
        mNumberBulletBtn.setSelected(fontData.bulletData.bulletType == 2);

        mIndentLength = fontData.indentLength;

        changeAlignTo(fontData.textAlign);
        changeFontColorTo(fontData.foregroundColor);
    }

    /**
     * Popups not owned by v are hidden first. Example: tapping the size field while the typeface
     * list is open hides the typeface list, then refreshes and repositions the size list.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id != R.id.font_align) {
            if(mAlignPopupWindow.isShowing()) {
                mAlignPopupWindow.dismiss();
            }
        }

        if(id != R.id.font_typeface) {
            mTypefaceSpinner.hide();
        }

        if(id != R.id.font_size) {
            mFontSizeSpinner.hide();
        }

        if(id == R.id.font_typeface) {
            // The adapter is refreshed before updatePosition, so the list reflects the latest
            // selection.
            mTypefaceArrayAdapter.notifyDataSetChanged();
            mTypefaceSpinner.updatePosition(v, false);
        }else if (id == R.id.font_size) {
            mFontSizeArrayAdapter.notifyDataSetChanged();
            mFontSizeSpinner.updatePosition(v, false);
        }else if(v instanceof ImageButton) {
            switch (id) {
                case R.id.font_btn_close:
                    ((RelativeLayout)getParent()).removeView(this);
		    setVisibility(View.GONE);
                    break;
                case R.id.font_style_bold:
                case R.id.font_style_italic: {
                    // Toggles the tapped button, then rebuilds the style from both buttons. Bold
                    // on and italic off gives 1; both on gives 3.
                    v.setSelected(!v.isSelected());

                    int style = 0;
                    style |= mFontBoldBtn.isSelected() ? 1 : 0;
                    style |= mFontItalicBtn.isSelected() ? 2 : 0;
                    mListener.onTextStyleChanged(style);
                    break;
                }
                case R.id.font_style_underline:
                    v.setSelected(v.isSelected() ? false : true);
                    mListener.onTextUnderlineChanged(mUnderlineBtn.isSelected());
                    break;
                case R.id.font_indention_1:
                    // The indent goes 0, 20, … 100. A click at 100 (or at 0 for decrease) changes
                    // nothing and sends no callback. Example: 40 becomes 60 and 60 is reported.
                    if(mIndentLength < 100) {
                        mIndentLength += 20;
                        mListener.onTextIndentChanged(mIndentLength);
                    }
                    break;
                case R.id.font_indention_2:
                    if(mIndentLength > 0) {
                        mIndentLength -=20;
                        mListener.onTextIndentChanged(mIndentLength);
                    }
                    break;
                case R.id.font_bulleted_list: {
                    // Bullet kinds exclude each other: selecting symbol clears number and reports
                    // 1. Deselecting it while number is off reports 0.
                    mSymbolBulletBtn.setSelected(!mSymbolBulletBtn.isSelected());
                    if (mSymbolBulletBtn.isSelected() ) {
                        mNumberBulletBtn.setSelected(false);
                        mListener.onTextBulletChanged(1);
                    }
                    if (!mSymbolBulletBtn.isSelected() && !mNumberBulletBtn.isSelected()) {
                        mListener.onTextBulletChanged(0);
                    }
                    break;
                }
                case R.id.font_numbered_list: {
                    // Mirror of the symbol case: selecting reports 2 and clears symbol; if both
                    // end up off, 0 is reported.
                    mNumberBulletBtn.setSelected(mNumberBulletBtn.isSelected() ? false : true);
                    if ( mNumberBulletBtn.isSelected()) {
                        mSymbolBulletBtn.setSelected(false);
                        mListener.onTextBulletChanged(2);
                    }
                    if (!mSymbolBulletBtn.isSelected() && !mNumberBulletBtn.isSelected()) {
                        mListener.onTextBulletChanged(0);
                    }
                    break;
                }
                case R.id.font_align:
                    showAlignView(v);
                    break;
	        }
	    } else if(v instanceof ColorView) {
	        changeFontColorTo(((ColorView)v).getColorCode());
            mListener.onTextColorChanged(mFontColor);
	    } else if(v instanceof AlignView) {
			// changeAlignTo also dismisses the alignment popup, so a choice closes it.
			changeAlignTo(((AlignView)v).getAlign());
            mListener.onTextAlignmentChanged(((AlignView)v).getAlign());
	    }
    }

    /**
     * Each row's text is the font name and its tag is its list position, which picks the matching
     * file. The listener gets the name, not the path.
     */
    private View.OnClickListener mTypefaceOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String fontName = ((TextView)v).getText().toString();
            int position = (Integer) v.getTag();
            String fontPath = "/system/fonts/" + mArrayFontFiles.get(position);

            mListener.onTextTypefaceChanged(fontName);

            mTypefaceSpinner.setSelectedPosition(position, 1);
            mTypefaceSpinner.hide();
            mTypefaceTextView.setText(fontName);
            mTypefaceTextView.setTypeface(Typeface.createFromFile(fontPath));
            mTypefaceArrayAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The row text is parsed as an int, so a non-numeric size entry throws NumberFormatException
     * here.
     */
    private View.OnClickListener mFontSizeOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String fontSize = ((TextView)v).getText().toString();

            mListener.onTextSizeChanged(Integer.parseInt(fontSize));

            mFontSizeSpinner.setSelectedPosition((Integer)v.getTag(), 2);
            mFontSizeSpinner.hide();
            mFontSizeTextView.setText(fontSize);
            mFontSizeArrayAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Tapping the align button again closes the popup instead of reopening it.
     */
    private void showAlignView(View v) {
        if(mAlignPopupWindow.isShowing()) {
            mAlignPopupWindow.dismiss();
        }
        else {
            mAlignPopupWindow.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Only hides, keeping the popups for later use.
     */
    private void cancelAllPopupWindow() {
        if(mAlignPopupWindow != null) {
            mAlignPopupWindow.dismiss();
        }

        if(mFontSizeSpinner != null) {
            mFontSizeSpinner.hide();
        }

        if(mTypefaceSpinner != null) {
            mTypefaceSpinner.hide();
        }
    }

    /**
     * Releases the popups for good. onClick and showAlignView use mAlignPopupWindow without a null
     * check, so no clicks may arrive after this.
     */
    public void destroyAllPopupWindow() {
        if(mAlignPopupWindow != null) {
            mAlignPopupWindow.dismiss();
            mAlignPopupWindow.setBackgroundDrawable(null);
            mAlignPopupWindow = null;
        }

        if(mFontSizeSpinner != null) {
            mFontSizeSpinner.destroy();
        }

        if(mTypefaceSpinner != null) {
            mTypefaceSpinner.destroy();
        }
    }


    /**
     * Hiding popups here keeps them from staying on screen after their anchor leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAllPopupWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE hides popups; INVISIBLE leaves them open.
        if(visibility == View.GONE) {
           cancelAllPopupWindow();
        }
    }

    public interface OnFontChangedListener {
        public void onTextTypefaceChanged(String fontName);
        public void onTextSizeChanged(int size);
        public void onTextColorChanged(int color);
        public void onTextStyleChanged(int style);
        public void onTextIndentChanged(int indentLength);
        public void onTextUnderlineChanged(boolean underline);
        public void onTextStrikethroughChanged(boolean strike);
        public void onTextAlignmentChanged(Layout.Alignment align);
        public void onTextBulletChanged(int bulletType);
    }
}
