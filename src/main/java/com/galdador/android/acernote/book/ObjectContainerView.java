/*
 * Holds a note page's placed objects (images, photos, flash memos, text boxes and a camera widget)
 * as absolutely positioned children, and handles loading, editing and saving them. Each record
 * passed to loadNoteObject becomes a message on an EHandler. Handling that message builds the view
 * in generateNoteObject, and a HandleObjectDataThread then loads its content and bounds and posts
 * it to the main looper, where drawNoteObject inserts it in id order. While an object is editable,
 * onInterceptTouchEvent and the shared touch listener move, resize, scale or rotate it and keep
 * mResizeView drawn over it. save() rewrites the page's text rows in SQLite, deletes image files
 * no longer referenced and starts a background writer, and the undo/redo entry points find their
 * target child by id.
 */
package com.galdador.android.acernote.book;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galdador.android.acernote.NoteClipboardManager;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.DataThread;
import com.galdador.android.acernote.data.NoteObjectData;
import com.galdador.android.acernote.data.ObjectContainerDataLoad;
import com.galdador.android.acernote.data.ObjectContainerDataSave;
import com.galdador.android.acernote.database.NoteDataSQLite;
import com.galdador.android.acernote.media.FlashMemoMediaView;
import com.galdador.android.acernote.media.ImageMediaView;
import com.galdador.android.acernote.media.TextBoxView;
import com.galdador.android.acernote.richtext.RichEditData;
import com.galdador.android.acernote.undo.UndoNoteObject;
import com.galdador.android.acernote.undo.UndoNoteObjectChange;
import com.galdador.android.acernote.undo.UndoObject;
import com.galdador.android.acernote.undo.UndoObjectData;
import com.galdador.android.acernote.widget.camera.CameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the text box line-change callback so a growing text box can have its resize frame
 * redrawn through onTextChangeLine.
 */
public class ObjectContainerView extends ViewGroup implements TextBoxView.OnTextChangeListener {
    /**
     * EHandler message to load NoteObject
     */
    private static final int MESSAGE_LOAD_NOTEOBJECT = 1;
    /**
     * EHandler message to draw NoteObject
     */
    private static final int MESSAGE_DRAW_NOTEOBJECT = 2;

    /**
     * Sent by postClearView; handling it removes every child on the main looper.
     */
    private static final int MESSAGE_CLEAR_ALL_OBJECT = 3;

    /**
     * Most recently created EHandler. loadNoteObject, postClearView and the loader threads all
     * reassign it, and each one uses it only to send the message it has just built.
     */
    private EHandler mHandler;

    private Context mContext;
    /**
     * Object currently selected for editing, or the active text box; null when there is none.
     * drawResizeView, checkResizeable and onTextChangeLine dereference it directly, so they must
     * only run while it is set.
     */
    private NoteObject mCurrentEditView;
    /**
     * Frame overlay that is added as a child while some object is editable and removed when none
     * is; it is built with the application context.
     */
    private ResizeView mResizeView;

    /**
     * Last object id handed out. generateNoteObject sets it to the index of the record it has just
     * built, and inserts pre-increment it, so after loading index 4 the next new object gets id 5.
     * clearView and load reset it to -1, so the first id on an empty page is 0.
     */
    private int mObjectIndex = -1;

    private NotePage mNotePage;

    /**
     * Current zoom, updated only by onZoom; it sizes the camera widget and sets the resize frame
     * scale to its reciprocal.
     */
    float mScaleFactor = PageConstants.DEFAULT_SCALE;

    /**
     * Smallest text box size in pixels: the dimension resource plus a fixed 52. insertText(int,
     * int) uses these values to keep a new box inside the page.
     */
    private int TEXTBOXVIEW_MIN_WIDTH;
    private int TEXTBOXVIEW_MIN_HEIGHT;

    /**
     * Background loader and saver. They are kept so that a new load or save can interrupt an
     * unfinished one, and so that isLoadFinished and isSaveFinished can report on them.
     */
    private DataThread mObjectContainerDataLoad;
    private DataThread mObjectContainerDataSave;

    private boolean mIsTextMode = false;
    /**
     * Set when a loaded record's image file is missing and the object is skipped. It is reported
     * by isObjectUpdated and is never reset in this class.
     */
    private boolean mIsObjectChanged = false;

    /**
     * Last touch point recorded while in text mode; onClick places a new text box there.
     */
    private float mX;
    private float mY;
    /**
     * Pointer whose coordinates drive touch handling; it is set from outside through setPointerId.
     * ACTION_UP sets it to -1, which findPointerIndex never matches, so later events are consumed
     * and ignored until a new id is set.
     */
    private int mPointerId;
    /**
     * Number of fingers counted from outside. A value of 1 selects drag or resize in ACTION_MOVE;
     * any other value selects scaleWithFinger.
     */
    private int mValidPointerCount;
    /**
     * onInterceptTouchEvent forwards only the first 10 moves after ACTION_DOWN to the listener and
     * then intercepts the gesture.
     */
    private final int MoveLimit = 10;
    private int mMoveCount = 0;
    /**
     * Anchor of a drag that starts while the popup menu is showing; 0 means no anchor has been
     * recorded.
     */
    private float mLongPressX;
    private float mLongPressY;

    /**
     * Running loader threads. Access goes through the list's own monitor because threads remove
     * themselves on their own threads while stopLoadingNoteObject walks and clears the list.
     */
    private LinkedList<HandleObjectDataThread> mThreadPool = new LinkedList<HandleObjectDataThread>();
    /**
     * Handlers from loadNoteObject whose message has not been handled yet. Each handler removes
     * itself when it handles its message, and stopLoadingNoteObject quits their loopers.
     */
    private LinkedList<Handler> mHandlerPool = new LinkedList<Handler>();
    /**
     * -1 means no load is in progress or loading was stopped. generateNoteObject sets it to the
     * record index and starts a loader thread only if the value is still unchanged.
     */
    private int mLoadToken = -1;

    /**
     * When set, the next click in text mode is consumed and clears the flag instead of inserting a
     * text box.
     */
    private boolean isJustSwitchPage = false;
    /**
     * While false, the click listener, the touch listener and the intercept all ignore input.
     */
    private boolean mTouchEnable= false;

    /**
     * Reports the text cursor bottom only for a text box in text edit mode; every other case
     * returns 0.
     */
    public float getTextBoxViewCursorBottom() {
        return (mCurrentEditView instanceof TextBoxView && ((TextBoxView) mCurrentEditView).isInTextEditMode()) ?
                ((TextBoxView) mCurrentEditView).getTextBoxViewCursorBottom() : 0;
    }

    public NoteObject getCurrentEditView() {
        return mCurrentEditView;
    }

