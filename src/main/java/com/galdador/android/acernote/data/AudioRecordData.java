/*
 * Holds one audio recording as a file name plus a display name. It also has a comparator that
 * orders recordings by file name from highest to lowest.
 */
package com.galdador.android.acernote.data;

import java.util.Comparator;

public class AudioRecordData {
    private String mRecordFileName;
    private String mAudioName;

    public AudioRecordData(String fileName, String audioName) {
        mRecordFileName = fileName;
        mAudioName = audioName;
    }

    public void setRecordFileName(String fileName) {
        mRecordFileName = fileName;
    }

    public void setAudioName(String audioName) {
        mAudioName = audioName;
    }

    public String getRecordFileName() {
        return mRecordFileName;
    }

    public String getAudioName() {
        return mAudioName;
    }

    public static class AudioRecordDataComparator implements Comparator<AudioRecordData> {
        @Override
        public int compare(AudioRecordData lhs, AudioRecordData rhs) {
            // The arguments are swapped, so the order is descending: file names "b" and "a" sort
            // with "b" first. A null file name throws NullPointerException.
            return rhs.getRecordFileName().compareTo(lhs.getRecordFileName());
        }
    }
}
