/*
 * Application subclass that, at process start, records the app context and sets several app-wide
 * flags that the rest of the app reads through static getters. Premium status comes from a stored
 * preference or from the device check in NoteUtil. Play Store support comes from the installed
 * store's label, and vibration support from matching the device model against a resource list. The
 * getters only return meaningful values after onCreate has run, because that is where every flag
 * is set.
 */
package com.galdador.android.acernote;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class GlobalApp extends Application {

    private static boolean mHasPlayStoreSupported = false;
    private static boolean mHasPremiumVersion = false;
    private static boolean mIsImmVibeSupported;

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the preference read and setPremiumVersion below, both of which pass
        // mContext.
        mContext = this;

        // set play store / premium version	
        mHasPlayStoreSupported = isGooglePlayStoreInstalled();
        if (NotePreferences.getBooleanPref(mContext, "has_premium_version", false)) {
            mHasPremiumVersion = true;
        }
        // A qualifying device is made premium once and the preference stores it, so later launches
        // take the preference branch above.
        if (!mHasPremiumVersion && NoteUtil.isAcerDevice(this)) {
            setPremiumVersion();
        }
        NoteStoredUtil.start();
        confirmImmVibeSupported();
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean hasPlayStoreSupported() {
        return mHasPlayStoreSupported;
    }

    public static boolean isPremiumVersion() {
        return mHasPremiumVersion;
    }

    /**
     * Writes the preference before setting the flag, so the status survives restarts; callers need
     * onCreate to have set mContext first.
     */
    public static void setPremiumVersion() {
        NotePreferences.setBooleanPref(mContext, "has_premium_version", true);
        mHasPremiumVersion = true;
    }

    private boolean isGooglePlayStoreInstalled() {
        boolean app_installed = false;
        final PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            // The package existing is not enough: its label must be non-empty and start with
            // "Google Play".
            if (!TextUtils.isEmpty(label) && label.startsWith("Google Play"))
                app_installed = true;
            else
                app_installed = false;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            NoteLog.info("Google Play Store is not installed");
        }
        return app_installed;
    }

    private void confirmImmVibeSupported() {
        mIsImmVibeSupported = false;
        String[] immVibeModelNames = mContext.getResources().getStringArray(R.array.support_immvibe_model);
        List<String> modelNameList = Arrays.asList(immVibeModelNames);
        // The loop doesn't stop at a match: any case-insensitive match against Build.MODEL sets
        // the flag, and an empty array leaves it false.
        for (int i = 0, l = modelNameList.size(); i < l; i++) {
            if (Build.MODEL.equalsIgnoreCase(modelNameList.get(i))) {
                NoteLog.info("Support ImmeVibe (model name:" + Build.MODEL + ")");
                mIsImmVibeSupported = true;
            }
        }
    }

    public static boolean isImmVibeSupported() {
        return mIsImmVibeSupported;
    }

}