    /**
     * Leaving text mode also clears focus from the current text box.
     */
    public void setTextMode(boolean value) {
        mIsTextMode = value;
        if (!mIsTextMode && mCurrentEditView != null && mCurrentEditView instanceof TextBoxView)
            ((TextBoxView) mCurrentEditView).clearTextBoxFocus();
    }

    public boolean isInTextMode() {
        return mIsTextMode;
    }

    public boolean isInTextEditMode() {
        return mCurrentEditView != null && mCurrentEditView instanceof TextBoxView &&
                ((TextBoxView) mCurrentEditView).isInTextEditMode();
    }

    /**
     * Acts only when the view actually changes. It clears focus on the old text box and informs
     * the page before storing the new view, so the page and this container point at the same
     * object.
     */
    public void setCurrentEditView(NoteObject view) {
        if (mCurrentEditView != view) {
            if (mCurrentEditView instanceof TextBoxView)
                ((TextBoxView) mCurrentEditView).clearTextBoxFocus();
            mNotePage.setCurrentEditView(view);
            mCurrentEditView = view;
        }
    }

    /**
     * Must be inflated inside a NotePage: load() and getParent() casts rely on that.
     */
    public ObjectContainerView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        mResizeView = new ResizeView(mContext.getApplicationContext(), this);
        // Adds a fixed 52 pixels to each dimension resource.
        TEXTBOXVIEW_MIN_WIDTH = (int) getResources().getDimension(R.dimen.textboxview_min_width) + 32 + 20;
        TEXTBOXVIEW_MIN_HEIGHT = (int) getResources().getDimension(R.dimen.textboxview_min_height) + 32 + 20;

        setOnClickListener(mOnClickListener);
        setOnTouchListener(mOnTouchListener);

