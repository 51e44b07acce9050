/*
 * Writes a snapshot of note objects to the object container JSON file on a DataThread. The
 * constructor copies the list. worker() then builds one JSON object holding a Note_Object array
 * via setNoteObjectDataToJson() and writes it through a temporary file. The keys match the ones
 * ObjectContainerDataLoad reads back.
 */
package com.galdador.android.acernote.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectContainerDataSave extends DataThread {

    private List<NoteObjectData> mNoteObjectList;

    public ObjectContainerDataSave(List<NoteObjectData> objectDatas, String parentFolder) {
        super(parentFolder);
        // The ArrayList copy keeps later adds and removes on the caller's list out of the save,
        // but the NoteObjectData elements are shared, so changes to them before the write are
        // still saved.
        mNoteObjectList = new ArrayList<NoteObjectData>(objectDatas);
    }

    @Override
    protected void worker() {
        File file = null;
        file = new File(mBookFolder, DataConstants.FILE_OBJECTCONTAINER);
        File tempFile = new File(mBookFolder, DataConstants.FILE_OBJECTCONTAINER + ".tmp");
        try {
            // The data goes to a temporary file, which replaces any existing file only after a
            // complete write. Failures are only printed, so the caller gets no signal.
            BufferedWriter out =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF8"));
            try {
                // The finally closes the stream even when building or writing the JSON fails; the
                // rename below is then skipped.
                out.write(setNoteObjectDataToJson().toString());
            } finally {
                out.close();
            }
            // If the rename fails, the .tmp file stays on disk and the IOException is only printed
            // by the catch below.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Could not replace " + file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every entry gets its type, four bounds and rotation. An empty list yields
     * {"Note_Object":[]}, which the loader answers by clearing the view and quitting its looper.
     */
    private JSONObject setNoteObjectDataToJson() throws JSONException {
        JSONObject jsonObjectContainer = new JSONObject();
        JSONArray jsonArrayNoteObjectData = new JSONArray();
        Iterator<NoteObjectData> itr = mNoteObjectList.iterator();
        while (itr.hasNext()) {
            NoteObjectData objectData = itr.next();
            JSONObject jsonData = new JSONObject();
            int objectType = objectData.getObjectType();
            jsonData.put("Object_Type", objectType);
            String objectContent = objectData.getObjectContent();
            // type 3 objects store their text inline, others link to a file
            if (objectType == DataConstants.OBJECT_TYPE_EDITBOX) {
                jsonData.put("Object_Text_String", objectContent);
            } else {
                jsonData.put("Object_File_Link", objectContent);
                // org.json drops the key when the value is null, so a null URL is stored as no
                // Object_Url and read back as an empty string.
                jsonData.put("Object_Url", objectData.getObjectUrl());
            }
            jsonData.put("Object_Left", objectData.getObjectLeftValue());
            jsonData.put("Object_Top", objectData.getObjectTopValue());
            jsonData.put("Object_Right", objectData.getObjectRightValue());
            jsonData.put("Object_Bottom", objectData.getObjectBottomValue());
            jsonData.put("Object_Rotate_Degree", objectData.getRotateDegree());
            jsonArrayNoteObjectData.put(jsonData);
        }
        jsonObjectContainer.put("Note_Object", jsonArrayNoteObjectData);
        return jsonObjectContainer;
    }

}
