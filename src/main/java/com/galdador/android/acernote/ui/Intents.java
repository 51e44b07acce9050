/*
 * Central store of names and intent builders for moving between screens: component class names,
 * extra keys, custom actions and request codes used elsewhere, plus static factories that build
 * intents for picking, cropping, recording and sharing media, reopening a notebook in Portal, the
 * tutorial, a cloud service and the Google account picker. The picker, crop and video-capture
 * factories assign a new Intent to one static field and return it, while the share, session,
 * tutorial and cloud factories build local intents.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.android.acernote.book.NoteBook;
import com.galdador.android.acernote.ui.imagecrop.CropImage;
import com.galdador.android.acernote.ui.imagecrop.ImageObjectCropActivity;
import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;

public class Intents {
    public static final String FRIENDSHIP_INTENT_CREATE_ACT = "com.galdador.android.friendship.create";

    public static final String INTENT_PACKAGE_NAME
            = "com.galdador.android.acernote";
    public static final String PORTAL_PACKAGE_NAME
            = INTENT_PACKAGE_NAME + ":portal";
    /**
     * Class names are full strings built from the package, so an intent can target a component
     * through setClassName, as MainEntrance does for Portal, without referring to the class.
     */
    public static final String INTENT_PORTAL_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.Portal";

    public static final String INTENT_BOOK_SETTING_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.BookSettingActivity";
    public static final String INTENT_APP_SETTINGS_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.AppSettingsActivity";
    public static final String INTENT_INVITE_FRIENDS_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".referral.ReferralActivity";
    public static final String INTENT_REQUEST_PREMIUM_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.RequestPremiumActivity";
    public static final String INTENT_SEARCH_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.SearchActivity";
    public static final String INTENT_GOOGLEDRIVE_SETTING_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.GoogleDriveSettingActivity";
    /**
     * The cloud service names are rooted at com.galdador.android rather than the acernote package,
     * so they name a component outside this package.
     */
    public static final String INTENT_INIT_ACERCLOUD_SERV_CLASS_NAME
            = "com.galdador.android" + ".service.acercloud.InitAcerCloud";
    public static final String INTENT_INIT_ACERCLOUD_SERV_PACKAGE_NAME
            = "com.galdador.android" + ".service.acercloud";
    public static final String INTENT_FULL_PAGE_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.FullPageActivity";
    public static final String INTENT_TUTORIAL_CLASS_NAME
            = INTENT_PACKAGE_NAME + ".ui.TutorialActivity";

    // bundle
    public static final String EXTRA_OPEN_BOOK_UUID     = "open_book_uuid";
    public static final String EXTRA_BOOK_NAME          = "book_name";
    public static final String EXTRA_BOOK_UUID          = "book_uuid";
    public static final String EXTRA_BOOK_UUID_LIST     = "book_uuid_list";
    public static final String EXTRA_BOOK_UUID_PATH_LIST     = "book_uuid_path_list";
    public static final String EXTRA_PAGE_UUID          = "page_uuid";
    public static final String EXTRA_PAGE_CHANGED       = "page_changed";
    public static final String EXTRA_PAGE_INDEX         = "page_index";
    public static final String EXTRA_CONTACT_NAME       = "contact_name";
    public static final String EXTRA_CONTACT_PHOTO      = "contact_photo";
    public static final String EXTRA_RECORD_FILE_PATH   = "record_path";
    public static final String EXTRA_RECORD_BOOKMARK_TIME  = "record_bookmark_time";
    // intent
    public static final String ACTION_NOTEBOOK_VIEW    = "com.galdador.android.intent.action.NOTEBOOK_VIEW";
    public static final String ACTION_SESSION_VIEW     = "com.galdador.android.intent.action.SESSION_VIEW";
    public static final String ACTION_RECORD_DEFAULT     = "com.galdador.android.intent.action.RECORD_DEFAULT";
    public static final String ACTION_STOP_RECORD     = "com.galdador.android.intent.action.STOP_RECORD";
    public static final String ACTION_NOTE_EDIT        = "com.galdador.android.intent.action.NOTE_EDIT";
    public static final String ACTION_NOTE_INSERT      = "com.galdador.android.intent.action.NOTE_INSERT";
    public static final String ACTION_DELETE_BOOKS      = "com.galdador.android.intent.action.DELETE_BOOKS";
    /**
     * These two are extra keys, not actions, though they follow the action strings.
     */
    public static final String CREATED_BOOK_UUID        = "created_book_uuid";
    public static final String EXTRA_SHARE_IMAGES_URI   = "share_images_uri";
    // Held only by apps signed like this one, so only they reach Portal's receiver.
    public static final String PERMISSION_NOTE_BROADCAST = "com.galdador.android.acernote.permission.NOTE_BROADCAST";


    // Request code
    public static final int REQUEST_PREMIUM = 10001;
    /**
     * Request codes let onActivityResult tell which started activity is returning, so each value
     * here must differ from the others.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 10002;
    public static final int REQUEST_CODE_FROM_ACERNOTE_FULLPAGE = 168;

    /**
     * Holds the intent most recently built by the media factories; each call assigns a new Intent,
     * so an intent returned earlier is not altered by a later call.
     */
    private static Intent mIntent;

    public static Intent getInsertVideoIntent() {
        mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.setType("video/*");
        return mIntent;
    }

    public static Intent getInsertImageIntent() {
        mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.setType("image/*");
        // setFlags, unlike addFlags, replaces every flag on the intent with just these two URI
        // grants.
        mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return mIntent;
    }

    public static Intent getInsertCropImageIntent(Context context, Uri selectImageUri,
            String destFile, String destMicroFile) {
        // Square crop: aspectX and aspectY of 1 with an 800 by 800 output and mask_output on, and
        // two paths are passed, save-dest and save-micro-dest.
        mIntent = new Intent(context, CropImage.class);
        mIntent.putExtra("image-path", selectImageUri);
        mIntent.putExtra("scale", true);
        mIntent.putExtra("aspectX", 1);
        mIntent.putExtra("aspectY", 1);
        mIntent.putExtra("outputX", 800);
        mIntent.putExtra("outputY", 800);
        mIntent.putExtra("mask_output", true);
        mIntent.putExtra("save-dest", destFile);
        mIntent.putExtra("save-micro-dest", destMicroFile);

        return mIntent;
    }

    public static Intent getImageObjectCropIntent(Context context, Uri selectImageUri,
            String destFile) {
        // Uses the same image-path and save-dest keys as the square crop, but with aspect 0 by 0,
        // scaling and masking off, and no output size or second path.
        mIntent = new Intent(context, ImageObjectCropActivity.class);
        mIntent.putExtra("image-path", selectImageUri);
        mIntent.putExtra("scale", false);
        mIntent.putExtra("aspectX", 0);
        mIntent.putExtra("aspectY", 0);
        mIntent.putExtra("mask_output", false);
        mIntent.putExtra("save-dest", destFile);

        return mIntent;
    }

    public static Intent getInsertByVideoRecIntent() {
        mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality of 0 asks the capture app for its low-quality setting, as MediaStore defines
        // the value.
        mIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        mIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10);
        // Unit is second
        mIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);

        return mIntent;
    }

    public static Intent getShareViaImgIntent(Uri contentUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType("image/png");
        // The read grant lets the receiving app open contentUri; the PDF share below does the
        // same.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return shareIntent;
    }

    public static Intent getShareViaPdfIntent(Uri contentUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType("application/pdf");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return shareIntent;
    }

    public static Intent getLaunchSessionViewIntent(Context context, NoteBook book) {
        Intent intent = new Intent(context, Portal.class);
        intent.setAction(ACTION_SESSION_VIEW);
        // CLEAR_TOP finishes any activities above an existing Portal in the task so the book opens
        // there; the extras carry the book's UUID and its current page index.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_BOOK_UUID, book.getBookUuid());
        intent.putExtra(EXTRA_PAGE_INDEX, book.getCurrentPageIndex());

        return intent;
    }

    public static Intent getTutorialIntent(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    public static Intent getShareImagesIntent(ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // The whole list goes into EXTRA_STREAM as parcelables; unlike the single-file shares, no
        // read-grant flag is added.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        return intent;
    }

    public static Intent getStartAcerCloudServiceIntent() {
        // An implicit intent carrying only an action string, so it reaches whichever component
        // declares that action.
        return new Intent("com.galdador.android.service.acercloud.startservice");
    }

    public static Intent getGoogleAccountPicker() {
      // Only accounts of type com.google are offered, and true makes the picker prompt even when
      // just one such account exists.
      return AccountPicker.newChooseAccountIntent(null, null,
              new String[] {"com.google"}, true, null, null, null, null);
    }
}
