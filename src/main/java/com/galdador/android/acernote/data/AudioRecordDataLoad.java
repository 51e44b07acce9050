/*
 * Reads the book folder's audio record JSON file and passes each stored recording to the
 * MediaService one at a time. worker builds the path, reads the file into a JSONObject and hands
 * it to parseAudioRecordData. That method walks the "Audio_Record" array and calls
 * loadAudioRecordData for each entry that has a path. When the reader returns null, nothing is
 * loaded. A JSONException is printed, and any entries not yet passed on are skipped.
 */
package com.galdador.android.acernote.data;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.mediaservice.MediaService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordDataLoad extends DataThread {
    private MediaService mMediaService;

    public AudioRecordDataLoad(MediaService ms, String parentFolder) {
        super(parentFolder);
        mMediaService = ms;
    }

    @Override
    protected void worker() {
        NoteLog.debug("AudioRecordDataLoad start");
        String jsonfile = mBookFolder + DataConstants.FILE_AUDIO_RECORD;
        JSONObject jsonstr = NoteUtil.readFileToJSONObject(jsonfile);
        if (jsonstr != null) {
            try {
                parseAudioRecordData(jsonstr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NoteLog.debug("AudioRecordDataLoad end");
    }

    private void parseAudioRecordData(JSONObject jsonstr) throws JSONException {
        JSONObject jsonData;
        JSONArray jsonArrayAudioRecordData;
        if (jsonstr.has("Audio_Record")) {
            jsonArrayAudioRecordData = jsonstr.getJSONArray("Audio_Record");
            int AudioRecordDataLength = jsonArrayAudioRecordData.length();
            if (AudioRecordDataLength > 0) {
                for (int i = 0; i < AudioRecordDataLength; ++i) {
                    jsonData = jsonArrayAudioRecordData.getJSONObject(i);
                    // Entries whose path is absent or JSON null are skipped. An entry with a path
                    // but no name throws JSONException, which ends the loop.
                    if (!jsonData.isNull("Audio_Record_Path")) {
                        String path = jsonData.getString("Audio_Record_Path");
                        String name = jsonData.getString("Audio_Record_Name");
                        AudioRecordData audioRecordData = new AudioRecordData(path, name);

                        // The flag is true only for the last array index. With 3 entries, the
                        // calls for i = 0 and i = 1 pass false and i = 2 passes true.
                        if (i == AudioRecordDataLength - 1) {
                            mMediaService.loadAudioRecordData(audioRecordData, true);
                        } else {
                            mMediaService.loadAudioRecordData(audioRecordData, false);
                        }
                    }
                }
            }
        }
    }
}
