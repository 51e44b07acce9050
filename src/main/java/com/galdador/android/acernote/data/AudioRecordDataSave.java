/*
 * Writes a list of audio recordings to the book folder's audio record file as UTF-8 JSON, in the
 * layout AudioRecordDataLoad parses. The constructor takes a snapshot of the list. worker then
 * builds the JSON with setAudioRecordDataToJson and writes it, replacing the file's earlier
 * content. Errors are printed rather than thrown.
 */
package com.galdador.android.acernote.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordDataSave extends DataThread {
    private List<AudioRecordData> mAudioRecordList;

    public AudioRecordDataSave(List<AudioRecordData> audioRecordList, String parentFolder) {
        super(parentFolder);
        // Copying the list means later adds or removes in the caller's list don't change what gets
        // written. The AudioRecordData objects themselves are still shared.
        mAudioRecordList = new ArrayList<AudioRecordData>(audioRecordList);
    }

    @Override
    protected void worker() {
        File file = new File(mBookFolder, DataConstants.FILE_AUDIO_RECORD);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
            out.write(setAudioRecordDataToJson().toString());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"Audio_Record":[{"Audio_Record_Path":..., "Audio_Record_Name":...}, ...]} in list
     * order. An empty list gives an empty array.
     */
    private JSONObject setAudioRecordDataToJson() throws JSONException {
        JSONObject jsonAudioRecord = new JSONObject();
        JSONArray jsonArrayAudioRecordData = new JSONArray();

        for (AudioRecordData audioRecordData : mAudioRecordList) {
            JSONObject jsonData = new JSONObject();
            jsonData.put("Audio_Record_Path", audioRecordData.getRecordFileName());
            jsonData.put("Audio_Record_Name", audioRecordData.getAudioName());
            jsonArrayAudioRecordData.put(jsonData);
        }
        jsonAudioRecord.put("Audio_Record", jsonArrayAudioRecordData);
        return jsonAudioRecord;
    }
}
