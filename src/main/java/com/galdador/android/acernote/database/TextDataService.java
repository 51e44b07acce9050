/*
 * Keeps the "alltext" SQLite table in step with note data by handling intents one at a time on the
 * IntentService worker thread. Insert, delete and update actions apply ContentValues and where
 * clauses carried in the intent extras. The restore action rebuilds the whole table from the
 * notebook folders on disk and then broadcasts INTENT_ACTION_FINISH_RESTORE. The database is
 * opened writable in onCreate and closed in onDestroy, and every action in onHandleIntent uses
 * that one handle.
 */
package com.galdador.android.acernote.database;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.DataConstants;
import com.galdador.android.acernote.data.NoteBookJsonData;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.data.NoteSectionData;
import com.galdador.android.acernote.mediaservice.AudioRecordJsonData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextDataService extends IntentService {
	
	/**
	 * Action strings matched against intent.getAction() in onHandleIntent; an intent whose action
	 * matches none of these is ignored.
	 */
	public static final String INTENT_INSERT_DATA = "INTENT_INSERT_DATA";
	public static final String INTENT_DELETE_DATA = "INTENT_DELETE_DATA";
	public static final String INTENT_UPDATE_DATA = "INTENT_UPDATE_DATA";
    public static final String INTENT_RESTORE_DATABASE = "INTENT_RESTORE_DATABASE";
    public static final String INTENT_ACTION_FINISH_RESTORE =
            "INTENT_ACTION_FINISH_RESTORE";
	
	/**
	 * Extra keys: the where clause string, and the ContentValues payload, which is an ArrayList
	 * for insert but a single parcelable for update.
	 */
	public static final String BUNDLE_DATA_WHERE = "BUNDLE_DATA_WHERE";
	public static final String BUNDLE_CONTENT_VALUE = "BUNDLE_CONTENT_VALUE";
	
	/**
	 * Opened in onCreate and shared by all intents, which IntentService delivers one after another
	 * on a single worker thread.
	 */
	private SQLiteDatabase db;
	
    @Override
    public void onCreate() {
        super.onCreate();
        
    	NoteDataSQLite helper = new NoteDataSQLite(this);
    	db = helper.getWritableDatabase();
    }

    @Override
    public void onDestroy() { 
    	if (db != null) {
    		db.close();
    	}
        super.onDestroy();
    }
	
	public TextDataService() {
		super("TextDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		final String action = intent.getAction();
		
		if(action.equals(INTENT_INSERT_DATA)) {
			
			// Each row is inserted on its own with "" as the null-column hack; a missing or empty
			// list inserts nothing.
			final ArrayList<ContentValues> cvList = intent.getParcelableArrayListExtra(BUNDLE_CONTENT_VALUE);
			
			if(cvList != null && cvList.size() != 0) {
				for(ContentValues cv : cvList) {
					db.insert("alltext", "", cv);
				}
			}
		}
		else if(action.equals(INTENT_DELETE_DATA)) {
			
			final String where = intent.getExtras().getString(BUNDLE_DATA_WHERE);
			
			// A missing or empty where clause is skipped, so this action never clears the whole
			// table; the clause is passed as raw SQL with the bound arguments sent, if any.
			if(where != null && !where.equals("")) {
				// Where arguments are read under a literal key; when that extra is absent the
				// array is null and the clause is used without bindings.
				db.delete("alltext", where,
						intent.getExtras().getStringArray("BUNDLE_DATA_WHERE_ARGS"));
			}
		}
		else if(action.equals(INTENT_UPDATE_DATA)) {
			
			final String where = intent.getExtras().getString(BUNDLE_DATA_WHERE);
			
			// Same empty-clause guard as delete, but no where arguments are passed, so the clause
			// must be complete SQL by itself.
			if(where != null && !where.equals("")) {
				// Reads a single ContentValues under the same key that insert uses for a list.
				final ContentValues cv = intent.getExtras().getParcelable(BUNDLE_CONTENT_VALUE);
				db.update("alltext", cv, where, null);
			}
		}
        else if (action.equals(INTENT_RESTORE_DATABASE)) {
            restoreDatabase();
        }
	}
    
    private void restoreDatabase() {
        // Every row is removed before scanning, so if the folder cannot be listed the table is
        // left empty and no finish broadcast is sent.
        db.delete("alltext", null, null);

        File[] files = new File(NoteUtil.getNoteBooksFolder()).listFiles();
        if (files != null) {
            final ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

            for (File file : files) {
                // Only subdirectories count as notebooks, and each directory name is used as the
                // book id on every row built for it.
                if (!file.isDirectory()) {
                    continue;
                }

                final String bookId = file.getName();
                final NoteBookJsonData noteBookJsonData = NoteBookUtils
                        .loadNoteBookJsonDataByBookUuid(bookId);
                // A book whose JSON cannot be loaded is skipped entirely, including its sections,
                // audio records and pages.
                if (noteBookJsonData == null) {
                    continue;
                }
                cvList.add(NoteDataSQLite.createContentValues(NoteDataSQLite.DATABASE_TYPE_BOOKNAME,
                        bookId, noteBookJsonData.getNoteBookName()));

                List<NoteSectionData> sectionDataList = noteBookJsonData.getSectionDataList();
                if (sectionDataList != null) {
                    for (NoteSectionData sectionData : sectionDataList) {
                        final String sectionName = sectionData.getName();
                        String pageUuid = "";

                        final List<String> pageUuidList = sectionData.getPageUuidList();
                        // A section row points at the section's first page, or at "" when the
                        // section has no pages.
                        if (pageUuidList != null && pageUuidList.size() != 0) {
                            pageUuid = pageUuidList.get(0);
                        }
                        cvList.add(NoteDataSQLite.createContentValues(NoteDataSQLite.DATABASE_TYPE_SECTION,
                                bookId, pageUuid, "", sectionName));
                    }
                }

                final AudioRecordJsonData audioRecordJsonData = NoteBookUtils
                        .loadAudioRecordJsonDataByBookUuid(bookId);
                if (audioRecordJsonData != null) {
                    for (AudioRecordData audioData : audioRecordJsonData.getRecordFileList()) {
                        final ContentValues cv = NoteDataSQLite.createContentValues(
                                NoteDataSQLite.DATABASE_TYPE_AUDIO_RECORD, bookId, "",
                                audioData.getRecordFileName(), audioData.getAudioName());
                        cvList.add(cv);
                    }
                }

                // Page ids are listed from the book folder, and each page's object container file
                // is read from the pageID subfolder beneath it.
                final String[] pageIDList = NoteBookUtils.loadNotePageUUID(file.getAbsolutePath()
                        + "/");
                if (pageIDList != null) {
                    for (String pageID : pageIDList) {
                        try {
                            final FileInputStream fis = new FileInputStream(file.getAbsolutePath()
                                    + "/" + pageID + "/" + DataConstants.FILE_OBJECTCONTAINER);

                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis,
                                    "UTF-8"));
                            final Writer writer = new StringWriter();

                            // Reads the whole file as UTF-8 in 1024-char chunks into the
                            // StringWriter before parsing it as one JSON object.
                            final char[] buffer = new char[1024];
                            for (;;) {
                                final int n = reader.read(buffer);
                                if (n == -1)
                                    break;
                                writer.write(buffer, 0, n);
                            }
                            fis.close();

                            final JSONObject jsonstr = new JSONObject(writer.toString());
                            if (jsonstr.has("Note_Object")) {
                                final JSONArray jsonArrayNoteObjectData = jsonstr
                                        .getJSONArray("Note_Object");
                                final int NoteObjectDataLength = jsonArrayNoteObjectData.length();
                                if (NoteObjectDataLength > 0) {
                                    for (int i = 0; i < NoteObjectDataLength; i++) {
                                        final JSONObject jsonData = jsonArrayNoteObjectData
                                                .getJSONObject(i);
                                        // getInt throws JSONException when the key is missing,
                                        // which ends processing of the remaining objects on this
                                        // page but not on other pages.
                                        final int objectType = jsonData.getInt("Object_Type");
                                        // type 3 holds a text string
                                        if (objectType == DataConstants.OBJECT_TYPE_EDITBOX) {
                                            String context = Html.fromHtml(
                                                    jsonData.getString("Object_Text_String"))
                                                    .toString();
                                            // Text that renders to an empty string adds no row.
                                            if (context.length() != 0) {
                                                // drop the trailing line breaks that Html.fromHtml appends
                                                int end = context.length();
                                                // Example: "Hello\nWorld\n\n" is trimmed to
                                                // "Hello\nWorld" here, and the next replace turns it
                                                // into "Hello World", so each stored text is a
                                                // single line.
                                                while (end > 0 && context.charAt(end - 1) == '\n') {
                                                    end--;
                                                }
                                                context = context.substring(0, end);
                                                context = context.replace("\n", " ");
                                                cvList.add(NoteDataSQLite.createContentValues(
                                                        NoteDataSQLite.DATABASE_TYPE_TEXTBOX, bookId,
                                                        pageID, "", context));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (FileNotFoundException e) {
                            // A failure on one page is only printed, and the loop carries on with
                            // the next page id.
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
 
            // Rows are inserted only after every book has been scanned, so the table stays empty
            // for the whole scan.
            if (cvList != null && cvList.size() != 0) {
                for (ContentValues cv : cvList) {
                    db.insert("alltext", "", cv);
                }
            }
            // Sent after the inserts finish, so receivers see the rebuilt table.
            Intent intent = new Intent();
            intent.setAction(INTENT_ACTION_FINISH_RESTORE);
            sendBroadcast(intent);
        }
    }
}
