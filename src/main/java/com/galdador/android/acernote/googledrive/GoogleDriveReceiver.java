/*
 * Turns incoming broadcasts into commands for GoogleDriveService: boot, screen off, screen on,
 * network connectivity changes, account list changes, and an upload request from the app. Each one
 * starts the service with a matching action string. Broadcasts with any other action are ignored.
 */
package com.galdador.android.acernote.googledrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GoogleDriveReceiver extends BroadcastReceiver {

    private static final String TAG = "GoogleDriveReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // After boot, the service is started with the init action.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.init");
            context.startService(googleDriveService);
        } else if (intent.getAction().equals("com.galdador.android.acernote.action.upload")) {
            // The book id comes from the first category of the incoming intent, not from an extra.
            // The sender must add at least one category, or the array index fails. The id is
            // passed to the service as the "book_uuid" extra.
            String bookUuid = (String)intent.getCategories().toArray()[0];
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.upload");
            googleDriveService.putExtra("book_uuid", bookUuid);
            context.startService(googleDriveService);
        } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.stop.sync");
            context.startService(googleDriveService);
        } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.resume.sync");
            context.startService(googleDriveService);
        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.network");
            context.startService(googleDriveService);
        } else if (intent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
            Intent googleDriveService = new Intent(context, GoogleDriveService.class);
            googleDriveService.setAction("com.galdador.android.acernote.action.update.account");
            context.startService(googleDriveService);
        }
        
	}
}