        // Removing the listener before adding it keeps this instance registered only once with the
        // application-wide clipboard service.
        mClipboardManager = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
    }

    /**
     * Runs on every primary clip change. Any clip that is absent or not labelled "RichEditText"
     * leads to copyJustText(null, 0, 0); clips carrying that label are left alone.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {
            ClipData clipData = mClipboardManager.getPrimaryClip();
            if (clipData == null || !"RichEditText".equals(clipData.getDescription().getLabel())) {
                // getItemAt(0) is only evaluated when the clip exists.
                NoteLog.debug("onPrimaryClipChanged: " + (clipData == null ? null : clipData.getItemAt(0).getText()));
                NoteClipboardManager.copyJustText(null, 0, 0);
            }
        }
    };

    /**
     * Without touch enabled it does nothing. With no selection in text mode it inserts a text box
     * at the last recorded point, unless the page is handling the camera or a page switch has just
     * happened. With an editable selection it shows the popup menu; with a non-editable text box
     * it hides the keyboard and drops the reference.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTouchEnable) {
                if (mCurrentEditView == null) {
                    if (mIsTextMode && !mNotePage.isHandlingCamera()) {
                        // The first click after a page switch only consumes the flag.
                        if (isJustSwitchPage) {
                            isJustSwitchPage = false;
                        } else {
                            insertText((int) mX, (int) mY);
                        }
                    }
                } else {
                    if (mCurrentEditView.isEditable()) {
                        mCurrentEditView.showPopupMenu();
                    } else if (mCurrentEditView instanceof TextBoxView) {
                        ((TextBoxView) mCurrentEditView).hideSoftKeyboard();
                        // Only the reference is dropped; setObjectEditable is not called here.
                        mCurrentEditView = null;
                    }
                }
            }
        }
    };

    /**
     * Shared by this view and by onInterceptTouchEvent, which forwards events with
     * mCurrentEditView as the target. It drives moving, resizing, scaling and rotating the
     * selected object, and in text mode it records where a click should insert a box.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events without the tracked pointer, or arriving while touch is disabled, are
            // consumed without effect.
            int index = event.findPointerIndex(mPointerId);
            if (index == -1 || !mTouchEnable)
                return true;
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);

            // A text box in text edit mode swallows every event; on ACTION_UP it hides the
            // keyboard and stops being current.
            if (mCurrentEditView != null) {
                if (mCurrentEditView instanceof TextBoxView) {
                    TextBoxView textBoxView = (TextBoxView) mCurrentEditView;
                    if (textBoxView.isInTextEditMode()) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ((TextBoxView) mCurrentEditView).hideSoftKeyboard();
                            mCurrentEditView = null;
                        }
                        return true;
                    }
                }
                if (mCurrentEditView.isEditable()) {
                    int pointerCount = event.getPointerCount();
                    // getAction() carries pointer-index bits, so only the first finger going down
                    // matches here; additional fingers reach the masked switch below.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mLongPressX = 0;
                        mLongPressY = 0;

                        // First-finger down has three outcomes. On a resize handle it records the
                        // base point. Inside the object it cancels any pending edit and records
                        // both the base and the touch point for a move. Elsewhere it leaves edit
                        // mode, unless the page is handling the camera, in which case control
                        // falls through to the checks further down.
                        if (checkResizeable(x, y)) {
                            mCurrentEditView.setBasePosition(x, y);
                            return true;
                        } else if (touchView(mCurrentEditView, x, y)) {
                            mCurrentEditView.cancelEdit(false);
                            mCurrentEditView.setBasePosition(x, y);
                            mCurrentEditView.setTouchPoint(x, y, false);
                            return true;
                        } else if (mNotePage != null && !mNotePage.isHandlingCamera()) {
                            disableObjEditableMode();
                            return true;
                        }
                    } else {
                        // Events after the first down are dispatched on the masked action so that
                        // secondary pointers are recognised.
                        switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            final int pointerIndex = event.getActionIndex();
                            // A second finger is recorded only while the object is already
                            // rotating.
                            if (pointerCount == 2 &&
                                    mCurrentEditView.isRotating()) {
                                mCurrentEditView.setSecondPosition(event.getX(pointerIndex), event.getY(pointerIndex), pointerIndex);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // With one valid finger, a resize is tried first and otherwise the
                            // object moves, unless a two-finger move is in progress. If the popup
                            // menu is showing and no move has started,
                            // startMoveWhenActionPopupWindowShow must see enough travel first.
                            // With more fingers the object scales. The frame is redrawn after each
                            // change.
                            if (mValidPointerCount == 1 && pointerCount > 0) {
                                if (!mCurrentEditView.visualizeResize(x, y)) {
                                    if (!mCurrentEditView.isTwoFingerMoving()) {
                                        if (!mCurrentEditView.isMoving() && mCurrentEditView.isPopupMenuShowing()) {
                                            startMoveWhenActionPopupWindowShow(x, y);
                                        } else {
                                            mCurrentEditView.moveTo(x, y);
                                            drawResizeView();
                                        }
                                    }
                                } else {
                                    drawResizeView();
                                }
                            } else {
                                mCurrentEditView.scaleWithFinger(event, mCurrentEditView);
                                drawResizeView();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Lifting while more than one finger is counted returns false and
                            // leaves mPointerId untouched.
                            if (mValidPointerCount > 1 && pointerCount > 0) {
                                return false;
                            }

                            // A committed resize also commits the position, reloads image content
                            // at the new size and resets the frame. Otherwise a pending move is
                            // committed, or an edit in progress is cancelled and a text box leaves
                            // text edit mode.
                            if (mCurrentEditView.commitResize(x, y)) {
                                if (mCurrentEditView instanceof ImageMediaView) {
                                    ImageMediaView imageObject = (ImageMediaView) mCurrentEditView;
                                    imageObject.reloadImage();
                                }
                                mCurrentEditView.commitMove();
                                drawResizeView();
                                mResizeView.resetResizeView();
                            } else {
                                if (!mCurrentEditView.isEditing()) {
                                    if (mCurrentEditView.isMoving()) {
                                        mCurrentEditView.commitMove();
                                        drawResizeView();
                                    }
                                } else {
                                    mCurrentEditView.cancelEdit(false);
                                    if (mCurrentEditView instanceof TextBoxView) {
                                        ((TextBoxView) mCurrentEditView).setTextEditMode(false);
                                    }
                                }
                            }
                            // Clears the tracked pointer, so later events are ignored until
                            // setPointerId is called again.
                            mPointerId = -1;
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            mCurrentEditView.cancelEdit(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mCurrentEditView.cancelEdit(false);
                            break;
                        default:
                            break;
                        }
                        return true;
                    }
                }
                // Reached for a selected object that is not editable, or when a first-finger down
                // matched none of the cases above. Outside camera handling it ends edit mode and
                // consumes the event.
                if (mNotePage != null && !mNotePage.isHandlingCamera()) {
                    disableObjEditableMode();
                    return true;
                }
            }
            // Returning false lets the view's own touch handling run and produce the click that
            // inserts a text box at mX and mY.
            if (mIsTextMode) {
                mX = x;
                mY = y;
                return false;
            }
            return true;
        }

    };

    /**
     * Removes all children asynchronously on the main looper. Unlike clearView, it does not stop
     * loading or reset mObjectIndex.
     */
    public void postClearView() {
        Looper looper = Looper.getMainLooper();
        mHandler = new EHandler(looper);
        Message msg = mHandler.obtainMessage(MESSAGE_CLEAR_ALL_OBJECT);
        mHandler.sendMessage(msg);
    }

    /**
     * Invalidates the load token, quits the looper of every handler that still holds a pending
     * load message so those messages are dropped, and flags and interrupts every live loader
     * thread before emptying both pools.
     */
    private void stopLoadingNoteObject() {
        mLoadToken = -1;

        for (int i = 0, count = mHandlerPool.size(); i < count; ++i) {
            Handler handler = mHandlerPool.get(i);
            handler.getLooper().quit();
        }
        mHandlerPool.clear();

        synchronized (mThreadPool) {
            for (int i = 0, count = mThreadPool.size(); i < count; ++i) {
                HandleObjectDataThread thread = mThreadPool.get(i);
                if (thread.isAlive()) {
                    // A thread that sees this flag after its content has loaded recycles image
                    // bitmaps and never posts a draw.
                    thread.setStopLoading();
                    thread.interrupt();
                }
            }
            mThreadPool.clear();
        }
    }

    /**
     * Runs on the looper of the handler that received the load message. It builds the view that
     * matches the record type, gives it the record index as id and its url, then starts a loader
     * thread for content and bounds. A non-text record whose file does not exist produces no view
     * and sets mIsObjectChanged.
     */
    private void generateNoteObject(NoteObjectData objectData, int objectIndex) {
        mLoadToken = objectIndex;
        NoteObject noteObject = null;
        mObjectIndex = objectIndex;
        String pageImageDirPath = mNotePage.getCurrentPageImageDirPath();

        // text boxes (type 3) have no image file; other types need theirs on disk
        if (objectData.getObjectType() == DataConstants.OBJECT_TYPE_EDITBOX ||
                new File(pageImageDirPath + objectData.getObjectContent()).exists()) {
            switch (objectData.getObjectType()) {
            case DataConstants.OBJECT_TYPE_IMAGE:
                noteObject = new ImageMediaView(mContext, DataConstants.OBJECT_TYPE_IMAGE, mNotePage,
                        this,
                        objectData.getObjectContent(),
                        pageImageDirPath, objectData.getObjectWidth(), objectData.getObjectHeight());
                break;
            case DataConstants.OBJECT_TYPE_FLASH_MEMO:
                noteObject = new FlashMemoMediaView(mContext, mNotePage, this, objectData.getObjectContent(),
                        pageImageDirPath, objectData.getObjectWidth(), objectData.getObjectHeight());
                break;
            case DataConstants.OBJECT_TYPE_PHOTO:
                noteObject = new ImageMediaView(mContext, DataConstants.OBJECT_TYPE_PHOTO, mNotePage,
                        this,
                        objectData.getObjectContent(),
                        pageImageDirPath, objectData.getObjectWidth(), objectData.getObjectHeight());
                break;
            case DataConstants.OBJECT_TYPE_EDITBOX:
                String content = objectData.getObjectContent();
                noteObject = new TextBoxView(mContext, mNotePage, this, content);
                ((TextBoxView) noteObject).clearTextBoxFocus();
                break;
            default:
                break;
            }
            noteObject.setId(objectIndex);
            noteObject.setUrl(objectData.getObjectUrl());

            // The thread starts only if no stop has reset the token since it was set a few lines
            // above.
            if (mLoadToken == objectIndex) {
                HandleObjectDataThread thread = new HandleObjectDataThread(noteObject,
                         objectData.getObjectLeftValue(),
                        objectData.getObjectTopValue(),
                        objectData.getObjectRightValue(),
                        objectData.getObjectBottomValue(),
                        objectData.getRotateDegree());
                synchronized (mThreadPool) {
                    mThreadPool.add(thread);
                }
                thread.start();
            }
        } else {
            mIsObjectChanged = true;
        }
    }

    /**
     * Loads one object's content off the handler thread, applies the stored bounds and rotation,
     * then posts the object to the main looper to be added as a child. Once it has posted, it
     * removes itself from mThreadPool; after a stop it posts nothing.
     */
    class HandleObjectDataThread extends Thread {

        private NoteObject noteObject;
        private int objectLeft;
        private int objectTop;
        private int objectRight;
        private int objectBottom;
        private float objectRotateDegree;
        private boolean stopLoading;

        public HandleObjectDataThread(NoteObject noteObject, int l, int t, int r, int b, float rotateDegree) {
            this.noteObject = noteObject;
            objectLeft = l;
            objectTop = t;
            objectRight = r;
            objectBottom = b;
            objectRotateDegree = rotateDegree;
        }

        @Override
        public void run() {
            if (!stopLoading) {
                noteObject.loadObjectContent();

                if (stopLoading) {
                    // Flash memos take the ImageMediaView cast because FlashMemoMediaView is an
                    // ImageMediaView.
                    if (noteObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE ||
                            noteObject.getObjectType() == DataConstants.OBJECT_TYPE_FLASH_MEMO ||
                            noteObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO) {
                        ((ImageMediaView) noteObject).recycleSrcImage();
                    }
                } else {
                    // Bounds are set before the view is attached; onMeasure and onLayout later
                    // reuse these bounds as they stand.
                    noteObject.layout(objectLeft, objectTop, objectRight, objectBottom);
                    noteObject.setRotation(objectRotateDegree);
                    // The inner text layout takes its size from the bounds, so stored bounds of
                    // (10, 20, 210, 120) give a 200 by 100 edit area.
                    if (noteObject.getObjectType() == DataConstants.OBJECT_TYPE_EDITBOX)
                        ((TextBoxView) noteObject).setEditTextLayout(objectRight - objectLeft, objectBottom - objectTop);

                    Looper looper = Looper.getMainLooper();
                    mHandler = new EHandler(looper);
                    Message msg = mHandler.obtainMessage(MESSAGE_DRAW_NOTEOBJECT, noteObject);
                    mHandler.sendMessage(msg);

                    synchronized (mThreadPool) {
                        mThreadPool.remove(this);
                    }
                }
            }
        }

        public void setStopLoading() {
            stopLoading = true;
        }
    }

    /**
     * Handles three messages: building one loaded record, adding a finished object as a child, and
     * removing all children.
     */
    class EHandler extends Handler {

        public EHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MESSAGE_LOAD_NOTEOBJECT:
                NoteObjectData objectData = (NoteObjectData) msg.obj;
                int objectIndex = msg.arg1;
                // arg2 above 0 marks the final record; after it is built, the handler's looper is
                // quit.
                boolean finalObject = msg.arg2 > 0;
                generateNoteObject(objectData, objectIndex);
                if (finalObject)
                    getLooper().quit();
                mHandlerPool.remove(this);
                break;
            case MESSAGE_DRAW_NOTEOBJECT:
                NoteObject noteObject = (NoteObject) msg.obj;
                drawNoteObject(noteObject);
                break;
            case MESSAGE_CLEAR_ALL_OBJECT:
                removeAllViews();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Inserts before the first child with a larger id, keeping children sorted by id whichever
     * loader thread finishes first. With children whose ids are 0, 2 and 5, an object with id 3
     * goes to index 2. Later children draw on top, so stacking follows record order. The object
     * also gets the shared click listener.
     */
    private void drawNoteObject(NoteObject noteObject) {
        int count = getChildCount();
        int insertId = count;

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);

            if (noteObject.getId() < child.getId()) {
                insertId = i;
                break;
            }
        }

        addView(noteObject, insertId);

        noteObject.setOnClickListener(mOnClickListener);
    }

    /**
     * Returns the visible NoteObjects in child order, and clears the bitmap recycle flag on every
     * image, photo and flash memo object it hands out.
     */
    public List<NoteObject> getNoteObjectList() {
        List<NoteObject> list = new ArrayList<NoteObject>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == VISIBLE) {
                if (!(view instanceof NoteObject))
                    continue;
                list.add((NoteObject) view);
                switch (((NoteObject) view).getObjectType()) {
                case DataConstants.OBJECT_TYPE_IMAGE:
                case DataConstants.OBJECT_TYPE_FLASH_MEMO:
                case DataConstants.OBJECT_TYPE_PHOTO:
                    ((ImageMediaView) view).setBitmapRecycleFlag(false);
                    break;
                }

            }
        }
        return list;
    }

    /**
     * Stops loading first, so no loader posts an object after the views are removed, then resets
     * the id counter.
     */
    public void clearView() {
        stopLoadingNoteObject();
        mObjectIndex = -1;
        removeAllViews();
    }

    /**
     * The handler runs on the caller's looper when the caller has one, and otherwise on the main
     * looper. The message carries the index in arg1, the final flag in arg2 and the record as obj;
     * the handler joins mHandlerPool so stopLoadingNoteObject can quit it.
     */
    public void loadNoteObject(NoteObjectData objectData, int objectIndex, boolean finalObject) {
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        if (looper == null) {
            mHandler = new EHandler(mainLooper);
        } else {
            mHandler = new EHandler(looper);
        }
        mHandlerPool.add(mHandler);

        Message msg = mHandler.obtainMessage(MESSAGE_LOAD_NOTEOBJECT, objectIndex, finalObject ? 1 : 0, objectData);
        mHandler.sendMessage(msg);
    }

    /**
     * Also true when no loader has ever been started.
     */
    public boolean isLoadFinished() {
        return mObjectContainerDataLoad == null || mObjectContainerDataLoad.isFinished();
    }

    public boolean isSaveFinished() {
        return mObjectContainerDataSave == null || mObjectContainerDataSave.isFinished();
    }

    /**
     * Binds to the parent page and resets the id counter and the load token. For a new page
     * nothing is loaded; otherwise any unfinished loader is interrupted and a new one is started
     * for filePath.
     */
    public void load(String filePath, boolean newPage) {
        mLoadToken = -1;
        mNotePage = (NotePage) getParent();
        mObjectIndex = -1;

        if (!newPage) {
            if (mObjectContainerDataLoad != null && !mObjectContainerDataLoad.isFinished())
                mObjectContainerDataLoad.interrupt();
            mObjectContainerDataLoad = new ObjectContainerDataLoad(this, filePath);
            mObjectContainerDataLoad.start();
        }
    }

    /**
     * Ends any edit first so the resize frame is gone. It deletes the page's rows that match the
     * where clause and inserts one row for each visible text box with non-empty text, newlines
     * turned into spaces. It deletes unreferenced image files, then hands the collected object
     * data to a fresh background saver, interrupting an unfinished one.
     */
    public void save(String filePath) {
        if (mCurrentEditView != null) {
            mCurrentEditView.setEditable(false);
            setObjectEditable();
        }

        String where = "page=\"" + mNotePage.getPageUUID() + "\" AND type=4 AND book=\"" + mNotePage.getBookUuid() +
                "\"";
        NoteDataSQLite.deleteDatabase(mContext, where);

        // Content names of visible non-text objects; only these files survive in the page image
        // folder.
        HashSet<String> reserveImages = new HashSet<String>();
        List<NoteObjectData> noteObjectDataList = new ArrayList<NoteObjectData>();
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

        int count = getChildCount();
        NoteLog.debug("ObjectContainerView.save count = " + count);
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() == VISIBLE) {
                if (!(child instanceof NoteObject))
                    continue;

                NoteObject object = (NoteObject) child;
                if (object instanceof TextBoxView) {
                    ((TextBoxView) object).fixLayoutWithRichEditText();
                }

                NoteObjectData objectData = object.getNoteObjectData();
                NoteLog.debug("ObjectContainerView.save objectData = " + objectData);

                if (objectData != null) {
                    noteObjectDataList.add(objectData);
                    NoteLog.debug("ObjectContainerView.save objectData.getObjectType() " + objectData.getObjectType());
                    if (objectData.getObjectType() != DataConstants.OBJECT_TYPE_EDITBOX) {
                        NoteLog.debug("ObjectContainerView.reserveImages add " + objectData.getObjectContent());
                        reserveImages.add(objectData.getObjectContent());
                    }
                }
                if (object.getObjectType() == DataConstants.OBJECT_TYPE_EDITBOX) {
                    String context = ((TextBoxView) object).getEditView().getText().toString();
                    if (context != null && !context.equals("")) {
                        context = context.replace("\n", " ");
                        ContentValues cv = NoteDataSQLite.createContentValues(NoteDataSQLite.DATABASE_TYPE_TEXTBOX, mNotePage.getBookUuid(),
                                mNotePage.getPageUUID(), context);
                        cvList.add(cv);
                    }
                }
            }
        }
        // Deletion runs synchronously, before the background save starts.
        deleteDeletedImageFiles(reserveImages);
        if (cvList != null && cvList.size() != 0)
            NoteDataSQLite.insertDatabase(mContext, cvList);

        if (mObjectContainerDataSave != null && !mObjectContainerDataSave.isFinished())
            mObjectContainerDataSave.interrupt();
        mObjectContainerDataSave = new ObjectContainerDataSave(noteObjectDataList, filePath);
        mObjectContainerDataSave.start();
    }

    /**
     * Creates the folder first, then lists it; list() returns null on failure, which skips
     * deletion. Every file name missing from the set is deleted, so a folder holding a, b and c
     * with the set {a} loses b and c.
     */
    private void deleteDeletedImageFiles(HashSet<String> reserveImage) {
        String pageImageDirPath = mNotePage.getCurrentPageImageDirPath();
        NoteLog.debug("ObjectContainerView.deleteDeletedImageFiles pageImageDirPath = " + pageImageDirPath);
        NoteUtil.createFolder(pageImageDirPath);

        String[] existImageFiles = new File(pageImageDirPath).list();

        if (existImageFiles != null) {
            NoteLog.debug("ObjectContainerView.deleteDeletedImageFiles existImageFiles = " + existImageFiles);

            for (String imageUuid : existImageFiles) {
                NoteLog.debug("[deleteDeletedImageFiles] imageUuid = " + imageUuid);
                if (!reserveImage.contains(imageUuid)) {
                    NoteLog.debug("[deleteDeletedImageFiles] delete " + imageUuid);
                    new File(pageImageDirPath + imageUuid).delete();
                }
            }
        }
    }

    /**
     * Returns the last path segment, so "/dir/sub/pic.png" gives "pic.png". split drops trailing
     * empty strings, so "/dir/sub/" gives "sub".
     */
    private String getImageFileName(String uriPath) {
        String[] splitString = uriPath.split("/");
        String imageUuid = splitString[splitString.length - 1];
        return imageUuid;
    }

    /**
     * Replaces an image, photo or flash memo with a new object of the same kind built from the
     * file named by the uri, in the page image folder. Content loads synchronously; a zero width
     * or height aborts and leaves the old object in place. The new object keeps the old child
     * index, id and url, is made editable, and an undo record holds both the old and the new
     * object.
     */
    public void replaceImage(int objectId, Uri uri) {
        String pageImageDirPath = mNotePage.getCurrentPageImageDirPath();
        String imageFileName = getImageFileName(uri.getPath());

        NoteObject oldObject = (NoteObject) findViewById(objectId);
        if (oldObject != null && (oldObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE ||
                oldObject.getObjectType() == DataConstants.OBJECT_TYPE_FLASH_MEMO ||
                oldObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO)) {
            int orderId = indexOfChild(oldObject);

            ImageMediaView newObject;
            if (oldObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE || oldObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO) {
                newObject = new ImageMediaView(mContext, oldObject.getObjectType(), mNotePage, this, imageFileName, pageImageDirPath);
            } else {
                newObject = new FlashMemoMediaView(mContext, mNotePage, this, imageFileName, pageImageDirPath);
            }

            newObject.loadObjectContent();
            int width = newObject.getImgSizeWidth();
            int height = newObject.getImgSizeHeight();
            if (width == 0 || height == 0) {
                return;
            }

            // The top-left corner is clamped to 0 and the size comes from the new image: an old
            // object at (-20, 50) with a 300 by 200 image gives bounds (0, 50, 300, 250).
            int left = Math.max(oldObject.getLeft(), 0);
            int top = Math.max(oldObject.getTop(), 0);
            int right = left + width;
            int bottom = top + height;
            newObject.layout(left, top, right, bottom);

            newObject.setId(oldObject.getId());
            newObject.setUrl(oldObject.getUrl());
            removeObject(oldObject);
            addView(newObject, orderId);

            newObject.setEditable();
            newObject.setOnClickListener(mOnClickListener);

            UndoObject<?> object = new UndoNoteObjectChange(UndoObjectData.UNDO_TYPE_NOTEOBJECT_CROP, orderId, oldObject, newObject);
            ((NotePage) getParent()).addUndoObject(object);
        }
    }

    /**
     * Assigns the next id, appends the object at the end of the children so it draws on top, and
     * records an add for undo. Text boxes are left non-editable here; insertText makes them
     * current and shows the keyboard instead.
     */
    public void insertNoteObject(NoteObject noteObject) {
        noteObject.setId(++mObjectIndex);
        int orderId = getChildCount();

        addView(noteObject, orderId);

        if (!(noteObject instanceof TextBoxView)) {
            noteObject.setEditable();
            noteObject.setOnClickListener(mOnClickListener);
        }
        UndoObject<?> object = new UndoNoteObject(UndoObjectData.UNDO_TYPE_NOTEOBJECT_ADD, orderId, noteObject);
        ((NotePage) getParent()).addUndoObject(object);
    }

    /**
     * Sizes and centres the camera widget from the page's view size and the zoom. In portrait with
     * a view 1000 by 1600 at scale 1, the top strip is 1600/28 plus an eighth-and-a-half, about
     * 63.87. The bottom strip is 1600/17 plus the same share, about 105.19. The preview is 500
     * wide and 666.67 high, so the widget is 500 by 835.
     */
    public CameraView insertCamera(NotePage notePage, float parentLeft, float parentTop) {
        float widgetHeight;
        float widgetBottomHeight;
        float widgetTopHeight;

        if (notePage.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widgetHeight = (float) notePage.getViewHeight() / 18 / mScaleFactor;
            widgetBottomHeight = (float) notePage.getViewHeight() / 14 / mScaleFactor;

        } else {
            widgetHeight = (float) notePage.getViewHeight() / 28 / mScaleFactor;
            widgetBottomHeight = (float) notePage.getViewHeight() / 17 / mScaleFactor;
        }

        widgetTopHeight = widgetHeight + widgetHeight / 8.5f;
        widgetBottomHeight = widgetBottomHeight + widgetBottomHeight / 8.5f;

        float viewWidth;
        float viewHeight;

        if (notePage.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Multiplying and then dividing by mScaleFactor leaves the origin width divided by
            // 2.5.
            viewWidth = notePage.getOriginWidth() * mScaleFactor / 2.5f / mScaleFactor;

            float widgetControlHeight = (float) notePage.getViewHeight() / 10;
            viewHeight = (float) (viewWidth / 1.3333333333333333);

            float previewSurfaceMaxHeight = (notePage.getViewHeight() - (widgetTopHeight + widgetBottomHeight + widgetControlHeight))
                    / mScaleFactor;
            // If the preview would not fit under the strips and controls, its height is capped at
            // the available space and its width is recomputed from that height.
            if (viewHeight > previewSurfaceMaxHeight) {
                viewHeight = previewSurfaceMaxHeight;
                viewWidth = (float) (previewSurfaceMaxHeight * 1.3333333333333333);
            }
        } else {
            viewWidth = (float) (notePage.getViewWidth() / 2) / mScaleFactor;
            viewHeight = (float) (viewWidth * 1.3333333333333333);
        }

        int width = (int) viewWidth;
        int height = (int) (widgetTopHeight + viewHeight + widgetBottomHeight);
        int viewLeft = (int) (getCameraViewLeftMargin(notePage, width) + parentLeft);
        int viewtop = (int) (getCameraViewTopMargin(notePage, height) + parentTop);
        int viewRight = viewLeft + width;
        int viewBottom = viewtop + height;

        CameraView cameraView = new CameraView(mContext, notePage, this, mScaleFactor);
        cameraView.layout(viewLeft, viewtop, viewRight, viewBottom);
        cameraView.setPreViewSize(viewHeight, viewWidth);
        addView(cameraView);
        cameraView.setEditable();

        return cameraView;

    }

    /**
     * Centres the width: (view width - zoom × child width) / 2 / s, where s is the zoom when the
     * origin width is smaller than the view width, and otherwise the zoom divided by
     * DEFAULT_SCALE. A view 1000 wide at zoom 1 with a 500-wide child and s = 1 gives 250.
     */
    private float getCameraViewLeftMargin(NotePage notePage, float childViewWidth) {
        float scaleFactor = 0;

        if (notePage.getOriginWidth() < notePage.getViewWidth()) {
            scaleFactor = mScaleFactor;
        } else {
            scaleFactor = mScaleFactor / PageConstants.DEFAULT_SCALE;
        }

        float leftMargin = (notePage.getViewWidth() - mScaleFactor * childViewWidth) / 2 / scaleFactor;

        return leftMargin;
    }

    /**
     * Same centring rule as the left margin, applied to heights.
     */
    private float getCameraViewTopMargin(NotePage notePage, float childViewHeight) {
        float scaleFactor = 0;

        if (notePage.getOriginWidth() < notePage.getViewWidth()) {
            scaleFactor = mScaleFactor;
        } else {
            scaleFactor = mScaleFactor / PageConstants.DEFAULT_SCALE;
        }

        float topMargin = (notePage.getViewHeight() - mScaleFactor * childViewHeight) / 2 / scaleFactor;

        return topMargin;
    }

    /**
     * Ends edit mode first, which also removes the resize frame, then clears the bitmap recycle
     * flag on image, photo and flash memo objects before removing the view.
     */
    public void removeObject(NoteObject noteObject) {
        disableObjEditableMode();

        if (noteObject != null) {
            if (noteObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE ||
                    noteObject.getObjectType() == DataConstants.OBJECT_TYPE_FLASH_MEMO ||
                    noteObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO) {
                ((ImageMediaView) noteObject).setBitmapRecycleFlag(false);
            }

            removeView(noteObject);
        }
    }

    /**
     * Ends the current edit, then re-adds the object at orderId. An image whose source bitmap was
     * recycled is reset before it is attached, and the recycle flag is set after adding, the
     * reverse of removeObject.
     */
    public void restoreObject(NoteObject noteObject, int orderId) {
        if (mCurrentEditView != null) {
            mCurrentEditView.setEditable(false);
            setObjectEditable();
        }

        if (noteObject != null) {
            if ((noteObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE || noteObject.getObjectType() == DataConstants.OBJECT_TYPE_FLASH_MEMO ||
                    noteObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO) &&
                    ((ImageMediaView) noteObject).isSrcBitmapRecycled()) {
                NoteLog.info("Object src bitmap is recycled");
                ((ImageMediaView) noteObject).resetSrcBitmap();
            }
            addView(noteObject, orderId);
            if (noteObject.getObjectType() == DataConstants.OBJECT_TYPE_IMAGE ||
                    noteObject.getObjectType() == DataConstants.OBJECT_TYPE_FLASH_MEMO ||
                    noteObject.getObjectType() == DataConstants.OBJECT_TYPE_PHOTO) {
                ((ImageMediaView) noteObject).setBitmapRecycleFlag(true);
            }
        }
    }

    /**
     * Removes by id without touching edit mode or recycle flags, unlike removeObject.
     */
    public void deleteObj(int objectId) {
        View view = findViewById(objectId);
        if (view != null) {
            removeView(view);
        }
    }

    /**
     * Undo applies the rectangle, rotation and fixed-layout flag captured before the change; redo
     * applies the rectangle and rotation captured after it, always with a fixed layout.
     */
    public void undoResizeNoteObject(UndoObjectData.NoteObjectLayoutData layoutData) {
        Rect layout = new Rect(layoutData.beforeRect);
        resetObjectLayout(layoutData.objectId, layout.left, layout.top, layout.right, layout.bottom,
                 layoutData.beforeRotation ,layoutData.hasFixedLayout);
    }

    public void redoResizeNoteObject(UndoObjectData.NoteObjectLayoutData layoutData) {
        Rect layout = new Rect(layoutData.afterRect);
        resetObjectLayout(layoutData.objectId, layout.left, layout.top, layout.right, layout.bottom,
                layoutData.afterRotation, true);
    }

    /**
     * Ends the current edit first; drawResizeView below runs only if the target is still the
     * current edit view after that reset. Text boxes take their bounds through resetLayout and
     * hide the keyboard, and any other view takes them directly. requestLayout then re-measures
     * the view at its new size, and images reload their content to match it.
     */
    private void resetObjectLayout(int objectId, int left, int top, int right, int bottom, float rotation, boolean hasFixedLayout) {
        if (mCurrentEditView != null) {
            mCurrentEditView.setEditable(false);
            setObjectEditable();
        }

        View view = findViewById(objectId);
        if (view != null) {
            if (view instanceof TextBoxView) {
                ((TextBoxView) view).resetLayout(left, top, right, bottom, hasFixedLayout);
                ((TextBoxView) view).hideSoftKeyboard();
            } else {
                view.layout(left, top, right, bottom);
            }
            view.setRotation(rotation);
            view.requestLayout();

            if (mCurrentEditView != null && mCurrentEditView.getId() == objectId)
                drawResizeView();
            if (view instanceof ImageMediaView) {
                ((ImageMediaView) view).reloadImage();
            }
        }
    }

    /**
     * Moves the view to child index order, where a lower index draws beneath higher ones. The
     * recycle flag is cleared across removal and set again after re-adding.
     */
    public void resetObjectOrder(int objectId, int order) {
        if (mCurrentEditView != null) {
            mCurrentEditView.setEditable(false);
            setObjectEditable();
        }

        View view = findViewById(objectId);
        if (view != null) {
            if (view instanceof ImageMediaView) {
                ((ImageMediaView) view).setBitmapRecycleFlag(false);
            }
            removeView(view);
            addView(view, order);
            if (view instanceof ImageMediaView) {
                ((ImageMediaView) view).setBitmapRecycleFlag(true);
            }
        }
    }

    /**
     * Ends the current edit, then changes the url of any object except a text box.
     */
    public void resetObjectUrl(int objectId, String url) {
        if (mCurrentEditView != null) {
            mCurrentEditView.setEditable(false);
            setObjectEditable();
        }

        NoteObject view = (NoteObject) findViewById(objectId);
        if (view != null && view.getObjectType() != DataConstants.OBJECT_TYPE_EDITBOX) {
            view.setUrl(url);
        }
    }

    /**
     * Each text undo or redo entry point finds the child by id and does nothing when it is missing
     * or not a text box.
     */
    public void undoTextAdd(UndoObjectData.TextData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).undoTextAdd(textData);
        }
    }

    public void redoTextAdd(UndoObjectData.TextData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).redoTextAdd(textData);
        }
    }

    public void undoTextDelete(UndoObjectData.TextData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).undoTextDelete(textData);
        }
    }

    public void redoTextDelete(UndoObjectData.TextData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).redoTextDelete(textData);
        }
    }

    /**
     * Undo and redo of a replacement take the change data, which covers both the removed and the
     * inserted text.
     */
    public void undoTextReplace(UndoObjectData.TextChangeData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).undoTextReplace(textData);
        }

    }

    public void redoTextReplace(UndoObjectData.TextChangeData textData) {
        View view = findViewById(textData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).redoTextReplace(textData);
        }

    }

    /**
     * Span changes follow the same lookup and pass the span data to the text box.
     */
    public void undoSpanChange(UndoObjectData.SpanChangeData spanData) {
        View view = findViewById(spanData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).undoSpanChange(spanData);
        }
    }

    public void redoSpanChange(UndoObjectData.SpanChangeData spanData) {
        View view = findViewById(spanData.objectId);
        if (view != null && view instanceof TextBoxView) {
            ((TextBoxView) view).redoSpanChange(spanData);
        }
    }

    /**
     * Requires a current edit view. Passes its bounds and rotation so the frame follows moves,
     * resizes, scaling and text growth.
     */
    public void drawResizeView() {
        int left = mCurrentEditView.getLeft();
        int right = mCurrentEditView.getRight();
        int top = mCurrentEditView.getTop();
        int bottom = mCurrentEditView.getBottom();
        float angle = mCurrentEditView.getRotation();

        mResizeView.rotateResizeView(angle, left, right, top, bottom);
    }

    /**
     * Scans the children; for every editable NoteObject it shows the frame at 1 / zoom (zoom 2
     * gives 0.5), makes that object current and redraws the frame. If several are editable, the
     * last in child order ends as current. The frame is added only when not already showing. With
     * none editable, the frame is hidden and removed and the current view is cleared.
     */
    public void setObjectEditable() {
        int count = getChildCount();

        int editableCount = 0;

        for (int i = 0; i < count; ++i) {
            if (getChildAt(i) instanceof NoteObject) {
                NoteObject child = (NoteObject) getChildAt(i);
                if (child.isEditable()) {
                    mNotePage.requestFocus();
                    mResizeView.setScale(1 / mScaleFactor);
                    mResizeView.showResizeView(true, child.getObjectType());
                    mCurrentEditView = child;

                    drawResizeView();

                    mResizeView.setVisibility(VISIBLE);
                    if (!mResizeView.isShowing())
                        addView(mResizeView);
                    editableCount++;
                }
            }
        }

        if (editableCount == 0) {
            mResizeView.showResizeView(false, 0);
            removeView(mResizeView);
            mCurrentEditView = null;
        }
        NoteLog.info("------------setObjectEditable----------" + editableCount);
    }

    /**
     * Cancels pending long presses on every child that is not GONE.
     */
    public void cancelLongPressObject() {
        for (int i = 0, count = super.getChildCount(); i < count; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                child.cancelLongPress();
            }
        }
    }

    public boolean checkResizeable(int x, int y) {
        return mResizeView.checkResizeable(x, y, mCurrentEditView);
    }

    public void onZoom(float scale) {
        mScaleFactor = scale;
    }

    /**
     * Scans every NoteObject child and returns the last one hit in child order, which is the
     * topmost drawn, or null if none is hit. Each hit object has its touch point set, not only the
     * one returned.
     */
    public NoteObject getTouchedObject(float x, float y) {
        NoteObject noteObject = null;
        View child;

        for (int i = 0, count = getChildCount(); i < count; ++i) {
            child = getChildAt(i);
            if (!(child instanceof NoteObject))
                continue;
            if (touchView(child, (int) x, (int) y)) {
                noteObject = (NoteObject) child;
                noteObject.setTouchPoint(x, y, false);
            }
        }
        return noteObject;
    }

    /**
     * For the current editable object the whole frame area, handles included, counts as a hit;
     * other views are tested against their own bounds.
     */
    private boolean touchView(View view, int x, int y) {
        return (view == mCurrentEditView && ((NoteObject) view).isEditable()) ?
                mResizeView.inResizeView(new Point(x, y)) :
                NoteUtil.touchView(view, x, y);
    }

    public void setTouchEnable(boolean enable) {
        mTouchEnable = enable;
    }

    /**
     * Disabled touch returns false so children receive events, while a missing tracked pointer
     * intercepts everything. With an editable object, down on the font toolbar passes through.
     * Down inside the object is forwarded to the listener without intercepting, so the child also
     * sees it; down outside is intercepted and onTouch ends edit mode. Camera moves are always
     * forwarded, and other moves only for the first 10. Up and secondary-pointer events are
     * forwarded.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mTouchEnable)
            return mTouchEnable;

        int index = event.findPointerIndex(mPointerId);
        if (index == -1) {
            return true;
        }
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);

        if (mCurrentEditView != null && mCurrentEditView.isEditable()) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mNotePage.isFontToolBarTouched(x, y)) {
                    return false;
                }
                mMoveCount = 0;
                if (touchView(mCurrentEditView, x, y)) {
                    mOnTouchListener.onTouch(mCurrentEditView, event);
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // only the first moves are forwarded before the gesture is intercepted
                if (mCurrentEditView instanceof CameraView) {
                    mOnTouchListener.onTouch(mCurrentEditView, event);
                } else if (mMoveCount < MoveLimit) {
                    mMoveCount++;
                    mOnTouchListener.onTouch(mCurrentEditView, event);
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                mOnTouchListener.onTouch(mCurrentEditView, event);
                break;
            }
        }

        // Records the point even when the event is not intercepted, so a click on a child in text
        // mode still has coordinates.
        if (mIsTextMode) {
            mX = x;
            mY = y;
        }

        return false;
    }

    public boolean isPopupMenuShowing() {
        return mCurrentEditView != null && mCurrentEditView.isPopupMenuShowing();
    }

    public void setIsJustSwitchPage(boolean value) {
        isJustSwitchPage = value;
    }

    public void resetCurrentView() {
        mCurrentEditView = null;
    }

    public void setPointerId(int pointerId) {
        mPointerId = pointerId;
    }

    public void setValidPointerCount(int pointerCount) {
        mValidPointerCount = pointerCount;
    }

    /**
     * The first call only records an anchor. Later calls start a move once the finger has
     * travelled more than half the long-click range on either axis; a range of 40 means more than
     * 20 pixels. The anchor is then cleared. A point with x or y equal to 0 counts as no anchor.
     */
    private void startMoveWhenActionPopupWindowShow(float x, float y) {
        if (mLongPressX == 0 || mLongPressY == 0) {
            mLongPressX = x;
            mLongPressY = y;
            return;
        }

        if(Math.abs(mLongPressX - x) > NoteObject.getLongClickRange() / 2 ||
                Math.abs(mLongPressY - y) > NoteObject.getLongClickRange() / 2) {
            mCurrentEditView.cancelEdit(false);
            mCurrentEditView.startMoving(x, y);
            mLongPressX = 0;
            mLongPressY = 0;
        }
    }

    /**
     * Hides the keyboard through the plain call, then ends edit mode.
     */
    public void resetObject() {
        if (mCurrentEditView != null && mCurrentEditView instanceof TextBoxView) {
            ((TextBoxView) mCurrentEditView).hideSoftKeyboard();
        }
        disableObjEditableMode();
    }

    /**
     * The current view is cleared before setObjectEditable so the frame is removed; if another
     * child is still editable, it becomes current instead.
     */
    public void disableObjEditableMode() {
        if (mCurrentEditView != null) {
            if (mCurrentEditView instanceof TextBoxView) {
                ((TextBoxView) mCurrentEditView).hideSoftKeyboard(false);
            }
            mCurrentEditView.setEditable(false);
            mCurrentEditView = null;
            setObjectEditable();
        }
    }

    /**
     * Shifts the box back so its minimum size fits on the page. With a page width of 1000, a
     * minimum width of 152 and left 900, the remaining 100 is too small, so left becomes 848. The
     * box is not rotated.
     */
    public void insertText(int left, int top) {
        insertText((NoteUtil.PAGE_WIDTH - left < TEXTBOXVIEW_MIN_WIDTH ? NoteUtil.PAGE_WIDTH - TEXTBOXVIEW_MIN_WIDTH : left),
                (NoteUtil.PAGE_HEIGHT - top < TEXTBOXVIEW_MIN_HEIGHT ? NoteUtil.PAGE_HEIGHT - TEXTBOXVIEW_MIN_HEIGHT : top), 0);
    }

    /**
     * Resets the page font settings and refreshes the toolbar before building the box.
     * insertNoteObject gives it an id and an undo record, then the keyboard is shown and the box
     * becomes current.
     */
    public void insertText(int left, int top, float rotation) {
        RichEditData.FontSetData data = mNotePage.getFontSetData();
        data.reset();
        mNotePage.updateFontToolBar();

        NoteObject noteObject = new TextBoxView(mContext, mNotePage, this);
        noteObject.loadObjectContent();
        ((TextBoxView) noteObject).initLayout(left, top);
        noteObject.setRotation(rotation);
        insertNoteObject(noteObject);
        ((TextBoxView) noteObject).showSoftKeyboard();
        mCurrentEditView = noteObject;
    }

    /**
     * Follows the same setup as insertText but assigns the id, adds the view and records the undo
     * itself. The box becomes current before the paste runs.
     */
    public void insertTextBoxViewFromClipboardManager(int left, int top) {
        RichEditData.FontSetData data = mNotePage.getFontSetData();
        data.reset();
        mNotePage.updateFontToolBar();

        TextBoxView textBoxView = new TextBoxView(mContext, mNotePage, this);
        textBoxView.loadObjectContent();
        textBoxView.initLayout(left, top);

        textBoxView.setId(++mObjectIndex);
        int orderId = getChildCount();

        addView(textBoxView, orderId);

        mCurrentEditView = textBoxView;
        textBoxView.pasteFromClipboardManager();

        UndoObject<?> object = new UndoNoteObject(UndoObjectData.UNDO_TYPE_NOTEOBJECT_ADD, orderId, textBoxView);
        ((NotePage) getParent()).addUndoObject(object);
    }

    private ClipboardManager mClipboardManager;

    /**
     * Takes the sizes it is given and measures each non-GONE child exactly at its current laid-out
     * width and height. Children therefore keep the size from their last layout() call, and one
     * never laid out measures 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeigth);

        for (int i = 0, count = super.getChildCount(); i < count; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                int widthSpec = MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY);

                int heightSpec = MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY);

                child.measure(widthSpec, heightSpec);
            }
        }
    }

    /**
     * Re-applies each child's own bounds. Positions are absolute in this view and change only
     * through layout() calls made elsewhere.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                NoteLog.debug(4, "child view at " + i + " measure width=" + child.getMeasuredWidth() + " measure height=" +
                        child.getMeasuredHeight());
                child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
    }

    /**
     * Unregisters the clipboard listener from the application-wide service, which would otherwise
     * keep holding it. mContext is null afterwards, so methods that build views must not run after
     * detaching.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
            mClipboardManager = null;
        }
        mContext = null;
    }

    @Override
    public void onTextChangeLine() {
        drawResizeView();
    }

    /**
     * True once any loaded record was skipped because its file was missing.
     */
    public boolean isObjectUpdated() {
        return mIsObjectChanged;
    }
}
