/*
 * A toolbar view that inflates the note editor's action bar, routes every tool button's click and
 * long-press to itself, and forwards them to one onMenuItemClickListener. Each of the three pen
 * profile buttons carries a PenProfileData tag. The tag is built from per-profile preference keys,
 * with defaults from the static arrays, and updatePenProfile writes changes back to the same keys.
 * setMenuFocus marks the selected tool and stores it, with the chosen profile index, in
 * preferences, and initProfile restores that focus for the page's book. mOldFocusMenuId links
 * setMenuFocus to onClick, which uses it to detect a repeat tap and to record the previous tool
 * that backToPreFocusedMenu reads.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.graphics.pen.PenConstants;

public class CustomActionBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public static final int DEFAULT_MENU_ITEM_ID = 0;
	public static final int DEFAULT_PEN_ID = 0;

	/**
	 * Number of pen profile buttons; every per-profile array below has this many entries and is
	 * indexed by profile 0 to 2.
	 */
	private static final int PEN_PROFILE_NUM = 3;
	private static final int PEN_TOTAL_NUM = 4;

	private static String[] mProfTypePrefKey = { "pen_prof0_type",
		"pen_prof1_type", "pen_prof2_type" };
	private static String[] mProfColorPrefKey = { "pen_prof0_color",
		"pen_prof1_color", "pen_prof2_color" };
	private static String[] mProfAlphaPrefKey = { "pen_prof0_color_alpha",
			"pen_prof1_color_alpha", "pen_prof2_color_alpha" };
	private static String[] mProfWidthPrefKey = { "pen_prof0_width",
		"pen_prof1_width", "pen_prof2_width" };

	/**
	 * Default pen types per profile; 1, 2 and 4 are all keys in mPenIconArray, so each default
	 * profile resolves to an icon.
	 */
	private static int[] mProfDefaultType = { 1, 2, 4 };
	private static int[] mProfDefaultColor = { PenConstants.FOUNTAINPEN_DEFAULT_COLOR,
			PenConstants.PENCIL_DEFAULT_COLOR, PenConstants.HIGHLIGHTER_DEFAULT_COLOR };
	private static int[] mProfDefaultWidth = { PenConstants.FOUNTAINPEN_DEFAULT_WIDTH,
			PenConstants.PENCIL_DEFAULT_WIDTH, PenConstants.HIGHLIGHTER_DEFAULT_WIDTH };

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageButton[] mPenProfBtn;
	private ImageView[] mPenProfColor;
	private ImageView mRecorderMenuItem;
	private ImageView mRecorderAnimationMenuItem;
	private ImageView mUndoMenuItem;
	private ImageView mRedoMenuItem;
	private ImageView mEraserMenuItem;
	private ImageView mTextEditorMenuItem;
	private ImageView mLassoMenuItem;
	private ImageView mObjMenuItem;
	private ImageView mSettingsMenuItem;
	private TextSwitcher mRecordTimeTextSwitcher;
	private AudioListImageView mAudioListImageView;
	/**
	 * Maps a pen type to its drawable; SparseIntArray.get returns 0 for a type with no entry.
	 */
	private SparseIntArray mPenIconArray = new SparseIntArray(PEN_TOTAL_NUM);
	private onMenuItemClickListener mListener;
	/**
	 * Menu item id last passed to setMenuFocus; onClick compares the tapped id with it.
	 */
	private int mOldFocusMenuId;

	private LinearLayout mBookmarkEditLinearLayout;
	private LinearLayout mBookmarkEditCancelBtn;
	private LinearLayout mBookmarkEditDoneBtn;

	/**
	 * Builds the TextViews that the record-time TextSwitcher flips between; it must be set on the
	 * switcher before setText is called.
	 */
	private ViewSwitcher.ViewFactory mViewFactory = new ViewSwitcher.ViewFactory() {
		@Override
		public View makeView() {
			TextView t = new TextView(mContext);
			t.setTextColor(Color.BLACK);
			t.setGravity(Gravity.LEFT);
			t.setTextSize(14);
			return t;
		}
	};

	public CustomActionBar(Context context, NotePage notePage, onMenuItemClickListener listener) {
		super(context);

		mContext = context;
		mListener = listener;
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		View layout = mLayoutInflater.inflate(R.layout.actionbar_layout, null);
		// The inflated layout is added as a child before initUI runs, so this view's own
		// findViewById can already reach its views there.
		addView(layout, NoteUtil.getScreenDisplayWidth(mContext), LayoutParams.MATCH_PARENT);

		// The icon map is filled first because initPenProfiles looks up each profile's icon by pen
		// type.
		mapPenIconArray();

        initUI(layout);
		initPenProfiles();
	}

	/**
	 * Selects the view whose id matches and deselects the other pen profiles, the eraser, the text
	 * editor and the lasso. The id is always stored as current_menu_item_id. current_pen_profile
	 * is written only when the id belongs to a profile button, so it keeps the last chosen profile
	 * while another tool has focus. An id that matches none of these, such as
	 * DEFAULT_MENU_ITEM_ID, leaves them all unselected.
	 */
	public void setMenuFocus(int id) {
		for (int i = 0; i < PEN_PROFILE_NUM; i++) {
			if (mPenProfBtn[i].getId() == id) {
				mPenProfBtn[i].setSelected(true);
				NotePreferences.setIntegerPref(getContext(), "current_pen_profile",
					i);
			} else {
			    mPenProfBtn[i].setSelected(false);
			}
		}

		NotePreferences.setIntegerPref(getContext(), "current_menu_item_id", id);

		if (id == R.id.menu_eraser) {
			mEraserMenuItem.setSelected(true);
		} else {
		    mEraserMenuItem.setSelected(false);
		}

		if (id == R.id.menu_text_editor) {
			mTextEditorMenuItem.setSelected(true);
		} else {
		    mTextEditorMenuItem.setSelected(false);
		}

		if (id == R.id.menu_lasso) {
			mLassoMenuItem.setSelected(true);
		} else {
		    mLassoMenuItem.setSelected(false);
		}

		mOldFocusMenuId = id;
	}

	public void setRecordAnimation() {
		Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.btn_recording_animation);
		mRecorderAnimationMenuItem.startAnimation(ani);
	}

	public void resetUndoMenuItem(boolean isEnabled) {
		if (mUndoMenuItem.isEnabled() != isEnabled) {
			mUndoMenuItem.setEnabled(isEnabled);
		}
	}

	public void resetRedoMenuItem(boolean isEnabled) {
		if (mRedoMenuItem.isEnabled() != isEnabled) {
			mRedoMenuItem.setEnabled(isEnabled);
		}
	}

	public AudioListImageView getAudioListImageView() {
		return mAudioListImageView;
	}

	public void setAudioListCount(int count) {
		mAudioListImageView.setAudioListCount(count);
	}

	public void setRecordTime(String text) {
		mRecordTimeTextSwitcher.setText(text);
	}

	/**
	 * While recording, the audio-list button is replaced by the animated indicator and the
	 * elapsed-time text; stopping reverses this and clears the running animation.
	 */
	public void resetRecordMenu(boolean isRecording) {
		if (isRecording) {
			mRecorderMenuItem.setImageResource(R.drawable.menu_recording);
			mRecorderAnimationMenuItem.setVisibility(View.VISIBLE);
			mRecordTimeTextSwitcher.setVisibility(View.VISIBLE);
			mAudioListImageView.setVisibility(View.GONE);
		} else {
			mRecorderMenuItem.setImageResource(R.drawable.menu_recorder);
			mRecorderAnimationMenuItem.setVisibility(View.GONE);
			mRecorderAnimationMenuItem.clearAnimation();
			mAudioListImageView.setVisibility(View.VISIBLE);
			mRecordTimeTextSwitcher.setVisibility(View.GONE);
		}
	}

	private void initUI(View layout) {
		// Record menu
		Drawable recordview = getResources().getDrawable(R.drawable.btn_recorder_n);
		// Sized to the record button drawable's intrinsic width; its parent must be a
		// RelativeLayout for the cast below to hold.
		View leftgreyview = findViewById(R.id.left_gray_view);
		RelativeLayout.LayoutParams params =
			(RelativeLayout.LayoutParams) leftgreyview.getLayoutParams();
		params.width = recordview.getIntrinsicWidth();
		leftgreyview.setLayoutParams(params);

		mRecorderMenuItem = (ImageView) layout.findViewById(R.id.menu_recorder);
		mRecorderMenuItem.setOnClickListener(this);
		mRecorderAnimationMenuItem =
			(ImageView) layout.findViewById(R.id.menu_recorder_animation);
		mRecordTimeTextSwitcher = (TextSwitcher) layout.findViewById(R.id.menu_recording_time);
		mRecordTimeTextSwitcher.setFactory(mViewFactory);

		mAudioListImageView = (AudioListImageView) layout.findViewById(R.id.menu_audio_list);
		mAudioListImageView.setOnClickListener(this);

		// Undo/Redo/Eraser/Lasso
		mUndoMenuItem = (ImageView) layout.findViewById(R.id.menu_undo_act);
		mUndoMenuItem.setOnClickListener(this);
		mRedoMenuItem = (ImageView) layout.findViewById(R.id.menu_redo_act);
		mRedoMenuItem.setOnClickListener(this);

		mEraserMenuItem = (ImageView) layout.findViewById(R.id.menu_eraser);
		mEraserMenuItem.setOnClickListener(this);
		mEraserMenuItem.setOnLongClickListener(this);

		mTextEditorMenuItem = (ImageView) layout.findViewById(R.id.menu_text_editor);
		mTextEditorMenuItem.setOnClickListener(this);
		mTextEditorMenuItem.setOnLongClickListener(this);

		mLassoMenuItem = (ImageView) layout.findViewById(R.id.menu_lasso);
		mLassoMenuItem.setOnClickListener(this);

		mObjMenuItem = (ImageView) layout.findViewById(R.id.menu_object_container);
		mObjMenuItem.setOnClickListener(this);

		mSettingsMenuItem = (ImageView) layout.findViewById(R.id.menu_items);
		mSettingsMenuItem.setOnClickListener(this);

		// Pen profiles
		mPenProfBtn = new ImageButton[PEN_PROFILE_NUM];
		mPenProfColor = new ImageView[PEN_PROFILE_NUM];
		mPenProfBtn[0] = (ImageButton) layout.findViewById(R.id.prof0);
		mPenProfBtn[0].setOnClickListener(this);
		mPenProfBtn[0].setOnLongClickListener(this);
		mPenProfBtn[1] = (ImageButton) layout.findViewById(R.id.prof1);
		mPenProfBtn[1].setOnClickListener(this);
		mPenProfBtn[1].setOnLongClickListener(this);

		mPenProfBtn[2] = (ImageButton) layout.findViewById(R.id.prof2);
		mPenProfBtn[2].setOnClickListener(this);
		mPenProfBtn[2].setOnLongClickListener(this);

		mPenProfColor[0] = (ImageView) layout.findViewById(R.id.prof0_color);
		mPenProfColor[1] = (ImageView) layout.findViewById(R.id.prof1_color);
		mPenProfColor[2] = (ImageView) layout.findViewById(R.id.prof2_color);

		// edit bookmark mode layout
		mBookmarkEditLinearLayout = (LinearLayout) layout.findViewById(R.id.edit_mode_layout);
		mBookmarkEditCancelBtn = (LinearLayout) layout.findViewById(R.id.edit_mode_cancel);
		mBookmarkEditDoneBtn = (LinearLayout) layout.findViewById(R.id.edit_mode_done);
		mBookmarkEditCancelBtn.setOnClickListener(this);
		mBookmarkEditDoneBtn.setOnClickListener(this);
	}

	/**
	 * Reads each profile from preferences, sets its icon, stores the data as the button's tag and
	 * paints its swatch; each swatch background must be a GradientDrawable.
	 */
	private void initPenProfiles() {
		for (int i = 0; i < PEN_PROFILE_NUM; i++) {
			PenConstants.PenProfileData profData = getProfData(i);
			int resId = mPenIconArray.get(profData.penType);
			NoteLog.debug("pen prof " + i + " resId: " + resId + " / color: " + profData.penColor);
			mPenProfBtn[i].setImageResource(resId);
			mPenProfBtn[i].setTag(profData);
			GradientDrawable background = (GradientDrawable) mPenProfColor[i].getBackground();
			background.setColor(profData.penColor);
		}
	}

	/**
	 * Restores tool state when a page opens, starting from layer 2 with the first profile focused.
	 * The saved layer and menu item are used only when the stored current_book equals the page's
	 * book uuid. If that layer is 2, the saved profile is also applied with setPen and its button
	 * takes focus in place of the saved item id. Example: a page from another book ends with layer
	 * 2 and prof0 focused, with no setPen call, and current_book then becomes the new book.
	 */
	public void initProfile(NotePage notePage) {
		String uuid;
		int layer = 2;
		int id = mPenProfBtn[0].getId();

		uuid = NotePreferences.getStringPref(getContext(), "current_book", null);
		NoteLog.debug("[initProfile] bookUuid = " + uuid + " notePage.getBookUuid() = " + notePage.getBookUuid());
		if (uuid != null && uuid.equals(notePage.getBookUuid())) {
			layer = NotePreferences.getIntegerPref(getContext(), "current_layer", 2);
			id = NotePreferences.getIntegerPref(getContext(), "current_menu_item_id", CustomActionBar.DEFAULT_MENU_ITEM_ID);
			if (layer == 2) {
				int type = NotePreferences.getIntegerPref(getContext(),
						"current_pen_profile", CustomActionBar.DEFAULT_PEN_ID);

				PenConstants.PenProfileData profData = getProfData(type);
				notePage.setPen(profData.penType, profData.penColor, profData.penAlpha, profData.penWidth);
				// The saved profile index indexes mPenProfBtn directly, so it must be 0 to 2.
				id = mPenProfBtn[type].getId();
			}
		}

		NotePreferences.setStringPref(mContext, "current_book", notePage.getBookUuid());
		NoteLog.debug("[initProfile] layer = " + layer + " itemId = " + id);
		notePage.setTextEditMenuFocus(id == R.id.menu_text_editor ? true : false);
		setMenuFocus(id);
		notePage.setLayer(layer);
	}

	/**
	 * Replays a click on the tool that onClick recorded before the last focus change, passing
	 * false. A stored 0 (DEFAULT_MENU_ITEM_ID) means nothing was recorded, so the first pen
	 * profile is used instead.
	 */
	public void backToPreFocusedMenu() {
		int menuItemId = NotePreferences.getIntegerPref(getContext(), "previous_menu_item_id",
				CustomActionBar.DEFAULT_MENU_ITEM_ID);

		if (menuItemId == CustomActionBar.DEFAULT_MENU_ITEM_ID) {
			menuItemId = mPenProfBtn[0].getId();
		}

		View view = findViewById(menuItemId);
		mListener.onMenuItemClick(view, false);
	}

	  private void mapPenIconArray() {
		  mPenIconArray.put(1, R.drawable.fountainpen);
		  mPenIconArray.put(2, R.drawable.pencil);
		  mPenIconArray.put(5, R.drawable.fineliner);
		  mPenIconArray.put(4, R.drawable.highlighter);
	  }

	  /**
	   * profId must be 0 to 2. Updates the button's icon, tag and swatch colour together, then
	   * persists all four values so getProfData returns them next time.
	   */
	  public void updatePenProfile(int profId, int penType, int penColor, int penAlpha, int penWidth) {
			int resId = mPenIconArray.get(penType);
			mPenProfBtn[profId].setImageResource(resId);

			PenConstants.PenProfileData profData = new PenConstants.PenProfileData(profId, penType, penColor, penAlpha, penWidth);
			mPenProfBtn[profId].setTag(profData);
			GradientDrawable background = (GradientDrawable) mPenProfColor[profId].getBackground();
			background.setColor(penColor);

			saveProfData(profId, penType, penColor, penAlpha, penWidth);
	  }

		/**
		 * Alpha falls back to HIGHLIGHTER_DEFAULT_ALPHA for every profile, while type, colour and
		 * width fall back per profile.
		 */
		private PenConstants.PenProfileData getProfData(int profId) {
			PenConstants.PenProfileData profData = new PenConstants.PenProfileData();
			profData.profId = profId;
			profData.penType = NotePreferences.getIntegerPref(getContext(),
					mProfTypePrefKey[profId], mProfDefaultType[profId]);
			profData.penColor = NotePreferences.getIntegerPref(getContext(),
					mProfColorPrefKey[profId], mProfDefaultColor[profId]);
			profData.penAlpha = NotePreferences.getIntegerPref(getContext(),
					mProfAlphaPrefKey[profId], PenConstants.HIGHLIGHTER_DEFAULT_ALPHA);
			profData.penWidth = NotePreferences.getIntegerPref(getContext(),
					mProfWidthPrefKey[profId], mProfDefaultWidth[profId]);
			return profData;
		}

		private void saveProfData(int profId, int penType, int penColor, int penAlpha, int penWidth) {
			NotePreferences.setIntegerPref(getContext(),
					mProfTypePrefKey[profId], penType);
			NotePreferences.setIntegerPref(getContext(),
					mProfColorPrefKey[profId], penColor);
			NotePreferences.setIntegerPref(getContext(),
					mProfAlphaPrefKey[profId], penAlpha);
			NotePreferences.setIntegerPref(getContext(),
					mProfWidthPrefKey[profId], penWidth);
		}

	public void setBookmarkEditButtonVisibility(int visibility) {
		mBookmarkEditLinearLayout.setVisibility(visibility);
	}

	/**
	 * showToolbar is true only when a pen profile, the eraser or the text editor is tapped while
	 * it already has focus. Example: tapping prof1 while prof1 has focus passes true. Tapping
	 * prof1 while the eraser has focus passes false and stores the eraser id as
	 * previous_menu_item_id. mOldFocusMenuId changes only in setMenuFocus, so a tap alone does not
	 * move the focus here.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		boolean showToolbar = false;
		if (id == R.id.prof0 || id == R.id.prof1 || id == R.id.prof2
			|| id == R.id.menu_eraser || id == R.id.menu_text_editor) {
			if (mOldFocusMenuId == id) {
				showToolbar = true;
			}
		}
		if (mOldFocusMenuId != id) {
			NotePreferences.setIntegerPref(getContext(), "previous_menu_item_id",
				mOldFocusMenuId);
		}
		mListener.onMenuItemClick(v, showToolbar);
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press always passes true, the same as a repeat tap on the focused tool.
		mListener.onMenuItemClick(v, true);
		// Returning true consumes the long press, so the view does not also deliver an onClick.
		return true;
	}

	public ImageView getSettingView() {
		return mSettingsMenuItem;
	}

	// Custom listener interface definition
	public interface onMenuItemClickListener {
		/**
		 * The second argument is true after a long press or a tap on the already focused tool, and
		 * false otherwise.
		 */
		void onMenuItemClick(View v, boolean longclick);
	}
}
