/*
 * A ContentProvider that holds nothing: it starts successfully, answers every query, type lookup
 * and insert with null, and reports zero rows for every delete and update.
 */
package com.galdador.android.acernote.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Test helper: a content provider that holds nothing; a test's provider answers what it needs. */
public class EmptyContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start, so the provider can be attached without
        // failing.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Zero rows changed, since the provider holds no rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
