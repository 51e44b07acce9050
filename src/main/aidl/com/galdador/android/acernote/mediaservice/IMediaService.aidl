package com.galdador.android.acernote.mediaservice;

import com.galdador.android.acernote.mediaservice.IMediaServiceListener;

/**
 * Recording and playback of a book's audio, run by MediaService. Results come back through the
 * registered listeners.
 */
interface IMediaService {
    void addListener(IMediaServiceListener listener);
    void removeListener(IMediaServiceListener listener);

    void startRecord();
    void stopRecord(boolean isAutoSaved);

    void startPlayAudio(String audioFileName, int time);
    void pausePlayAudio();
    void stopPlayAudio();
    void seekTo(int time);
    void seekStart();
    void seekEnd();

    void getRecordingStatus();
    void getPlayingAudioStatus();

    void loadBookData(String bookUuid);
    void saveBookData();
    void closeBook();

    void renameAudio(String audioFileName, String newAudioName);
    void deleteAudio(String audioFileName);
    long getPlayingTime(long distance);
}
