/*
 * Screen that creates a new notebook or edits an existing one, with the mode taken from the
 * launching intent's action (insert or edit). The user picks a cover: one of ten built-in covers,
 * four premium-only covers, or a picked and cropped image. When creating, the user also picks a
 * page style. Done either builds the book folder, JSON file and database rows, or writes back only
 * the settings that differ from the loaded JSON. Edit mode also offers delete, a home-screen
 * shortcut, and export of a page range to a PDF or to JPEG images through two AsyncTasks that read
 * page thumbnails and open a share chooser. Fields such as mSelectedCover, mSelectedImgUri and
 * mDataChange carry the current selection between the click handlers, the save paths and the
 * back/cancel confirmation dialog.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.acernote.FontsOverride;
import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteStoredUtil;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.googledrive.GoogleDriveService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

/**
 * Implements OnKeyBoardHiddenListener so that, when the keyboard of the name editor or either
 * range editor closes, focus moves back to the book name label.
 */
public class BookSettingActivity extends Activity implements
        InputTextBoxRL.OnKeyBoardHiddenListener {
    private InputTextBoxRL mBookNameEditor;
    private InputTextBoxRL mStartText;
    private InputTextBoxRL mEndText;
    private RadioButton mRadioExportPDF;
    private RadioButton mRadioRangeAll;
    private RadioGroup mRadioRangeGroup;
    private TextView mBookNameText;
    private Button mDone;
    private Drawable mCoverSelectDrawable, mPageStyleSelectDrawable;
    /**
     * -1 means no cover is chosen yet, which keeps Done disabled. Otherwise it holds a code from
     * getCoverNumber: 10 to 100 in steps of ten for built-in covers, 101 to 104 for premium
     * covers, or 1000 for a picked image.
     */
    private int mSelectedCover = -1;
    /**
     * 1 to 5 once a page style is picked; -1 until then, which keeps Done disabled through
     * updateButtonState.
     */
    private int mSelectedPageStyle = -1;
    private int mCurrentAction;
    /**
     * Set by every cover, page-style or name change. The back key and Cancel read it to decide
     * whether to ask before leaving edit mode.
     */
    private boolean mDataChange;
    private Context mContext;
    private Bitmap mImgCoverBmp = null;
    private NoteBookJsonData mJsonData;
    /**
     * The crop step writes "tmp.png" into both the cover folder and the micro cover folder, and
     * renameTempCroppedCover later gives those files the book's name. "1" is the first page number
     * shown in the range start field and the fallback for an empty or non-positive entry.
     */
    private static final String CROP_TMP_FILENAME = "tmp", EXP_START_HINT = "1";

    /**
     * mPreviousBookName is only set in edit mode, and saveBookData compares it with the label
     * text. mBookUUID comes from the intent in edit mode, or is generated by createNoteBook in
     * insert mode.
     */
    private String mPreviousBookName, mBookUUID, mIntentAct;
    private static final int MESSAGE_BOOKNAME_CHANGED = 1;

    /**
     * The two modes map to mCurrentAction. IMAGE_SELECT and CROP_PIC are the request codes of the
     * two-step pick-then-crop flow handled in onActivityResult.
     */
    private static final int INTENT_ACTION_INSERT = 1, INTENT_ACTION_EDIT = 2,
            IMAGE_SELECT = 100, CROP_PIC = 101;
    private ImageView mCoverImage;
    /**
     * Static, so it is shared by every instance and survives the activity. It starts at 0, so the
     * first reported portrait or landscape orientation always counts as a change.
     */
    private static int mLastOrientation;

    private AcerStyleDialog mDeleteDialog, mProgressDialog, mChangeDialog;
    private ProgressBar mProgressBar;
    private Uri mSelectedImgUri = null;
    /**
     * The page background loaded in edit mode, or 1 in insert mode. saveBookData compares the
     * current style against it only to decide whether to tell the Drive service that the paper
     * changed.
     */
    private int mPaperTemplate = 1;
    /**
     * True only between init in insert mode and the first onResume, so the name is selected and
     * the keyboard is raised just once.
     */
    private boolean mCreateIni = false;
    /**
     * Page count read from the book JSON in edit mode. checkPageRange uses it as the upper bound
     * of both range fields.
     */
    private int mTotalPages;
    private ExportImageTask mExportImageTask;
    private ExportPDFTask mExportPDFTask;

    /**
     * Hands the new book's UUID back to the activity that started this one for a result.
     */
    private void setResultForFriendship() {
        Intent res = new Intent();
        res.putExtra("created_book_uuid", mBookUUID);
        setResult(RESULT_OK, res);
    }

    /**
     * Tells any receiver of this action which book was just created.
     */
    private void sendBroadcastToNoteDataObserver() {
        Intent intent = new Intent();
        intent.setAction("fullpage_create_book_information");

        Bundle bundle = new Bundle();
        bundle.putString("book_uuid", mBookUUID);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_setting);
        // The application context is kept for resource lookups in createNoteBook, which runs after
        // the views are set up.
        mContext = getApplicationContext();
        FontsOverride.setDefaultFont(this, "DEFAULT",
                "/system/fonts/Roboto-Regular.ttf");

        mCoverImage = (ImageView) findViewById(R.id.image_cover);
        mBookNameEditor = (InputTextBoxRL) findViewById(R.id.book_name_edittext);
        mBookNameEditor.setOnKeyBoardHiddenListener(this);

        mBookNameText = (TextView) findViewById(R.id.book_name);
        mDone = (Button) findViewById(R.id.btn_done);
        // Done stays disabled until updateButtonState sees a non-empty name, a cover and a page
        // style.
        mDone.setEnabled(false);
        mDone.setOnClickListener(mDoneClickListener);
        mBookNameEditor.addTextChangedListener(mBookNameTextWatcher);

        mCoverSelectDrawable = getResources().getDrawable(
                R.drawable.setting_select);
        mPageStyleSelectDrawable = getResources().getDrawable(
                R.drawable.setting_page_style_select);

        ImageButton cover1 = (ImageButton) findViewById(R.id.cover_default_1);
        cover1.setOnClickListener(mCoverClickListener);

        ImageButton cover2 = (ImageButton) findViewById(R.id.cover_default_2);
        cover2.setOnClickListener(mCoverClickListener);

        ImageButton cover3 = (ImageButton) findViewById(R.id.cover_default_3);
        cover3.setOnClickListener(mCoverClickListener);

        ImageButton cover4 = (ImageButton) findViewById(R.id.cover_default_4);
        cover4.setOnClickListener(mCoverClickListener);

        ImageButton cover5 = (ImageButton) findViewById(R.id.cover_default_5);
        cover5.setOnClickListener(mCoverClickListener);

        ImageButton cover6 = (ImageButton) findViewById(R.id.cover_default_6);
        cover6.setOnClickListener(mCoverClickListener);

        ImageButton cover7 = (ImageButton) findViewById(R.id.cover_default_7);
        cover7.setOnClickListener(mCoverClickListener);

        ImageButton cover8 = (ImageButton) findViewById(R.id.cover_default_8);
        cover8.setOnClickListener(mCoverClickListener);

        ImageButton cover9 = (ImageButton) findViewById(R.id.cover_default_9);
        cover9.setOnClickListener(mCoverClickListener);

        ImageButton cover10 = (ImageButton) findViewById(R.id.cover_default_10);
        cover10.setOnClickListener(mCoverClickListener);

        ImageButton cover11 = (ImageButton) findViewById(R.id.cover_custom_1);
        cover11.setOnClickListener(mCoverClickListener);
        ImageButton cover12 = (ImageButton) findViewById(R.id.cover_custom_2);
        cover12.setOnClickListener(mCoverClickListener);
        ImageButton cover13 = (ImageButton) findViewById(R.id.cover_custom_3);
        cover13.setOnClickListener(mCoverClickListener);
        ImageButton cover14 = (ImageButton) findViewById(R.id.cover_custom_4);
        cover14.setOnClickListener(mCoverClickListener);

        // Without premium, the four custom cover buttons get a translucent white filter. Their
        // clicks are still delivered, but mCoverClickListener sends them to the premium request
        // screen instead of selecting them.
        if (!GlobalApp.isPremiumVersion()) {
            cover11.getBackground().setColorFilter(0x99FFFFFF,
                    PorterDuff.Mode.SRC_OVER);
            cover12.getBackground().setColorFilter(0x99FFFFFF,
                    PorterDuff.Mode.SRC_OVER);
            cover13.getBackground().setColorFilter(0x99FFFFFF,
                    PorterDuff.Mode.SRC_OVER);
            cover14.getBackground().setColorFilter(0x99FFFFFF,
                    PorterDuff.Mode.SRC_OVER);
        }

        ImageButton imageSelect = (ImageButton) findViewById(R.id.cover_image_select);
        imageSelect.setOnClickListener(mCoverClickListener);

        ImageButton pageStyle1 = (ImageButton) findViewById(R.id.page_style_1);
        pageStyle1.setOnClickListener(mPageStyleClickListener);

        ImageButton pageStyle2 = (ImageButton) findViewById(R.id.page_style_2);
        pageStyle2.setOnClickListener(mPageStyleClickListener);

        ImageButton pageStyle3 = (ImageButton) findViewById(R.id.page_style_3);
        pageStyle3.setOnClickListener(mPageStyleClickListener);

        ImageButton pageStyle4 = (ImageButton) findViewById(R.id.page_style_4);
        pageStyle4.setOnClickListener(mPageStyleClickListener);

        ImageButton pageStyle5 = (ImageButton) findViewById(R.id.page_style_5);
        pageStyle5.setOnClickListener(mPageStyleClickListener);

        ImageButton cancel = (ImageButton) findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(mCancelClickListener);

        mRadioExportPDF = (RadioButton) findViewById(R.id.export_pdf);
        mRadioRangeAll = (RadioButton) findViewById(R.id.export_range_all);
        mRadioRangeGroup = (RadioGroup) findViewById(R.id.radio_export_range);

        mRadioRangeGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mStartText = (InputTextBoxRL) findViewById(R.id.text_range_start);
        mEndText = (InputTextBoxRL) findViewById(R.id.text_range_end);

        // Range fields start disabled and are only enabled when the "select range" radio button is
        // checked.
        mStartText.setEnabled(false);
        mEndText.setEnabled(false);
        mStartText.setOnKeyBoardHiddenListener(this);
        mStartText.setOnFocusChangeListener(mFocusChangeListener);

        mEndText.setOnKeyBoardHiddenListener(this);
        mEndText.setOnFocusChangeListener(mFocusChangeListener);

        // init runs last because it calls setCoverSelected and setPageStyleSelected, which need
        // the buttons, the drawables and mDone wired above.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onKeyBoardHidden() {
        // Moving focus to the plain label takes it off the editors, which fires
        // mFocusChangeListener for the range fields.
        mBookNameText.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean strIsEmpty = mBookNameText.getText().toString().isEmpty();

        // In edit mode with a non-empty name and unsaved changes, Back shows the save prompt and
        // consumes the key. In every other case the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (strIsEmpty == false && mDataChange == true
                    && mCurrentAction == INTENT_ACTION_EDIT) {
                showChangesConfirmDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mCreateIni limits this branch to the first resume after creating in insert mode. It
        // preselects the default name so typing replaces it, and it raises the keyboard.
        if (mIntentAct.equals(android.content.Intent.ACTION_INSERT)
                && mCreateIni) {
            mCreateIni = false;
            mBookNameEditor.selectAll();
            mBookNameEditor.requestFocus();
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager keyboard = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(mBookNameEditor,
                    InputMethodManager.SHOW_IMPLICIT);

        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
    }

    /**
     * Reads the mode from the intent action and sets up the screen for it. Both branches end with
     * mDataChange reset, because the setText and selection calls made here all mark data as
     * changed.
     */
    private void init() {
        Intent intent = getIntent();
        String bookUuid = intent.getStringExtra("book_uuid");
        mIntentAct = intent.getAction();

        if (mIntentAct.equals(android.content.Intent.ACTION_INSERT)) {
            mCurrentAction = INTENT_ACTION_INSERT;
            mDone.setText(R.string.create);
            findViewById(R.id.export_delete_option).setVisibility(View.GONE);

            // In insert mode the "book_uuid" extra, when present, is used as the initial text of
            // the name field; otherwise the default notebook name string is used.
            if (bookUuid != null) {
                mBookNameEditor.setText(bookUuid);
            } else {
                mBookNameEditor.setText(R.string.def_notebook_name);
            }

            // New books start with cover 10 (the first built-in button) and page style 1.
            setCoverSelected(10, null);
            setPageStyleSelected(1);
            mCreateIni = true;

        } else if (mIntentAct.equals(android.content.Intent.ACTION_EDIT)) {
            mCurrentAction = INTENT_ACTION_EDIT;
            // Page style cannot be changed for an existing book, so its selector is hidden and
            // only the export/delete options are shown.
            View selectPageStyle = findViewById(R.id.select_page_style);
            selectPageStyle.setVisibility(View.GONE);
            findViewById(R.id.export_delete_option).setVisibility(View.VISIBLE);

            mJsonData = NoteBookUtils.loadNoteBookJsonDataByBookUuid(bookUuid);
            int cover = mJsonData.getBookCover();
            int pageBackground = mJsonData.getBookBackground();
            String imgPath = mJsonData.getBookCoverSrcRealPath();

            // A picked-image cover is reused only if its file still exists. Otherwise the URI
            // stays null and onCoverSelected loads the cover by its number.
            if (imgPath != null) {
                File coverFile = new File(imgPath);
                if (coverFile.exists()) {
                    mSelectedImgUri = Uri.fromFile(coverFile);
                }
            }
            setCoverSelected(cover, mSelectedImgUri);
            mPaperTemplate = pageBackground;
            setPageStyleSelected(pageBackground);

            mBookUUID = bookUuid;
            mPreviousBookName = mJsonData.getNoteBookName();
            mBookNameEditor.setText(mPreviousBookName);

            // The range fields start at the full book: "1" to the total page count.
            mTotalPages = mJsonData.getTotalPage();
            mStartText.setText(EXP_START_HINT);
            mEndText.setText(Integer.valueOf(mTotalPages).toString());
        }

        mDataChange = false;

    }

    /**
     * Returns a BitmapFactory sample size from the larger of the width and height ratios. For
     * example, a 3000x2000 image in a 1080x600 view gives 3000/1080 = 2 and 2000/600 = 3, so the
     * size is 3. Ratios use integer division, and 1 means no downsampling.
     */
    private int getImageSampleSize(int imgWidth, int imgHeight) {
        int sampleWidth = mCoverImage.getWidth();
        int sampleHeight = mCoverImage.getHeight();
        int wSampleSize = 1, hSampleSize = 1;

        // The view reports 0 before layout, so the screen width and the height from the layout
        // params are used instead.
        if (sampleWidth == 0)
            sampleWidth = NoteUtil.getScreenRealWidth(this);
        if (sampleHeight == 0)
            sampleHeight = mCoverImage.getLayoutParams().height;

        // Scaled image width > Bound width
        if (imgWidth > sampleWidth)
            wSampleSize = imgWidth / sampleWidth;
        // scaled image bound height > Bound height
        if (imgHeight > sampleHeight)
            hSampleSize = imgHeight / sampleHeight;

        return Math.max(wSampleSize, hSampleSize);
    }

    /**
     * Turns the selected cover file path into the form stored in the JSON by removing the package
     * folder prefix when external storage is present. If the path does not start with that prefix,
     * it is returned unchanged. Callers must set mSelectedImgUri first.
     */
    private String getBookCoverSrcRelativePath() {
        String coverPath = mSelectedImgUri.getPath();
        String sdPath = null;
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_REMOVED))
            sdPath = NoteStoredUtil.PACKAGE_FOLDER_NAME;

        if (sdPath != null && coverPath.length() > sdPath.length() && coverPath.startsWith(sdPath)) {
            coverPath = coverPath.substring(sdPath.length());
        }

        return coverPath;
    }

    /**
     * Loads and shows the cover preview. A picked image is decoded twice: first for its size only,
     * then with a sample size so that a large photo is not decoded at full resolution. A built-in
     * cover is loaded by its number.
     */
    private void onCoverSelected(int cover, Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inPurgeable = true;
            options.inSampleSize = getImageSampleSize(options.outWidth,
                    options.outHeight);
            options.inJustDecodeBounds = false;
            mImgCoverBmp = BitmapFactory.decodeFile(path, options);

        } else {
            mImgCoverBmp = NoteUtil.loadCoverImage(this, cover);
        }

        if (mImgCoverBmp != null) {
            // scale
            Matrix matrix = new Matrix();
            // Scales the preview to fill the screen width. For example, a 540-pixel-wide bitmap on
            // a 1080-pixel screen gets a scale of 2.0.
            float scale = NoteUtil.getScreenRealWidth(this)
                    / (float) mImgCoverBmp.getWidth();
            matrix.setScale(scale, scale);
            mCoverImage.setImageMatrix(matrix);
            mCoverImage.setImageBitmap(mImgCoverBmp);
        }
        mDataChange = true;
    }

    /**
     * Renames the cropped "tmp.png" files in both cover folders to "<uuid>-HHmmss.png" (for
     * example "-140509" for 14:05:09). Only the full-size rename updates mSelectedImgUri. If no
     * temp file exists, mSelectedImgUri is left as it was.
     */
    private void renameTempCroppedCover() {
        File tempCoverFile = new File(NoteUtil.getBookCoverFolder(),
                CROP_TMP_FILENAME + ".png");
        File uuidFile = new File(NoteUtil.getBookCoverFolder(), mBookUUID + "-"
                + new SimpleDateFormat("HHmmss").format(new Date())
                + ".png");

        try {
            if (tempCoverFile.exists()) {
                tempCoverFile.renameTo(uuidFile);
                mSelectedImgUri = Uri.fromFile(uuidFile);
            }
        } catch (Exception e) {
            NoteLog.error("rename photo cover fail!!");
            e.printStackTrace();
        }

        File tempMicroCoverFile = new File(NoteUtil.getBookMicroCoverFolder(),
                CROP_TMP_FILENAME + ".png");
        File uuidMicroFile = new File(NoteUtil.getBookMicroCoverFolder(),
                mBookUUID
                        + "-"
                        + new SimpleDateFormat("HHmmss").format(new Date())
                        + ".png");
        try {
            if (tempMicroCoverFile.exists()) {
                tempMicroCoverFile.renameTo(uuidMicroFile);
            }
        } catch (Exception e) {
            NoteLog.error("rename micro photo cover fail!!");
            e.printStackTrace();
        }
    }

    /**
     * Starts the Drive sync service with the given action and this book's UUID.
     */
    private void notifyGoogleDriveDataChang(String action) {
        Intent googleDriveService = new Intent(this, GoogleDriveService.class);
        googleDriveService.setAction(action);
        googleDriveService.putExtra("book_uuid", mBookUUID);
        startService(googleDriveService);
    }

    /**
     * Compares the current name, cover and page style with the loaded JSON and writes the JSON
     * file only if one of them differs. A rename also updates the database at once and notifies
     * the Drive service.
     */
    private void saveBookData() {
        boolean needSave = false;
        String bookName = mBookNameText.getText().toString();

        // mPreviousBookName is only set in edit mode, so this method relies on init having taken
        // the edit branch.
        if (!mPreviousBookName.equals(bookName)) {
            needSave = true;
            mJsonData.setNoteBookName(bookName);
            NoteDataSQLite.updateBookNameDatabase(this, mBookUUID, bookName);
            notifyGoogleDriveDataChang("com.galdador.android.acernote.action.rename");
        }

        if (mSelectedPageStyle != mPaperTemplate) {
            NoteLog.debug("@@@@@ paper template change ..");
            notifyGoogleDriveDataChang("com.galdador.android.acernote.action.paperchanged");
        }

        String noteFolderPath = NoteUtil.getBookFolderPath(mBookUUID);
        // A save is needed when the cover code changed, or when the cover is still a picked image
        // (1000) but the selected file no longer ends with the stored source, which means a new
        // image was cropped.
        if (mJsonData.getBookCover() != mSelectedCover
                || (mJsonData.getBookCover() == 1000 && !mSelectedImgUri
                        .getPath()
                        .endsWith(mJsonData.getBookCoverSrc()))) {
            needSave = true;
            // The old cover files are removed before the new ones are written under a new
            // timestamped name.
            NoteUtil.deletePreCover(mBookUUID);
            mJsonData.setBookCover(mSelectedCover);

            if (mSelectedCover == 1000) {
                renameTempCroppedCover();
            } else {
                saveDefaultCover();
            }
            // Must follow renameTempCroppedCover or saveDefaultCover, because both of them set
            // mSelectedImgUri to the file this path is built from.
            String coverPath = getBookCoverSrcRelativePath();
            NoteLog.debug(">>>>>>> coverPath: " + coverPath);
            mJsonData.setBookCoverSrc(coverPath);
        }

        // Compared against the JSON value rather than mPaperTemplate, so this decides the file
        // write, while the check above only decides the Drive notification.
        if (mJsonData.getBookBackground() != mSelectedPageStyle) {
            NoteLog.debug(4, "book background chaged");
            needSave = true;
            mJsonData.setBookBackground(mSelectedPageStyle);
        }

        if (needSave) {
            NoteLog.debug("Need saving");
            NoteBookUtils.saveNoteJsonFile(noteFolderPath, mJsonData);
        }
    }

    /**
     * Builds a new book on disk: a random UUID folder with a thumbnail folder and one page folder,
     * a JSON file with the name, a default section, that first page as the last viewed page, the
     * cover, the creation time, the background and the estimated page size. It then inserts two
     * database rows.
     */
    private void createNoteBook() {
        mBookUUID = UUID.randomUUID().toString();
        String bookFolderPath = NoteUtil.createBookFolder(mBookUUID);
        NoteUtil.checkThumbnailFolder(bookFolderPath);
        String pageUUID = NoteUtil.createPageFolder(bookFolderPath);
        NoteBookJsonData jsonData = new NoteBookJsonData(bookFolderPath);
        String bookName = mBookNameText.getText().toString();

        jsonData.setNoteBookName(bookName);
        jsonData.addSection(new NoteSectionData(mContext.getResources()
                .getString(R.string.def_section_name)));
        jsonData.addPage(pageUUID);
        jsonData.setLastViewPageUUID(pageUUID);
        jsonData.setBookCover(mSelectedCover);

        // The cover files must exist before getBookCoverSrcRelativePath runs, because that method
        // reads the mSelectedImgUri these calls set.
        if (mSelectedCover == 1000) {
            renameTempCroppedCover();
        } else {
            saveDefaultCover();
        }
        String coverPath = getBookCoverSrcRelativePath();
        NoteLog.debug(">>>>>>> coverPath: " + coverPath);
        jsonData.setBookCoverSrc(coverPath);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String createDate = formatter.format(new Date());
        jsonData.setBookCreateDate(createDate);
        jsonData.setBookBackground(mSelectedPageStyle);

        // Relative page folder "<bookUUID><pageUUID>/", used by the estimate helpers to size the
        // first page.
        String pageFolder = mBookUUID + pageUUID + File.separatorChar;
        jsonData.setBookWidth(NoteUtil.getFullPageEstimateWidth(mContext,
                pageFolder));
        jsonData.setBookHeight(NoteUtil.getFullPageEstimateHeight(mContext,
                pageFolder));
        NoteBookUtils.saveNoteJsonFile(bookFolderPath, jsonData);

        // Two rows are inserted together, one with the book name and one with the default section
        // name, both keyed by the new book UUID.
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
        cvList.add(NoteDataSQLite.createContentValues(
                1, mBookUUID, bookName));
        cvList.add(NoteDataSQLite.createContentValues(
                2, mBookUUID, mContext
                        .getResources().getString(R.string.def_section_name)));
        NoteDataSQLite.insertDatabase(this, cvList);
    }

    /**
     * Highlights the button for a cover code, clears the previous highlight and reloads the
     * preview. Code 1000 always passes the guard, so picking a second image while an image cover
     * is already selected still updates the preview.
     */
    private void setCoverSelected(int coverIndex, Uri imageUri) {
        int selectedCoverResId = getCoverResId(coverIndex);

        if (coverIndex != mSelectedCover || coverIndex == 1000) {
            // An unknown code with no image falls back to the first built-in button for the
            // highlight, but mSelectedCover still records the given code.
            if (selectedCoverResId == -1 && imageUri == null)
                selectedCoverResId = getCoverResId(10);

            ImageButton clickBtn = (ImageButton) findViewById(selectedCoverResId);
            if (clickBtn != null) {
                // The previous highlight is cleared only when the old code maps to a button; -1 on
                // first use maps to none.
                int prevSelectId = getCoverResId(mSelectedCover);
                if (prevSelectId != -1)
                    ((ImageButton) findViewById(prevSelectId))
                            .setImageDrawable(null);
                clickBtn.setImageDrawable(mCoverSelectDrawable);
            }

            mSelectedCover = coverIndex;
            onCoverSelected(coverIndex, imageUri);
            updateButtonState();
        }
    }

    /**
     * Moves the highlight to the given style. The state and mDataChange only change when the style
     * differs and its button is found, but the Done state is rechecked every time.
     */
    private void setPageStyleSelected(int style) {
        int pageStyleResId = getPageStyleResId(style);

        if (style != mSelectedPageStyle) {
            ImageButton clickBtn = (ImageButton) findViewById(pageStyleResId);
            if (clickBtn != null) {
                if (mSelectedPageStyle != -1)
                    ((ImageButton) findViewById(getPageStyleResId(mSelectedPageStyle)))
                            .setImageDrawable(null);
                clickBtn.setImageDrawable(mPageStyleSelectDrawable);
                mSelectedPageStyle = style;
                mDataChange = true;
            }
        }
        updateButtonState();
    }

    /**
     * Done is enabled only with a non-empty name label, a chosen cover and a chosen page style.
     * The label is filled from the editor through mHandler.
     */
    private void updateButtonState() {
        if (mBookNameText.getText().length() != 0 && mSelectedCover != -1
                && mSelectedPageStyle != -1)
            mDone.setEnabled(true);
        else
            mDone.setEnabled(false);
    }

    /**
     * Maps a page style button id to 1 through 5. Any other id gives 1.
     */
    private int getPageStyleNumber(int resId) {
        int pageStyle = 1;

        switch (resId) {
        case R.id.page_style_1:
            pageStyle = 1;
            break;
        case R.id.page_style_2:
            pageStyle = 2;
            break;
        case R.id.page_style_3:
            pageStyle = 3;
            break;
        case R.id.page_style_4:
            pageStyle = 4;
            break;
        case R.id.page_style_5:
            pageStyle = 5;
            break;
        }

        return pageStyle;
    }

    /**
     * Inverse of getPageStyleNumber. Any style outside 1 to 5 maps to the first button.
     */
    private int getPageStyleResId(int style) {
        int pageStyleResId = R.id.page_style_1;

        switch (style) {
        case 1:
            pageStyleResId = R.id.page_style_1;
            break;
        case 2:
            pageStyleResId = R.id.page_style_2;
            break;
        case 3:
            pageStyleResId = R.id.page_style_3;
            break;
        case 4:
            pageStyleResId = R.id.page_style_4;
            break;
        case 5:
            pageStyleResId = R.id.page_style_5;
            break;
        }

        return pageStyleResId;
    }

    /**
     * Maps a cover button id to its cover code. An id not listed here gives 10, the first built-in
     * cover.
     */
    private int getCoverNumber(int resId) {
        int cover = 10;

        switch (resId) {
        case R.id.cover_default_1:
            cover = 10;
            break;
        case R.id.cover_default_2:
            cover = 20;
            break;
        case R.id.cover_default_3:
            cover = 30;
            break;
        case R.id.cover_default_4:
            cover = 40;
            break;
        case R.id.cover_default_5:
            cover = 50;
            break;
        case R.id.cover_default_6:
            cover = 60;
            break;
        case R.id.cover_default_7:
            cover = 70;
            break;
        case R.id.cover_default_8:
            cover = 80;
            break;
        case R.id.cover_default_9:
            cover = 90;
            break;
        case R.id.cover_default_10:
            cover = 100;
            break;
        case R.id.cover_custom_1:
            cover = 101;
            break;
        case R.id.cover_custom_2:
            cover = 102;
            break;
        case R.id.cover_custom_3:
            cover = 103;
            break;
        case R.id.cover_custom_4:
            cover = 104;
            break;
        case R.id.cover_image_select:
            cover = 1000;
            break;
        }

        return cover;
    }

    /**
     * Inverse of getCoverNumber. An unknown code, including -1, gives -1, which callers treat as
     * "no button".
     */
    private int getCoverResId(int coverIndex) {
        int coverResId = -1;

        switch (coverIndex) {
        case 10:
            coverResId = R.id.cover_default_1;
            break;
        case 20:
            coverResId = R.id.cover_default_2;
            break;
        case 30:
            coverResId = R.id.cover_default_3;
            break;
        case 40:
            coverResId = R.id.cover_default_4;
            break;
        case 50:
            coverResId = R.id.cover_default_5;
            break;
        case 60:
            coverResId = R.id.cover_default_6;
            break;
        case 70:
            coverResId = R.id.cover_default_7;
            break;
        case 80:
            coverResId = R.id.cover_default_8;
            break;
        case 90:
            coverResId = R.id.cover_default_9;
            break;
        case 100:
            coverResId = R.id.cover_default_10;
            break;
        case 101:
            coverResId = R.id.cover_custom_1;
            break;
        case 102:
            coverResId = R.id.cover_custom_2;
            break;
        case 103:
            coverResId = R.id.cover_custom_3;
            break;
        case 104:
            coverResId = R.id.cover_custom_4;
            break;
        case 1000:
            coverResId = R.id.cover_image_select;
            break;
        }

        return coverResId;
    }

    /**
     * Clamps both range fields to 1..mTotalPages, fills empty fields, and raises End to Start if
     * Start is larger. For example, with 5 pages, Start "7" and End "" become End "5" and Start
     * "5"; Start "4" with End "2" sets End to "4".
     */
    private void checkPageRange() {
        if (mEndText.getText().toString().equals("")) {
            mEndText.setText(String.valueOf(mTotalPages));
        } else if (Integer.valueOf(mEndText.getText().toString()) > mTotalPages) {
            mEndText.setText(String.valueOf(mTotalPages));
        } else if (Integer.valueOf(mEndText.getText().toString()) <= 0) {
            mEndText.setText(EXP_START_HINT);
        }

        if (mStartText.getText().toString().equals("")) {
            mStartText.setText(EXP_START_HINT);
        } else if (Integer.valueOf(mStartText.getText().toString()) > mTotalPages) {
            mStartText.setText(String.valueOf(mTotalPages));
        } else if (Integer.valueOf(mStartText.getText().toString()) <= 0) {
            mStartText.setText(EXP_START_HINT);
        }

        if (Integer.valueOf(mStartText.getText().toString()) > Integer
                .valueOf(mEndText.getText().toString())) {
            mEndText.setText(mStartText.getText().toString());
        }
    }

    /**
     * Validates the range first if a range field still has focus, because moving focus to the
     * label afterwards is what would otherwise trigger the check.
     */
    private void hideSoftKeyboard() {
        if (mStartText.isFocused() || mEndText.isFocused()) {
            checkPageRange();
        }

        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mBookNameEditor.getWindowToken(), 0);
        mBookNameText.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Step one of the custom cover flow. The picked image goes to the crop screen, which is
        // told to write "tmp.png" into both the cover folder and the micro cover folder.
        if (requestCode == IMAGE_SELECT && resultCode == RESULT_OK) {
            mSelectedImgUri = data.getData();
            String normalCoverPath = NoteUtil.getBookCoverFolder()
                    + CROP_TMP_FILENAME + ".png";
            String microCoverPath = NoteUtil.getBookMicroCoverFolder()
                    + CROP_TMP_FILENAME + ".png";
            startActivityForResult(Intents.getInsertCropImageIntent(this,
                    mSelectedImgUri, normalCoverPath, microCoverPath),
                    CROP_PIC);
        } else if (requestCode == CROP_PIC && resultCode == RESULT_OK) {
            // Step two. The crop screen may return the cropped file as "cover-uri"; if it does
            // not, the picked image URI is kept.
            Bundle extras = data.getExtras();
            if (extras != null) {
                Uri fileUri = extras.getParcelable("cover-uri");
                mSelectedImgUri = fileUri;
            }
            // Code 1000 always passes setCoverSelected's guard, so a new crop replaces the preview
            // even when an image cover was already selected.
            setCoverSelected(1000, mSelectedImgUri);
        } else {
            NoteLog.warn("Not supported request code: " + requestCode
                    + " Result:" + resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running export, closes the dialogs and frees the preview bitmap, because
        // they all hold this activity or large memory.
        if (mExportPDFTask != null) {
            mExportPDFTask.cancel(true);
        }
        if (mExportImageTask != null) {
            mExportImageTask.cancel(true);
        }

        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Recycle cache mImgCoverBmp if possible
        if (mImgCoverBmp != null && !mImgCoverBmp.isRecycled()) {
            mImgCoverBmp.recycle();
            mImgCoverBmp = null;
        }

    }

    // Shows the edited book name and refreshes the done button on the UI thread
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A Callback result of true stops the Handler's own handleMessage. The book name
            // message returns false, and other codes return true.
            boolean isNeedPropagate = true;

            switch (msg.what) {
            case MESSAGE_BOOKNAME_CHANGED:
                mBookNameText.setText((CharSequence) msg.obj);
                updateButtonState();
                isNeedPropagate = false;
                break;
            }
            return isNeedPropagate;
        }

    });

    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding the keyboard first applies any pending range correction and moves focus
            // before the book is written.
            hideSoftKeyboard();

            if (mIntentAct.equals(android.content.Intent.ACTION_INSERT)) {
                // Done is made unclickable so that a second tap before finish cannot create or
                // save the book twice.
                mDone.setClickable(false);
                createNoteBook();
                setResultForFriendship();
                sendBroadcastToNoteDataObserver();

            } else if (mIntentAct.equals(android.content.Intent.ACTION_EDIT)) {
                mDone.setClickable(false);
                saveBookData();
            }
            finish();

        }
    };

    private View.OnClickListener mCoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            int cover = getCoverNumber(v.getId());
            // Clicking the already selected built-in cover does nothing. The image button (1000)
            // always opens the picker.
            if (cover != mSelectedCover || cover == 1000) {
                if (cover == 1000) {
                    startActivityForResult(Intents.getInsertImageIntent(),
                            IMAGE_SELECT);

                } else if (!GlobalApp.isPremiumVersion()
                        && cover >= 101 && cover < 1000) {
                    startRequestPremiumActivity();
                } else {
                    setCoverSelected(cover, null);
                }
            }
        }
    };

    private View.OnClickListener mPageStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideSoftKeyboard();
            setPageStyleSelected(getPageStyleNumber(view.getId()));
        }
    };

    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideSoftKeyboard();
            boolean strIsEmpty = mBookNameText.getText().toString().isEmpty();

            // Same rule as the Back key: only edit mode with a name and unsaved changes asks
            // before closing.
            if (strIsEmpty == false && mDataChange == true
                    && mCurrentAction == INTENT_ACTION_EDIT) {
                showChangesConfirmDialog();
            } else {
                finish();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Choosing "all" validates and disables the range fields. Choosing "select" enables
            // them so the user can type a range.
            switch (checkedId) {
            case R.id.export_range_all:
                hideSoftKeyboard();
                mStartText.setEnabled(false);
                mEndText.setEnabled(false);
                break;

            case R.id.export_range_select:
                mStartText.setEnabled(true);
                mEndText.setEnabled(true);
                break;

            }
        }
    };

    private TextWatcher mBookNameTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Wraps the new text in a Runnable and posts it to mHandler, which copies it into
            // mBookNameText and rechecks Done.
            Thread thread = new Thread(new Runnable() {
                String strText;

                public void run() {
                    Message msg = mHandler.obtainMessage(
                            MESSAGE_BOOKNAME_CHANGED, strText);
                    mHandler.sendMessage(msg);
                }

                public Runnable init(String text) {
                    strText = text;
                    return this;
                }

            }.init(s.toString()));

            // run() is called directly, so the Runnable executes on the calling thread and no
            // separate thread is started.
            thread.run();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit, including the setText calls in init, marks the data as changed. init
            // resets the flag afterwards.
            mDataChange = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
    };

    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Range fields are clamped whenever they lose focus, so the export always reads
            // corrected values.
            if (hasFocus == false) {
                if (v.getId() == R.id.text_range_start
                        || v.getId() == R.id.text_range_end) {
                    checkPageRange();
                }
            }
        }
    };

    private void startShareViaPdfActivity(Uri pdfUri) {
        startActivity(Intent.createChooser(
                Intents.getShareViaPdfIntent(pdfUri),
                getResources().getString(R.string.share_via_title)));
    }

    /**
     * Collects the normal thumbnail paths whose zero-based page index lies in startPage..endPage.
     * The TreeMap keeps them sorted by page, and the array positions them relative to startPage.
     */
    private String[] getPageThumbnailPath(String bookUuid, int startPage,
            int endPage) {
        TreeMap<Integer, String> exportThumbnail = new TreeMap<Integer, String>();
        List<HashMap<String, Object>> thumbnailInfo = NoteUtil
                .getPagesThumbnailInfo(bookUuid, PageThumbConfig.TYPE_NORMAL);
        for (int i = 0; i < thumbnailInfo.size(); i++) {
            Map<String, Object> m = thumbnailInfo.get(i);
            int pageIndex = (Integer) m.get("Page_Id");
            String thumbPath = (String) m.get("Page_Thumbnail");

            if (pageIndex >= startPage && pageIndex <= endPage) {
                exportThumbnail.put(pageIndex, thumbPath);
            }
        }

        // Sized from the requested range, not from the thumbnails found. Each thumbnail goes to
        // the slot of its page within the range, so pages without a thumbnail stay null in place.
        String[] imgs = new String[endPage - startPage + 1];
        Iterator<Map.Entry<Integer, String>> itr = exportThumbnail.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Integer, String> entry = itr.next();
            imgs[entry.getKey() - startPage] = entry.getValue();
        }
        return imgs;
    }

    /**
     * Builds a zero-based page range and starts the PDF task with the thumbnail paths. With "all"
     * the range is 0..total-1. With a selection of Start "3" and End "10" in a 5-page book, start
     * = min(5,3)-1 = 2 and end = min(4,9) = 4, so pages 3 to 5 are exported.
     */
    private void exportPdf() {
        String bookUuid = getIntent().getStringExtra("book_uuid");
        int startPage, endPage;

        if (mRadioRangeAll.isChecked()) {
            startPage = 0;
            endPage = mJsonData.getTotalPage() - 1;

        } else {
            try {
                startPage = Math.max(0, Integer.valueOf(mStartText.getText().toString()));
                startPage = Math.min(mJsonData.getTotalPage(), startPage) - 1;
                endPage = Integer.valueOf(mEndText.getText().toString()) - 1;
                endPage = Math.min(mJsonData.getTotalPage() - 1, endPage);
                endPage = Math.max(startPage, endPage);

            } catch (NumberFormatException e) {
                // Text that does not parse as a number falls back to exporting the whole book.
                startPage = 0;
                endPage = mJsonData.getTotalPage() - 1;
            }
        }

        String imgs[] = getPageThumbnailPath(bookUuid, startPage, endPage);
        showProgressDialog();
        mExportPDFTask = new ExportPDFTask();
        mExportPDFTask.execute(imgs);
    }

    /**
     * Same range rules as exportPdf, but the paths go to the image export task instead of the PDF
     * task.
     */
    private void exportImage() {
        String bookUuid = getIntent().getStringExtra("book_uuid");
        int startPage, endPage;

        if (mRadioRangeAll.isChecked()) {
            startPage = 0;
            endPage = mJsonData.getTotalPage() - 1;

        } else {
            try {
                startPage = Math.max(0, Integer.valueOf(mStartText.getText().toString()));
                startPage = Math.min(mJsonData.getTotalPage(), startPage) - 1;
                endPage = Integer.valueOf(mEndText.getText().toString()) - 1;
                endPage = Math.min(mJsonData.getTotalPage() - 1, endPage);
                endPage = Math.max(startPage, endPage);

            } catch (NumberFormatException e) {
                startPage = 0;
                endPage = mJsonData.getTotalPage() - 1;
            }
        }

        String imgs[] = getPageThumbnailPath(bookUuid, startPage, endPage);
        showProgressDialog();
        mExportImageTask = new ExportImageTask();
        mExportImageTask.execute(imgs);
    }

    public void onDeleteBtnClicked(View view) {
        hideSoftKeyboard();
        showDeleteConfirmDialog();
    }

    public void onShortcutCreateBtnClicked(View view) {
        // The book is saved first so the shortcut uses the current name and cover files.
        // mDataChange is then cleared so that leaving afterwards does not prompt again.
        hideSoftKeyboard();
        saveBookData();
        mDataChange = false;
        sendShortcutIntent();
    }

    public void onExportClicked(View view) {
        hideSoftKeyboard();
        // The checked export format radio button selects PDF or images; the range radios decide
        // which pages.
        if (mRadioExportPDF.isChecked()) {
            exportPdf();
        } else {
            exportImage();
        }
    }

    /**
     * Returns the selected cover's path if the file exists. Otherwise it looks in the cover folder
     * for a file named exactly the book UUID (ignoring case), adopts it as mSelectedImgUri, and
     * returns null if none matches.
     */
    private String validCoverPath() {
        String coverPath = mSelectedImgUri.getPath();

        File file = new File(coverPath);
        if (!file.exists()) {
            File coverDir = new File(NoteUtil.getBookCoverFolder());
            File[] coverFile = coverDir.listFiles();
            int cnt = coverFile.length;
            int i;
            for (i = 0; i < cnt; i++) {
                if (coverFile[i].getName().equalsIgnoreCase(mBookUUID)) {
                    mSelectedImgUri = Uri.fromFile(coverFile[i]);
                    coverPath = coverFile[i].getPath();

                    break;
                }
            }
            if (i == cnt)
                coverPath = null;
        }

        return coverPath;
    }

    /**
     * Builds a launcher shortcut for this book with the cover scaled to the app icon size, then
     * shows a toast with the book name.
     */
    private void sendShortcutIntent() {
        Bitmap theBitmap = null;

        int size = (int) getResources().getDimension(
                android.R.dimen.app_icon_size);
        int width = size;
        int height = size;

        // mSelectedImgUri is null means user select from default cover and not
        // set the book cover image.
        // In this case, use the book cover from json
        if ((mSelectedImgUri == null)
                || ((mSelectedImgUri != null) && mSelectedImgUri.getPath()
                        .equals(null))) {
            // With no selected image, the stored cover source is rebuilt into a full path from the
            // note root folder plus the part starting at the cover folder name.
            String coverPath = NoteUtil.getNoteRootFolder()
                    + mJsonData.getBookCoverSrc().substring(
                            mJsonData.getBookCoverSrc().indexOf(
                                    DataConstants.COVER_FOLDER_NAME));
            mSelectedImgUri = Uri.parse(coverPath);
        }

        if (mSelectedImgUri != null) {
            String imagePath = validCoverPath();

            if (imagePath != null) {
                // A cover file that cannot be found falls back to the built-in cover image for
                // mSelectedCover.
                theBitmap = BitmapFactory.decodeFile(imagePath);
            } else {
                theBitmap = NoteUtil.loadCoverImage(this, mSelectedCover);
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(theBitmap, width,
                    height, true);
            // The full-size bitmap is recycled once the icon-sized copy exists, so only the small
            // copy remains.
            theBitmap.recycle();

            Intent launchIntent = new Intent();
            launchIntent.setClassName("com.galdador.android.acernote",
                    "com.galdador.android.acernote.ui.Portal");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.setAction("com.galdador.android.intent.action.NOTEBOOK_VIEW");
            launchIntent.putExtra("book_uuid", mBookUUID);
            // setFlags replaces the two flags added above, so the launch intent ends with NEW_TASK
            // and CLEAR_TOP.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mBookNameText
                    .getText().toString());
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
            // The launcher install-shortcut broadcast carries the launch intent, the label and the
            // icon as extras.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            getApplicationContext().sendBroadcast(shortcutIntent);

            String strFormat = getResources().getString(
                    R.string.booksetting_shortcut_toast);
            String msgStr = String.format(strFormat, mBookNameText.getText()
                    .toString());
            Toast.makeText(this, msgStr, Toast.LENGTH_SHORT).show();

        } else {
            NoteLog.info("shortcut bitmap create fail!");
        }
    }

    /**
     * Builds the save prompt once and reuses it. OK saves (or creates, in insert mode) and closes
     * the activity; Cancel closes it without saving.
     */
    private void showChangesConfirmDialog() {
        if (mChangeDialog == null) {
            mChangeDialog = new AcerStyleDialog(this, R.string.save_change, 0);
            mChangeDialog.show();
            mChangeDialog.setText(R.string.save_confirm_msg);
            Button okBtn = (Button) mChangeDialog
                    .findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIntentAct.equals(android.content.Intent.ACTION_INSERT)) {
                        createNoteBook();
                        setResultForFriendship();

                    } else if (mIntentAct.equals(android.content.Intent.ACTION_EDIT)) {
                        saveBookData();
                    }
                    mChangeDialog.dismiss();
                    finish();
                }
            });

            Button cancelBtn = (Button) mChangeDialog
                    .findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChangeDialog.dismiss();
                    finish();
                }
            });
        }

        if (!mChangeDialog.isShowing()) {
            mChangeDialog.show();
        }
    }

    /**
     * The delete itself is left to receivers of this broadcast. Only receivers holding the note
     * permission get it, and the list holds just this book.
     */
    private void sendDeleteBookBroadcast(ArrayList<String> list) {
        final String ACTION_DELETE_BOOKS = "com.galdador.android.intent.action.DELETE_BOOKS";
        Intent intent = new Intent(ACTION_DELETE_BOOKS);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("book_uuid_list", list);
        intent.putExtras(bundle);
        sendBroadcast(intent, Intents.PERMISSION_NOTE_BROADCAST);
    }

    /**
     * Built once and reused. OK broadcasts the delete for this book and closes the activity;
     * Cancel only closes the dialog.
     */
    private void showDeleteConfirmDialog() {
        if (mDeleteDialog == null) {
            mDeleteDialog = new AcerStyleDialog(this, R.string.delete, 0);
            mDeleteDialog.show();
            mDeleteDialog.setText(R.string.delete_confirm_msg);
            Button okBtn = (Button) mDeleteDialog
                    .findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();

                    ArrayList<String> uuids = new ArrayList<String>();
                    uuids.add(mBookUUID);
                    sendDeleteBookBroadcast(uuids);
                    finish();
                }
            });

            Button cancelBtn = (Button) mDeleteDialog
                    .findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteDialog.dismiss();
                }
            });
        }
        if (!mDeleteDialog.isShowing()) {
            mDeleteDialog.show();
        }
    }

    /**
     * Created once with a progress bar and a cancel button. Each time it is shown again the bar is
     * reset to 0.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new AcerStyleDialog(this,
                    R.string.generating_title, R.layout.export_progress_dialog);
            mProgressDialog.show();
            mProgressBar = (ProgressBar) mProgressDialog
                    .findViewById(R.id.progress);
            mProgressBar.setProgress(0);

            mProgressDialog.findViewById(R.id.dialog_body_button_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a running task is cancelled. A task that has already finished
                            // is left alone.
                            if (mExportPDFTask != null && mExportPDFTask.getStatus()
                                    == AsyncTask.Status.RUNNING) {
                                mExportPDFTask.cancel(true);
                            }
                            if (mExportImageTask != null && mExportImageTask.getStatus()
                                    == AsyncTask.Status.RUNNING) {
                                mExportImageTask.cancel(true);
                            }

                            mProgressDialog.dismiss();
                        }
                    });
        }

        if (!mProgressDialog.isShowing()) {
            mProgressBar.setProgress(0);
            mProgressDialog.show();
        }
    }

    /**
     * CLEAR_TOP brings an existing premium screen to the front rather than stacking a new one.
     */
    private void startRequestPremiumActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.RequestPremiumActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startShareImagesActivity(ArrayList<Uri> imageUris) {
        startActivity(Intent.createChooser(
                Intents.getShareImagesIntent(imageUris),
                getResources().getString(R.string.share_via_title)));
    }

    /**
     * Builds a PDF from the page thumbnail paths on a background thread. A page with a path draws
     * that JPEG at the book's size. A null path (a page without a thumbnail) draws a blank page
     * from the book's paper template. The result is then shared.
     */
    public class ExportPDFTask extends AsyncTask<String, Integer, Uri> {
        private Bitmap mPaperTemplateBitmap = null;

        /**
         * Writes the template bitmap as a JPEG named after the book UUID into the file provider
         * folder. If that file already exists it is reused and not rewritten.
         */
        private File saveEmptyPage() {
            File file = new File(NoteUtil.getFileProviderFolderPath(BookSettingActivity.this)
                    + mBookUUID + ".jpg");
            if (!file.exists()) {
                try {
                    OutputStream out = new FileOutputStream(file);
                    mPaperTemplateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    NoteLog.error("## create empty page thumbnail fail...");
                    e.printStackTrace();
                }
            }

            return file;
        }

        @Override
        protected Uri doInBackground(String... params) {
            Uri uri;

            // An empty path array yields a null URI, which is passed on to the share chooser as
            // is.
            if (params.length == 0) {
                uri = null;

            } else {
                NoteUtil.clearFileProvider();

                String pdfFilePath = NoteUtil.getFileProviderFilePath(BookSettingActivity.this, ".pdf");

                PdfDocument pdf = PdfDocument.createPdf();
                pdf.setCompressionMode(15);

                for (int i = 0; i < params.length; i++) {
                    String path = params[i];

                    // Thumbnail pages use the book's width and height; blank pages below use the
                    // template bitmap's own pixel size.
                    if (path != null) {
                        PdfPage pdfPage = pdf.addPage();

                        pdfPage.setWidth(mJsonData.getBookWidth());
                        pdfPage.setHeight(mJsonData.getBookHeight());
                        pdfPage.drawJpegImageFromFile(path, 0.0f, 0.0f,
                                mJsonData.getBookWidth(),
                                mJsonData.getBookHeight());

                    } else {
                        // The template is decoded once, on the first blank page, and reused for
                        // the rest.
                        if (mPaperTemplateBitmap == null) {
                            mPaperTemplateBitmap = NoteUtil.getNormalTypePaperBitmap(
                                    getResources(), mJsonData.getBookBackground());
                        }

                        File file = saveEmptyPage();
                        if (file.exists()) {
                            PdfPage pdfPage = pdf.addPage();
                            int w = mPaperTemplateBitmap.getWidth();
                            int h = mPaperTemplateBitmap.getHeight();

                            pdfPage.setWidth(w);
                            pdfPage.setHeight(h);
                            pdfPage.drawJpegImageFromFile(file.toString(), 0.0f, 0.0f, w, h);
                        }
                    }
                    // Progress counts pages already finished. With 4 pages it reports 0, 25, 50
                    // and 75, and 100 comes after the file is saved.
                    publishProgress((int) (i * (100.0f / params.length)));
                }

                pdf.saveToFile(pdfFilePath);

                if (mPaperTemplateBitmap != null && !mPaperTemplateBitmap.isRecycled()) {
                    mPaperTemplateBitmap.recycle();
                    mPaperTemplateBitmap = null;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(100);

                // Exposes the PDF through the app's FileProvider authority so the receiving app
                // can read it.
                uri = FileProvider.getUriForFile(BookSettingActivity.this,
                        "com.galdador.android.acernote", new File(pdfFilePath));
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            mProgressDialog.dismiss();
            startShareViaPdfActivity(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressBar.setProgress(values[0]);
        }
    }

    /**
     * Copies each page thumbnail, or writes a blank template page for a page without one, into the
     * file provider folder. It collects a content URI for each file and shares them all together.
     */
    public class ExportImageTask extends AsyncTask<String, Integer, ArrayList<Uri>> {
        private Bitmap mPaperTemplateBitmap = null;
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");

        /**
         * The number comes from the position within the exported range, not the book page.
         * Position 6 gives "_007", so a range starting at page 3 still names its first file
         * "_001". A timestamp suffix keeps repeated exports apart.
         */
        private File genShareFile(int pageIdx) {
            String pageNumStr = String.format("%03d", pageIdx + 1);

            return new File(NoteUtil.getFileProviderFolderPath(BookSettingActivity.this)
                    + mJsonData.getNoteBookName() + "_" + pageNumStr
                    + mDateFormat.format(new Date()) + ".jpg");
        }

        private void saveEmptyPage(File file) {
            try {
                OutputStream out = new FileOutputStream(file);
                mPaperTemplateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                NoteLog.error("## create empty page thumbnail fail...");
                e.printStackTrace();
            }

        }

        @Override
        protected ArrayList<Uri> doInBackground(String... params) {
            ArrayList<Uri> pageImgs;

            if (params.length == 0) {
                pageImgs = null;

            } else {
                NoteUtil.clearFileProvider();

                pageImgs = new ArrayList<Uri>();

                File shareFile = null;

                // Export images
                for (int i = 0; i < params.length; i++) {
                    String path = params[i];

                    // A thumbnail that exists is copied as is. A missing one becomes a JPEG of the
                    // paper template.
                    if (path != null) {
                        try {
                            File file = new File(path);
                            shareFile = genShareFile(i);
                            NoteUtil.copyFileTo(file, shareFile);

                        } catch (IOException e) {
                            NoteLog.error("copy PaperTemplateBitmap fail!!");
                            e.printStackTrace();
                        }

                    } else {
                        if (mPaperTemplateBitmap == null) {
                            mPaperTemplateBitmap = NoteUtil.getNormalTypePaperBitmap(
                                    getResources(), mJsonData.getBookBackground());
                        }

                        shareFile = genShareFile(i);
                        saveEmptyPage(shareFile);
                    }

                    // The URI is added even if the copy above threw, using whatever file shareFile
                    // last pointed to.
                    pageImgs.add(FileProvider.getUriForFile(BookSettingActivity.this,
                            "com.galdador.android.acernote", shareFile));
                    publishProgress((int) (i * (100.0f / params.length)));
                }

                if (mPaperTemplateBitmap != null && !mPaperTemplateBitmap.isRecycled()) {
                    mPaperTemplateBitmap.recycle();
                    mPaperTemplateBitmap = null;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress(100);
            }
            return pageImgs;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {
            mProgressDialog.dismiss();
            startShareImagesActivity(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressBar.setProgress(values[0]);
        }
    }

    /**
     * On an orientation change, hides the keyboard and rescales the cover preview to the new
     * screen width. mLastOrientation makes this run only when the orientation differs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        NoteLog.info("ConfigurationChanged orientation:" + newConfig.orientation);
        if (mLastOrientation != newConfig.orientation) {
            hideSoftKeyboard();

            if (mImgCoverBmp != null) {
                Matrix matrix = mCoverImage.getImageMatrix();
                float scale = NoteUtil.getScreenRealWidth(this)
                        / (float) mImgCoverBmp.getWidth();
                matrix.setScale(scale, scale);
                mCoverImage.setImageMatrix(matrix);
            }
            mLastOrientation = newConfig.orientation;
        }
    }

    /**
     * Writes the selected built-in cover as a full-size JPEG and a 200x200 micro JPEG, both named
     * "<uuid>-HHmmss". It then points mSelectedImgUri at the full-size file, so
     * getBookCoverSrcRelativePath can read it afterwards.
     */
    private void saveDefaultCover() {
        Bitmap coverBitmap = NoteUtil.loadCoverImage(this, mSelectedCover);
        String coverFileName = mBookUUID + "-"
                + new SimpleDateFormat("HHmmss").format(new Date());
        String coverDest = NoteUtil.getBookCoverFolder() + coverFileName
                + ".jpg";
        String microCoverDest = NoteUtil.getBookMicroCoverFolder()
                + coverFileName + ".jpg";
        // The micro copy is scaled before the full bitmap is recycled below, because recycling the
        // source first would leave nothing to scale from.
        Bitmap microCoverBitmap = Bitmap.createScaledBitmap(coverBitmap, 200,
                200, true);
        File coverFile = new File(coverDest);
        File microCoverFile = new File(microCoverDest);

        try {
            OutputStream outStream = new FileOutputStream(coverFile);
            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();

            if (coverBitmap != null && !coverBitmap.isRecycled())
                coverBitmap.recycle();

            OutputStream microOutStream = new FileOutputStream(microCoverFile);
            microCoverBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    microOutStream);
            microOutStream.flush();
            microOutStream.close();

            if (microCoverBitmap != null && !microCoverBitmap.isRecycled())
                microCoverBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even if writing failed, so the caller always gets a path for the JSON.
        mSelectedImgUri = Uri.fromFile(coverFile);
    }
}
