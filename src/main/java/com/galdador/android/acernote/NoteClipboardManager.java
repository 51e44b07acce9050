/*
 * Holds one app-wide clipboard in static fields and pastes it back onto a note page. Each copy
 * method sets mClipType and the fields for its kind. A whole note object is stored with an image
 * file path for images, a text selection with its size, and a lasso selection with its path,
 * bounds and bitmap. Paste dispatches on mClipType and falls back to the system clipboard when the
 * app holds nothing of its own. A later copy replaces the type but overwrites only some of the
 * other kinds' fields, and only the NOTE_OBJECT path reads mNoteObject.
 */
package com.galdador.android.acernote;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.Toast;

import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.media.ImageMediaView;
import com.galdador.android.acernote.media.MediaView;
import com.galdador.android.acernote.media.TextBoxView;

import java.io.File;
import java.io.IOException;

public class NoteClipboardManager {

    public static final int PASTE_TOP = 100;
    public static final int PASTE_LEFT = 100;

    private static enum ClipType {
        NOTE_OBJECT, TEXT, LASSO, NONE
    };

    /**
     * Drives both hasClip and paste; stays NONE until the first copy.
     */
    private static ClipType mClipType = ClipType.NONE;

    private static NoteObject mNoteObject;
    private static String mTempImageFilePath;

    private static String mSpannedSelectionText;
    private static int mSelectionTextWidth;
    private static int mSelectionTextHeight;

    private static Path mSelectionPath = new Path();
    private static Rect mSelectedRect = new Rect();
    /**
     * Owned here after copyLassoSelection, which recycles the previous bitmap when a new one
     * replaces it.
     */
    private static Bitmap mSelectionForeClip;

    public static boolean hasClip(Context context) {
        boolean ret = false;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // An image clip depends on its file: if the file is gone, the clip is dropped and the
        // state reset to NONE so later pastes don't try to insert it.
        if (mClipType == ClipType.NOTE_OBJECT && mNoteObject instanceof ImageMediaView) {
            if (new File(mTempImageFilePath).exists()) {
                ret = true;
            } else {
                mClipType = ClipType.NONE;
                mNoteObject = null;
                ret = false;
            }
        } else if (mClipType == ClipType.NONE && !clipboard.hasPrimaryClip())
            ret = false;
        else
            ret = true;
        return ret;
    }

    public static boolean hasLassoClip() {
        if (mClipType == ClipType.LASSO)
            return true;
        return false;
    }

