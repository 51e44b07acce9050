package com.galdador.android.acernote.mediaservice;

/**
 * Told by MediaService about recording, playback and the book's audio list.
 */
interface IMediaServiceListener {
    void showRecordingWarningDialog(int reason);
    void startRecording(String audioFileName, String audioName, long startTime);
    void stopRecording(boolean isAutoSaved, String audioFileName, String audioName);
    void refreshRecordingTime(int time);

    void startPlayingAudio(String audioFileName, int currentTime, int duration);
    void pausePlayingAudio(int time, boolean isPlaying);
    void stopPlayingAudio();
    void refreshPlayingTime(int time);

    void addAudio(String audioFileName, String audioName, boolean isLast);
    void renameAudio(String audioFileName, String newAudioName);
    void deleteAudio(String audioFileName);
    void refreshAudioList();
}
