/*
 * Loads the note's object container from its JSON file on a background thread that owns a Looper,
 * and hands each object to an ObjectContainerView. worker() reads the whole file as UTF-8 text and
 * parses it. parseNoteObjectData() then clears the view and passes every entry, with its index and
 * a last-item flag, to loadNoteObject. A missing file, bad encoding, I/O error or JSON error
 * clears the view and quits the looper, and so does an empty array. Looper.loop() at the end keeps
 * the thread alive until the looper is quit.
 */
package com.galdador.android.acernote.data;

import android.os.Looper;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.book.ObjectContainerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectContainerDataLoad extends DataThread {
    
    private ObjectContainerView mObjectContainer = null;
    /**
     * Set to this thread's looper in worker(); quitting it lets the final Looper.loop() return so
     * the thread can finish.
     */
    private Looper mLooper;

    public ObjectContainerDataLoad(ObjectContainerView objectContainer, String parentFolder) {
        super(parentFolder);
        mObjectContainer = objectContainer;
    }

    @Override
    protected void worker() {
        // Looper.prepare() throws if the running thread already has a looper, so worker() must run
        // on a thread without one.
        Looper.prepare();
        mLooper = Looper.myLooper();
        NoteLog.debug("ObjectContainerDataLoad start");
        String jsonfile = mBookFolder + DataConstants.FILE_OBJECTCONTAINER;
        try {
            FileInputStream fis = new FileInputStream(jsonfile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            int n;
            // Copies in 1024-char chunks until read() returns -1 at end of file, so the whole file
            // is held in memory before parsing.
            while ((n = reader.read(buffer)) != -1) {
                 writer.write(buffer, 0, n);
            }
            fis.close();
            String noteJsonFileStrings = writer.toString();
            
            JSONObject jsonstr = new JSONObject(noteJsonFileStrings);
            parseNoteObjectData(jsonstr);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Calling quit() before loop() makes the later Looper.loop() return at once, so the
            // thread ends after a failure.
            mObjectContainer.postClearView();
            mLooper.quit();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mObjectContainer.postClearView();
            mLooper.quit();
        } catch (IOException e) {
            e.printStackTrace();
            mObjectContainer.postClearView();
            mLooper.quit();
        } catch (JSONException e) {
            e.printStackTrace();
            mObjectContainer.postClearView();
            mLooper.quit();
        }
        NoteLog.debug("ObjectContainerDataLoad end");
        Looper.loop();
    }
    
    private void parseNoteObjectData(JSONObject jsonstr) throws JSONException {
        if (jsonstr.has("Note_Object")) {
            JSONArray jsonArrayNoteObjectData = jsonstr.getJSONArray("Note_Object");
            int NoteObjectDataLength = jsonArrayNoteObjectData.length();
            // The view is cleared once before any object is loaded, so the loaded objects replace
            // what it showed; if the Note_Object key is absent, nothing is cleared or loaded here.
            mObjectContainer.postClearView();
            if (NoteObjectDataLength > 0) {
                for (int i = 0; i < NoteObjectDataLength; i++) {
                    NoteObjectData objectData = new NoteObjectData();
                    JSONObject jsonData = jsonArrayNoteObjectData.getJSONObject(i);
                    int objectType = jsonData.getInt("Object_Type");
                    objectData.setObjectType(objectType);
                    String objectContent;
                    // type 3 objects store their text inline, others link to a file
                    if (objectType == DataConstants.OBJECT_TYPE_EDITBOX) {
                        objectContent = jsonData.getString("Object_Text_String");
                    } else {
                        objectContent = jsonData.getString("Object_File_Link");
                        // isNull is true both when Object_Url is missing and when it is JSON null,
                        // and either case becomes an empty string; the saver leaves the key out
                        // when the URL is null.
                        if(jsonData.isNull("Object_Url")){
                            objectData.setObjectUrl("");
                        } else {
                            String url = jsonData.getString("Object_Url");
                            objectData.setObjectUrl(url);
                            NoteLog.debug("#####@@@ Load to set obj url:" + url);
                        }
                    }
                    objectData.setObjectContent(objectContent);
                    // getInt throws JSONException for a missing or non-numeric bound; worker()
                    // then clears the view again, even after earlier objects were already passed
                    // on.
                    objectData.setObjectLeftValue(jsonData.getInt("Object_Left"));
                    objectData.setObjectTopValue(jsonData.getInt("Object_Top"));
                    objectData.setObjectRightValue(jsonData.getInt("Object_Right"));
                    objectData.setObjectBottomValue(jsonData.getInt("Object_Bottom"));
                    objectData.setObjectRotateDegree((float) jsonData.getDouble("Object_Rotate_Degree"));
                    // Only the final index gets true: with 3 entries, indices 0 and 1 pass false
                    // and index 2 passes true.
                    if (i == NoteObjectDataLength - 1) {
                        mObjectContainer.loadNoteObject(objectData, i, true);
                    } else {
                        mObjectContainer.loadNoteObject(objectData, i, false);
                    }
                }
            } else {
                // An empty array quits the looper here because no loadNoteObject call follows.
                mLooper.quit();
            }
        }
    }
}
