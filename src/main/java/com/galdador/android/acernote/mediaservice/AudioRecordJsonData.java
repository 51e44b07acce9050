/*
 * Holds one notebook's list of audio recordings, matched by file name, in an ArrayList that
 * callers can reach directly or through index, lookup, insert, delete and rename helpers. Sorting
 * uses AudioRecordData's comparator. It is rerun after every rename, so the renamed entry, which
 * is appended at the end, moves back into order.
 */
package com.galdador.android.acernote.mediaservice;

import com.galdador.android.acernote.data.AudioRecordData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioRecordJsonData {

    private List<AudioRecordData> mRecoFileList = new ArrayList<AudioRecordData>();
    
    private String mNoteBookUuid;
    
    public AudioRecordJsonData(String bookUuid) {
        mNoteBookUuid = bookUuid;
    }
    
    public String getNoteBookUuid(){
        return mNoteBookUuid;
    }
    
    public List<AudioRecordData> getRecordFileList(){
        return mRecoFileList;
    }
    
    public AudioRecordData getRecordFile(int index){
        return mRecoFileList.get(index);
    }
    
    /**
     * Linear scan that returns the position of the first entry whose file name equals fileName, or
     * -1 when nothing matches.
     */
    public int getIndexOfRecordFile(String fileName){
        for (AudioRecordData tmpRecordData : mRecoFileList) {
            if (tmpRecordData.getRecordFileName().equals(fileName))
                return mRecoFileList.indexOf(tmpRecordData);
        }
        return -1;
    }
    
    public void addRecordFile(AudioRecordData audioRecordData){
        mRecoFileList.add(audioRecordData);
    }
    
    public void addRecordFile(int index, AudioRecordData audioRecordData){
        mRecoFileList.add(index, audioRecordData);
    }
    
    public void sortRecoFileList(){
        Collections.sort(mRecoFileList, new AudioRecordData.AudioRecordDataComparator());
    }
    
    /**
     * Returns 0 after removing the first matching entry and -1 if none matched. Returning right
     * after remove keeps the for-each iterator from running on over a changed list, which would
     * throw ConcurrentModificationException.
     */
    public int deleteRecordFile(String fileName){
        for (AudioRecordData tmpRecordData : mRecoFileList) {
            if (tmpRecordData.getRecordFileName().equals(fileName)) {
                mRecoFileList.remove(tmpRecordData);
                return 0;
            }
        }
        return -1;
    } 
    
    /**
     * Replaces the matching entry with a new AudioRecordData built from the old file name and
     * changeName. The break stops iteration once the list has changed. With no match the list is
     * only re-sorted.
     */
    public void changeRecordAudioName(String fileName, String changeName){
        for (AudioRecordData tmpRecordData : mRecoFileList) {
            if (tmpRecordData.getRecordFileName().equals(fileName)){
                AudioRecordData newRecordData = new AudioRecordData(fileName, changeName);
                mRecoFileList.remove(tmpRecordData);
                mRecoFileList.add(newRecordData);
                break;
            }
        }
        sortRecoFileList();
    }
    
    public int getRecordFileSize(){
        return mRecoFileList.size();
    }

}