    public static void cut(NoteObject noteObject) {
        // Non-edit-box objects have their image copied to the clipboard temp file, so the paste
        // uses a separate copy rather than the object's own file.
        if (noteObject.getObjectType() != DataConstants.OBJECT_TYPE_EDITBOX) {
            NoteUtil.createFolder(DataConstants.FOLDER_CLIPBOARD_TEMP);
            NoteUtil.deleteFile(DataConstants.FILE_CLIPBOARD_TEMP);
            File file = new File(((ImageMediaView) noteObject).getImagePath());
            try {
                NoteUtil.copyFileTo(file, new File(DataConstants.FILE_CLIPBOARD_TEMP));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // copy sets mTempImageFilePath to the object's own image path, so the temp path must be
        // assigned after this call, not before.
        copy(noteObject);
        mTempImageFilePath = DataConstants.FILE_CLIPBOARD_TEMP;
    }

    public static void copy(NoteObject noteObject) {
        mClipType = ClipType.NOTE_OBJECT;
        mSpannedSelectionText = null;
        mNoteObject = noteObject;
        // Images keep their path so that hasClip can later check that the file still exists.
        if (noteObject instanceof ImageMediaView) {
            mTempImageFilePath = ((ImageMediaView) noteObject).getImagePath();
        }
        Toast.makeText(noteObject.getContext(), R.string.toast_copy, Toast.LENGTH_SHORT).show();

        if (noteObject instanceof TextBoxView) {
            ((TextBoxView) noteObject).copyTextBoxView();// trigger to save copy
                                                         // item
        }
    }

    public static void copyJustText(String spannedText, int width, int height) {
        mClipType = ClipType.TEXT;
        mSpannedSelectionText = spannedText;
        mSelectionTextWidth = width;
        mSelectionTextHeight = height;
        // Clearing the object means a later object paste cannot reuse one from an earlier copy.
        mNoteObject = null;
    }

    public static void copyLassoSelection(Path path, Rect pathRect, Bitmap foregroundClip) {
        mClipType = ClipType.LASSO;
        mSelectionPath.set(path);
        mSelectedRect.set(pathRect);
        if (mSelectionForeClip != null && !mSelectionForeClip.isRecycled())
            mSelectionForeClip.recycle();
        mSelectionForeClip = foregroundClip;
        mNoteObject = null;
    }

    public static void paste(NotePage notePage, ObjectContainerView objContainerView, int eventX, int eventY) {
        objContainerView.disableObjEditableMode();

        if (mClipType == ClipType.NOTE_OBJECT) {
            pasteNoteObject(notePage, objContainerView, eventX, eventY);
        } else if (mClipType == ClipType.LASSO) {
            pasteLasso(notePage, eventX, eventY);
        } else if (mClipType == ClipType.TEXT) {
            pasteText(notePage, objContainerView, eventX, eventY);
        } else if (((ClipboardManager) notePage.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip()) {
            pasteText(notePage, objContainerView, eventX, eventY);
        }
    }

    private static void pasteNoteObject(NotePage notePage, ObjectContainerView objContainerView, int eventX, int eventY) {

        int width = mNoteObject.getRight() - mNoteObject.getLeft();
        int height = mNoteObject.getBottom() - mNoteObject.getTop();

        // Centres the copy on the touch point: a 200×100 object pasted at (500, 400) gets l=400,
        // t=350, r=600, b=450.
        int l = eventX - width / 2;
        int r = l + width;

        int t = eventY - height / 2;
        int b = t + height;

        if (mNoteObject instanceof ImageMediaView) {
            notePage.insertImage(mTempImageFilePath, mNoteObject.getObjectType(), l, t, r, b, mNoteObject.getRotation());
            String url = mNoteObject.getUrl();
            if (url != null && !url.isEmpty()) {
                // The URL is applied to whatever getCurrentEditView returns right after
                // insertImage.
                objContainerView.getCurrentEditView().setUrl(url);
            }
        } else if (mNoteObject instanceof MediaView) {
            // do nothing
        } else if (mNoteObject instanceof TextBoxView) {
            objContainerView.insertText(eventX, eventY, mNoteObject.getRotation());
            TextBoxView tbv = (TextBoxView) objContainerView.getCurrentEditView();
            // The new box first takes the original's state, then is resized to the original's
            // width and height.
            tbv.cloneState((TextBoxView) mNoteObject);
            tbv.setEditTextLayout(width, height);
            tbv.hideSoftKeyboard();
            tbv.setEditable();
        }
    }

    private static void pasteText(NotePage notePage, ObjectContainerView objContainerView, int eventX, int eventY) {
        // Width 0 means no sized text selection was stored, because it stays 0 until copyJustText
        // runs, so the system clipboard content is inserted instead.
        if (mSelectionTextWidth == 0)
            objContainerView.insertTextBoxViewFromClipboardManager(eventX, eventY);
        else {
            TextBoxView tbv = new TextBoxView(objContainerView.getContext(), notePage, objContainerView, mSpannedSelectionText);
            tbv.loadObjectContent();
            // Text is placed with its top-left corner at the touch point, unlike object pastes,
            // which are centred.
            tbv.layout(eventX, eventY, eventX + mSelectionTextWidth, eventY + mSelectionTextHeight);
            tbv.setRotation(0);
            tbv.setEditTextLayout(mSelectionTextWidth, mSelectionTextHeight);
            objContainerView.insertNoteObject(tbv);
            tbv.clearTextBoxFocus();
            objContainerView.setCurrentEditView(tbv);
            tbv.setEditable();
        }
    }

    private static void pasteLasso(NotePage notePage, int eventX, int eventY) {
        // startX and endX form the centred top-left of the selection, with endX holding the y
        // value; a 100×60 rect pasted at (300, 200) gives startX 250 and endX 170.
        int startX = eventX - mSelectedRect.width() / 2;
        int endX = eventY - mSelectedRect.height() / 2;

        Path path = new Path(mSelectionPath);
        // Shifts the stored path by the distance from its original top-left to the new one, so its
        // shape is kept.
        path.offset(startX - mSelectedRect.left, endX - mSelectedRect.top);
        notePage.pasteClip(path, mSelectionForeClip);

    }

}
