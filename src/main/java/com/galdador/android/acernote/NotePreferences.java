/*
 * Static helpers around Android SharedPreferences: every method opens a preferences file by name
 * with the same access mode and then reads, writes or removes one key. Methods without a prefName
 * argument all work on the single file named by PREFERENCE_NAME, while the overloads take the file
 * name from the caller. Writes go through an Editor and are saved with commit(), so each setter
 * has written to storage before it returns, and commit()'s success flag is not passed back. The
 * KEY_ constants are the key names callers pass in, and only resetProfile uses some of them here.
 */
package com.galdador.android.acernote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class NotePreferences {
    /**
     * Only the string values reach the preferences file, so changing one makes the values already
     * saved under the old string unreachable.
     */
    public static final String KEY_AUTO_SYNC = "auto_sync";
    public static final String KEY_BOOK_LAST_OPENED = "book_last_opened";
    public static final String KEY_CURRENT_ACCOUNT = "current_account";
    public static final String KEY_CURRENT_BOOK = "current_book";
    public static final String KEY_CURRENT_LAYER = "current_layer";
    public static final String KEY_CURRENT_MENU_ITEM_ID = "current_menu_item_id";
    public static final String KEY_CURRENT_PAGE = "current_page";
    public static final String KEY_CURRENT_PEN_PROFILE = "current_pen_profile";
    /**
     * The stored key is "backup_root" even though the constant says DRIVE_BACKUP_ID, so a rename
     * must keep the string to keep existing data.
     */
    public static final String KEY_DRIVE_BACKUP_ID = "backup_root";
    public static final String KEY_DRIVE_ROOT_ID = "drive_root";
    public static final String KEY_EDITTEXT_MODE_STATUS = "edittext_mode_status";
    public static final String KEY_ERASER_WIDTH = "eraser_width";
    public static final String KEY_HAPTIC_ON = "haptic_on";
    public static final String KEY_HAS_PREMIUM_VERSION = "has_premium_version";
    public static final String KEY_HIDE_NEW_RECORDING_RENAME = "hide_new_recording_rename";
    public static final String KEY_LASSO_MODE_STATUS = "lasso_mode_status";
    public static final String KEY_LAST_BACKUP_DEST = "last_backup_dest_key";
    public static final String KEY_LAST_BACKUP_TIME = "last_backup_time_key";
    /**
     * Three pen profiles, 0 to 2, each keep a color, a color alpha, a type and a width under keys
     * of their own.
     */
    public static final String KEY_PEN_PROF0_COLOR = "pen_prof0_color";
    public static final String KEY_PEN_PROF0_COLOR_ALPHA = "pen_prof0_color_alpha";
    public static final String KEY_PEN_PROF0_TYPE = "pen_prof0_type";
    public static final String KEY_PEN_PROF0_WIDTH = "pen_prof0_width";
    public static final String KEY_PEN_PROF1_COLOR = "pen_prof1_color";
    public static final String KEY_PEN_PROF1_COLOR_ALPHA = "pen_prof1_color_alpha";
    public static final String KEY_PEN_PROF1_TYPE = "pen_prof1_type";
    public static final String KEY_PEN_PROF1_WIDTH = "pen_prof1_width";
    public static final String KEY_PEN_PROF2_COLOR = "pen_prof2_color";
    public static final String KEY_PEN_PROF2_COLOR_ALPHA = "pen_prof2_color_alpha";
    public static final String KEY_PEN_PROF2_TYPE = "pen_prof2_type";
    public static final String KEY_PEN_PROF2_WIDTH = "pen_prof2_width";
    public static final String KEY_PREVIOUS_MENU_ITEM_ID = "previous_menu_item_id";
    public static final String KEY_TUTORIAL_STATUS = "tutorial_status";
    public static final String KEY_UPLOAD_FREQUENCY = "upload_frequency";
    public static final String KEY_SYNC_ONLY_WIFI = "only_wifi";
    /**
     * Shared by every method, including the overloads that open another file, so all files are
     * opened the same way.
     */
    private static final int ACCESS_MODE = Context.MODE_MULTI_PROCESS;
    /**
     * Name of the default file; changing it leaves earlier saved values behind in the old file.
     */
    private static final String PREFERENCE_NAME = "com.galdador.android.acernote.ui.note_preferences";

    /**
     * Gives callers the default file's SharedPreferences object directly, for reads or edits that
     * the single-key helpers below do not cover.
     */
    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCE_NAME, ACCESS_MODE);
    }

    /**
     * Writes three fixed values in one commit: layer 2, menu item id 0 and pen profile 0. Pen
     * profile colors, widths and every other key stay as they were.
     */
    public static void resetProfile(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        Editor edit = prefs.edit();

        edit.putInt(NotePreferences.KEY_CURRENT_LAYER, 2);
        edit.putInt(NotePreferences.KEY_CURRENT_MENU_ITEM_ID, 0);
        edit.putInt(NotePreferences.KEY_CURRENT_PEN_PROFILE, 0);
        edit.commit();
    }

    /**
     * A key that already holds another type is overwritten. Reading an int key with a getter of
     * another type makes SharedPreferences throw ClassCastException.
     */
    public static void setIntegerPref(Context ctx, String key, int value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Same as the form above, but on the file named prefName, which Android creates on the first
     * write if it does not exist yet.
     */
    public static void setIntegerPref(Context ctx, String prefName, String key, int value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Returns default_value when the key is absent. A key stored with another type makes getInt
     * throw ClassCastException instead.
     */
    public static int getIntegerPref(Context ctx, String key, int default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        return prefs.getInt(key, default_value);
    }

    public static int getIntegerPref(Context ctx, String prefName, String key, int default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        return prefs.getInt(key, default_value);
    }

    public static void setBooleanPref(Context ctx, String key, boolean value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static void setBooleanPref(Context ctx, String prefName, String key, boolean value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * An absent key gives default_value, following the same rule as getIntegerPref.
     */
    public static boolean getBooleanPref(Context ctx, String key, boolean default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        return prefs.getBoolean(key, default_value);
    }

    public static boolean getBooleanPref(Context ctx, String prefName, String key, boolean default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        return prefs.getBoolean(key, default_value);
    }

    /**
     * A null value removes the key, because SharedPreferences.Editor treats putString with null
     * like remove.
     */
    public static void setStringPref(Context ctx, String key, String value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void setStringPref(Context ctx, String prefName, String key, String value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * default_value may be null, so a caller can tell an absent key apart from any stored string.
     */
    public static String getStringPref(Context ctx, String key, String default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        return prefs.getString(key, default_value);
    }

    public static String getStringPref(Context ctx, String prefName, String key, String default_value){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        return prefs.getString(key, default_value);
    }

    /**
     * Removing a key that is not there leaves the file as it was, and later getters return their
     * default.
     */
    public static void removePref(Context ctx, String key){
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    public static void removePref(Context ctx, String prefName, String key){
        SharedPreferences prefs = ctx.getSharedPreferences(
                prefName, ACCESS_MODE);
        Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Empties only the default file; files written through the prefName overloads keep their data.
     */
    public static void clearAllPrefs(Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCE_NAME, ACCESS_MODE);
    	prefs.edit().clear().commit();
    }
}
