/*
 * Lets the user pick a pen type, one of ten colors, a stroke width and, for the highlighter only,
 * an opacity, and mirrors each choice in a PenTypePreview. Once the layout's child views exist,
 * setView must run first to look up and wire the pen icons, color swatches and two seek bars;
 * resetPenValue then loads a stored pen into the controls. Clicks go through onClick and bar drags
 * through the shared seek-bar listener, and both write the public penType, penColor, penWidth and
 * penColorAlpha fields that callers read back as the current selection. Each bar runs from 0 to
 * max minus min, and four helpers convert between progress and real width or alpha.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.graphics.pen.PenConstants;

public class PenToolBar extends RelativeLayout implements View.OnClickListener {
	private static final int PEN_NUM = 4;
	private static final int PEN_COLOR_NUM = 10;

	/**
	 * Icon view ids in the same order as mPenTypeId, so index i pairs an icon with its pen type.
	 */
	private static int[] mPenViewResId = { R.id.types_highlighter, R.id.types_pencil, R.id.types_fountaipen, R.id.types_fineliner };
	
	// Pen type ids: highlighter, pencil, fountain pen, fineliner
	private static int[] mPenTypeId = { PenConstants.PEN_TYPE_HIGHLIGHTER, PenConstants.PEN_TYPE_PENCIL, PenConstants.PEN_TYPE_FOUNTAINPEN, PenConstants.PEN_TYPE_FINELINER };

	/**
	 * Swatch view ids; index i must match mColorCode, mColorSizeSmall and mColorSizeLarge, so all
	 * four arrays keep the same order and PEN_COLOR_NUM entries.
	 */
	private static int[] mColorViewResId = { R.id.color_black, R.id.color_dark_gray, R.id.color_light_gray, R.id.color_white,
			R.id.color_yellow, R.id.color_green, R.id.color_dark_green, R.id.color_red, R.id.color_blue, R.id.color_pink };
	private static int[] mColorCode = { R.color.black, R.color.darkgray,
		R.color.lightgray, android.R.color.white, R.color.yellow, R.color.green,
			R.color.darkgreen, R.color.red, R.color.blue, R.color.pink };

	/**
	 * Images for the small and large ends of the width bar, one pair per swatch at the same index,
	 * swapped in by changePenColorTo.
	 */
	private static int[] mColorSizeSmall = { R.drawable.color1_size_s,R.drawable.color2_size_s,R.drawable.color3_size_s,R.drawable.color4_size_s,
		R.drawable.color5_size_s,R.drawable.color6_size_s,R.drawable.color7_size_s,R.drawable.color8_size_s,R.drawable.color9_size_s,R.drawable.color10_size_s };
	private static int[] mColorSizeLarge = { R.drawable.color1_size_l,R.drawable.color2_size_l,R.drawable.color3_size_l,R.drawable.color4_size_l,
		R.drawable.color5_size_l,R.drawable.color6_size_l,R.drawable.color7_size_l,R.drawable.color8_size_l,R.drawable.color9_size_l,R.drawable.color10_size_l };

	private ImageView mColorWidthSmall;
	private ImageView mColorWidthLarge;


	private PenTypePreview mPreview;
	private SeekBar mWidthBar;
	private SeekBar mAlphaBar;
	private LinearLayout mAlphaBarLayout;

	private ImageView[] mPenImageViews;
	private ColorView[] mColorViews;

	/**
	 * Width range of the current pen type, set by loadLimit; the width bar's max is their
	 * difference.
	 */
	private int mWidthMax;
	private int mWidthMin;
	
	/**
	 * The alpha range is fixed to the highlighter limits and nothing here changes it.
	 */
	private int mAlphaMax = PenConstants.HIGHLIGHTER_MAX_ALPHA;
	private int mAlphaMin = PenConstants.HIGHLIGHTER_MIN_ALPHA;

	/**
	 * Current selection read by callers; penColor holds a resolved color value, not a resource id.
	 */
	public int penWidth;
	public int penType;
	public int penColor;
	public int penColorAlpha;

	private Context mContext;

	public PenToolBar(Context context, AttributeSet att) {
		super(context, att);
		mContext = context;



	}

	/**
	 * Must run once after the children are inflated and before resetPenValue or any click, since
	 * every other method uses the arrays and views found here. Each pen icon gets its pen-type id
	 * as tag, which onClick and changePenTo read back.
	 */
	public void setView() {
		mPenImageViews = new ImageView[PEN_NUM];

		int i = 0;

		for (i = 0; i < PEN_NUM; i++) {
			mPenImageViews[i] = (ImageView) findViewById(mPenViewResId[i]);
			mPenImageViews[i].setTag(mPenTypeId[i]);
			mPenImageViews[i].setOnClickListener(this);

		}

		mColorViews = new ColorView[PEN_COLOR_NUM];
		for (i = 0; i < PEN_COLOR_NUM; i++) {
			mColorViews[i] = (ColorView) findViewById(mColorViewResId[i]);
			// getColor resolves the resource id to an ARGB value, and that value is what
			// changePenColorTo and onClick compare and store.
			mColorViews[i].setColorCode(mContext.getResources().getColor(mColorCode[i]));
			
			mColorViews[i].setOnClickListener(this);
		}

		mColorWidthSmall = (ImageView) findViewById(R.id.seekbar_color_small);
		mColorWidthLarge = (ImageView) findViewById(R.id.seekbar_color_large);

		mWidthBar = (SeekBar) findViewById(R.id.widthbar);
		mWidthBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

		mAlphaBar = (SeekBar) findViewById(R.id.alphabar);
		mAlphaBarLayout = (LinearLayout) findViewById(R.id.alpha_layout);
		mAlphaBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);


		mPreview = (PenTypePreview) findViewById(R.id.pen_type_preview);
	}

	/**
	 * The width limits must be loaded before setWidthBar so the bar's max and progress use the new
	 * pen's range. Because the seek-bar listener ignores fromUser, the setProgress calls here,
	 * when they change the progress, also rewrite penWidth and penColorAlpha from the rounded
	 * progress.
	 */
	public void resetPenValue(int type, int color, int alpha ,int width) {
		penColor = color;
		penWidth = width;
		penColorAlpha = alpha;
		penType = type;

		loadLimit(type);
		changePenTo(penType);
		changePenColorTo(penColor);
		loadLimit(penType);
		setAlphaBar(penColorAlpha);
		setWidthBar(penWidth);			
		
		
		

	}

	/**
	 * The max is set before the progress because alphaToProgress scales by the bar's current max.
	 */
	private void setAlphaBar(int alpha) {
		mAlphaBar.setMax(mAlphaMax - mAlphaMin);
		mAlphaBar.setProgress(alphaToProgress(alpha));

	}

	private void setWidthBar(int width) {
		mWidthBar.setMax(mWidthMax - mWidthMin);		
		mWidthBar.setProgress(widthToProgress(width));		
	}

	/**
	 * Types not listed keep the fountain-pen range set as defaults.
	 */
	private void loadLimit(int type) {
		int max = PenConstants.FOUNTAINPEN_MAX_WIDTH;
		int min = PenConstants.FOUNTAINPEN_MIN_WIDTH;

		switch (type) {
		case PenConstants.PEN_TYPE_FOUNTAINPEN: // fountain pen
			max = PenConstants.FOUNTAINPEN_MAX_WIDTH;
			min = PenConstants.FOUNTAINPEN_MIN_WIDTH;
			break;

		case PenConstants.PEN_TYPE_HIGHLIGHTER: // highlighter

			max = PenConstants.HIGHLIGHTER_MAX_WIDTH;
			min = PenConstants.HIGHLIGHTER_MIN_WIDTH;

			break;
		case PenConstants.PEN_TYPE_PENCIL: // pencil

			max = PenConstants.PENCIL_MAX_WIDTH;
			min = PenConstants.PENCIL_MIN_WIDTH;

			break;
			
		case PenConstants.PEN_TYPE_FINELINER: // fineliner

			max = PenConstants.FINELINER_MAX_WIDTH;
			min = PenConstants.FINELINER_MIN_WIDTH;

			break;

		default:
			break;

		}
		mWidthMax = max;
		mWidthMin = min;

	}

	/**
	 * Maps width linearly onto the bar; e.g. with a range of 2 to 12 and bar max 10, width 7 gives
	 * (5/10)*10 = 5. The float cast avoids integer division, and the final int cast drops any
	 * fraction.
	 */
	private int widthToProgress(int width) {

		return (int) (((width - mWidthMin) / (float)(mWidthMax - mWidthMin)) * mWidthBar.getMax());

	}

	/**
	 * Scales by the bar's current max, so when onClick changes the limits without resetting the
	 * bar, the relative position carries over: progress 5 of 10 in a range of 1 to 21 gives 1 +
	 * 0.5*20 = 11.
	 */
	private int progressToWidth(int progress) {
		return (int) (mWidthMin + ((progress / (float) mWidthBar.getMax()) * (mWidthMax - mWidthMin)));
	}

	
	/**
	 * Same linear mapping as widthToProgress, over the fixed highlighter alpha range.
	 */
	private int alphaToProgress(int alpha) {

		return (int) (((alpha - mAlphaMin) / (float)(mAlphaMax - mAlphaMin)) * mAlphaBar.getMax());

	}

	
	private int progressToAlpha(int progress) {
		return (int) (mAlphaMin + ((progress / (float) mAlphaBar.getMax()) * (mAlphaMax - mAlphaMin)));
	}
	
	
	


	/**
	 * Clears every icon and reselects the one whose tag equals the type; the Integer tag compares
	 * by value with the autoboxed id.
	 */
	private void changePenTo(int penTypeId) {
		for (int j = 0; j < PEN_NUM; j++) {
			mPenImageViews[j].setSelected(false);
			if (mPenImageViews[j].getTag().equals(penTypeId)) {
				mPenImageViews[j].setSelected(true);

			}

		}
		
		// The alpha bar is only shown for the highlighter
		if(penTypeId==PenConstants.PEN_TYPE_HIGHLIGHTER){
			mAlphaBarLayout.setVisibility(View.VISIBLE);			
		}else{
			mAlphaBarLayout.setVisibility(View.GONE);
		}
		
		// Redraws from the fields, so penType and penWidth must already hold the new values.
		mPreview.setRedraw(penWidth, penType, penColor, penColorAlpha);

	}

	/**
	 * Selects each swatch whose resolved color equals colorCode and shows its width-bar images; if
	 * none matches, nothing is selected and the images stay as they were.
	 */
	private void changePenColorTo(int colorCode) {
		for (int j = 0; j < PEN_COLOR_NUM; j++) {
			mColorViews[j].setSelected(false);
			if (mColorViews[j].getColorCode() == colorCode) {
				mColorViews[j].setSelected(true);
				mColorWidthSmall.setImageResource(mColorSizeSmall[j]);
				mColorWidthLarge.setImageResource(mColorSizeLarge[j]);			
			}

		}
		
				
		int ptrvent_width = penWidth;
		// The preview gets a width of at least 1, while penWidth itself is left unchanged.
		if(ptrvent_width<1) ptrvent_width=1;
		mPreview.setRedraw( ptrvent_width , penType, penColor, penColorAlpha);		


	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			if (view instanceof ColorView) {

				// Swatch clicks are handled first and return, so the switch below sees only other
				// views.
				penColor = ((ColorView) view).getColorCode();
				changePenColorTo(penColor);
				NoteLog.debug("pen color: " + penColor);
				return;
			}
			int buttonId = view.getId();
			switch (buttonId) {
			case R.id.types_highlighter:
			case R.id.types_pencil:
			case R.id.types_fountaipen:
			case R.id.types_fineliner:

				// The tag set in setView is an Integer; parsing its text gives back the pen type.
				penType = Integer.parseInt(view.getTag().toString());
				loadLimit(penType);
				// Set before changePenTo, which redraws the preview with penWidth.
				penWidth = progressToWidth(mWidthBar.getProgress());
				changePenTo(penType);

				NoteLog.debug("pen type: " + penType);

				break;

			}			
		} else {
			NoteLog.error("clicked view is null!! ");
		}

	}

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Both bars share this listener and are told apart by view id.
			if (seekBar.getId() == R.id.widthbar) {
				penWidth = progressToWidth(progress);

			}
			else if (seekBar.getId() == R.id.alphabar ) {
				penColorAlpha = progressToAlpha(progress);
				
			}
			
			mPreview.setRedraw( penWidth, penType, penColor, penColorAlpha);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		
		}
	};

}
