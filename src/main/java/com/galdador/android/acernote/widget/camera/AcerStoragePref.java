/*
 * Maps a boolean SD-card choice to storage locations, returning the SD-card bucket id, directory
 * or DCIM path when true and the internal one when false. The static helpers need no instance.
 * Each instance keeps its own SD flag and a one-shot switched flag, read through isSDCard and
 * ifStorageSwitched.
 */
package com.galdador.android.acernote.widget.camera;

import android.os.Environment;
import android.util.Log;

import com.galdador.android.acernote.NoteStoredUtil;

public class AcerStoragePref {
	private static final String TAG = "Camera_AcerStoragePref";
    
	public static final String KEY = "pref_camera_storage_key";
	public static final String VALUE_SD = "external";
	public static final String VALUE_INTERNAL = "internal";            
	public static final String INTENT_Key = "isSDCard";
	private static final String SD_PATH = "/mnt/external_sd" ;
	public static final String SD_DCIM = SD_PATH + "/DCIM";
	/**
	 * Computed once at class initialization from the platform's public DCIM directory, so later
	 * changes to that location are not reflected here.
	 */
	public static final String INTL_DCIM = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();                 
    private boolean mIsSD = false;
    private boolean mIfStorageSwitched = false;
    
    public boolean isSDCard() {
    	return mIsSD;
    }
    
	public static String getStoragePath() {
    	return SD_PATH;
    }	
	
	public static String bucketId(boolean bSdCard)
	{
		return bSdCard ?  NoteStoredUtil.SD_BUCKET_ID :  NoteStoredUtil.INTL_BUCKET_ID;
	}

	public static String directory(boolean bSdCard)
	{
		return bSdCard ?  NoteStoredUtil.SD_DIRECTORY :  NoteStoredUtil.INTL_DIRECTORY;
	}
	
	public static String dcim(boolean bSdCard)
	{
		return bSdCard ? SD_DCIM : INTL_DCIM;
	}
	
	// Returns whether the storage was switched and clears the flag.
	public boolean ifStorageSwitched() {
		// The value is copied before clearing, so this call reports the earlier state and later
		// calls return false until the flag is set again.
		boolean ifStorageSwitched = mIfStorageSwitched;
		mIfStorageSwitched = false;
		Log.d(TAG, "ifStorageSwitched :" + ifStorageSwitched);
		return ifStorageSwitched;
    }
}
