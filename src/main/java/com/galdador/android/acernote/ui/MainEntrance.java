/*
 * Launcher entry point that only logs its start, opens Portal by explicit package and class name
 * with CLEAR_TOP, then finishes itself so it does not stay in the back stack.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdador.android.acernote.NoteLog;

public class MainEntrance extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NoteLog.info(">>>>> (Application Entry) onCreate <<<<<");

        startPortal();
        finish();
    }

    private void startPortal() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(Intents.INTENT_PACKAGE_NAME, Intents.INTENT_PORTAL_CLASS_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
}
