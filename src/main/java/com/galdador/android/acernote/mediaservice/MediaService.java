/*
 * Runs a bound Android service that records and plays the audio clips of one notebook at a time
 * and reports each change to registered remote listeners. Clients bind, get the IMediaService
 * stub, add a listener, then call loadBookData, which resets the per-book list and starts a loader
 * thread whose entries arrive through loadAudioRecordData; recording, renaming and deleting then
 * edit that list, and saveBookData writes it to SQLite and JSON. Recording and playback exclude
 * each other: starting one stops the other. A Handler reposts two one-second ticks that push
 * elapsed times and refresh the ongoing notification, while a FileObserver on the record folder
 * keeps the list and database in step when files vanish from outside.
 */
package com.galdador.android.acernote.mediaservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.data.AudioRecordData;
import com.galdador.android.acernote.data.AudioRecordDataLoad;
import com.galdador.android.acernote.data.AudioRecordDataSave;
import com.galdador.android.acernote.data.DataThread;
import com.galdador.android.acernote.data.NoteBookUtils;
import com.galdador.android.acernote.database.NoteDataSQLite;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaService extends Service {
    /**
     * Preference file holding the per-book recording counter, keyed by book uuid.
     */
    public final static String RECORDING_NUMBER_PREFERENCE_NAME = 
        "com.galdador.android.acernote.book.recording_number_preferences";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; used as the MediaRecorder max duration and as the upper
     * bound for recording-time ticks.
     */
    public final static int MAX_RECORDING_TIME = 2 * 60 * 60 * 1000; // 2hour
    /**
     * Once the current book holds this many clips or more, startRecord shows a warning instead of
     * recording.
     */
    public final static int MAX_AUDEO_COUNT = 30;
    /**
     * Codes passed to showRecordingWarningDialog: 0 from startRecord at the count limit, 1 from
     * stopRecording after an automatic stop at the time limit.
     */
    public final static int WARNING_STATE_MAX_COUNT = 0;
    public final static int WARNING_STATE_MAX_TIME = 1;
    
    /**
     * One id serves both the ongoing and the max-duration notification, so the second replaces the
     * first and a single cancel removes whichever is shown.
     */
    private final static int RECORD_NOTIFICATION = 5000;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm");
    
    private Resources mResources;
    /**
     * File paths are built by appending a file name directly to this string; it is re-read when
     * the folder itself is deleted.
     */
    private String mRecordFolder;
    
    private String mBookUuid;
    private String mPlayingFileName;
    /**
     * Last number used in default clip names; loaded per book in loadBookData and incremented and
     * saved on every successful start, never decremented, so deleting a clip does not free its
     * number.
     */
    private int mRecordingNumber;
    
    private MediaRecorder mMediaRecorder;
    private File mRecordingFile;
    /**
     * Wall-clock milliseconds at the moment the recorder started; 0 while idle. Elapsed time is
     * always computed against it.
     */
    private long mRecTime;

    private AudioRecordData mRecordingData;
    /**
     * Created only in loadBookData; startRecord, renameAudio and deleteAudio dereference it, so a
     * book must be loaded before they are called.
     */
    private AudioRecordJsonData mAudioRecordJsonData;
    private MediaPlayer mMediaPlayer;
    /**
     * Iterated both from stub calls and from Handler and observer callbacks, so every access
     * synchronizes on the list itself.
     */
    private List<IMediaServiceListener> mListeners = new ArrayList<IMediaServiceListener>();
    private Handler mHandler = new Handler();
    private NotificationManager mNotificationManager;
    
    /**
     * Kept so an unfinished loader or saver can be interrupted when a new one starts; the loader
     * reference also decides which thread may feed loadAudioRecordData.
     */
    private DataThread mAudioRecordDataLoad;
    private DataThread mAudioRecordDataSave;

    /**
     * Binder returned from onBind; calls from other processes arrive on binder threads, while the
     * ticks run on the Handler's thread.
     */
    private IMediaService.Stub stub = new IMediaService.Stub() {

        @Override
        public void removeListener(IMediaServiceListener listener) throws RemoteException {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }

        @Override
        public void addListener(IMediaServiceListener listener) throws RemoteException {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }

        @Override
        public void startRecord() throws RemoteException {
            // Playback is stopped before recording so the two never run together.
            if(mMediaPlayer != null){
                stopPlayAudio();
            }
            
            if(mAudioRecordJsonData.getRecordFileSize() >= MAX_AUDEO_COUNT){
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.showRecordingWarningDialog(WARNING_STATE_MAX_COUNT);
                    }
                }
            } else if (mAudioRecordJsonData.getRecordFileSize() < MAX_AUDEO_COUNT
                    && mMediaRecorder == null) {
                
                // Name is current milliseconds, an underscore, the book uuid and .amr. The else-if
                // also requires no active recorder, so a second startRecord while recording does
                // nothing.
                String fileName = System.currentTimeMillis() + "_"+mBookUuid+ ".amr";
                mRecordingFile = new File(mRecordFolder, fileName);
                
                try {
                    // A creation failure is only logged; the exists/isFile check below decides
                    // whether to go on.
                    mRecordingFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                if (mRecordingFile.exists() && mRecordingFile.isFile()) {
                    mMediaRecorder = new MediaRecorder();
                    // MediaRecorder requires the source, then the output format, then encoder and
                    // output file before prepare; reordering these setters makes the recorder
                    // throw IllegalStateException.
                    mMediaRecorder.setMaxDuration(MAX_RECORDING_TIME);
                    mMediaRecorder.setOnInfoListener(mOnInfoListener);
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mMediaRecorder.setOutputFile(mRecordingFile.getAbsolutePath());
            
                    boolean isRecordStarted = false;
                    try {
                        mMediaRecorder.prepare();
                        mMediaRecorder.start();
                        // The start time is taken only after start succeeds, so ticks measure
                        // actual recording time.
                        mRecTime = System.currentTimeMillis();
                        isRecordStarted = true;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (isRecordStarted) {
                        // The counter moves only on success; with a stored value of 4 the new clip
                        // is named with the audio_recording_name string followed by " 5".
                        mRecordingNumber++;
                        String audioName = mResources.getString(R.string.audio_recording_name)
                            + " " + mRecordingNumber;
                        mRecordingData = new AudioRecordData(mRecordingFile.getName(),  audioName);
                        // Inserted at index 0, so the list runs newest first.
                        mAudioRecordJsonData.addRecordFile(0, mRecordingData);
                        
                        // Saved at once so the number survives a restart even if the book is never
                        // saved.
                        NotePreferences.setIntegerPref(MediaService.this,
                                RECORDING_NUMBER_PREFERENCE_NAME,
                                mBookUuid, mRecordingNumber);

                        showNotification(0, mRecordingFile.getName());
                        
                        synchronized (mListeners) {
                            for (IMediaServiceListener listener : mListeners) {
                                listener.startRecording(mRecordingData.getRecordFileName(),
                                        mRecordingData.getAudioName(), mRecTime);
                            }
                        }
                        // First tick after one second; the runnable reposts itself until
                        // stopRecording removes it.
                        mHandler.postDelayed(mRecordingRunnable, 1000);
                    } else {
                        NoteLog.info("MediaRecorder prepare and start Fail!!");
                        // On failure the recorder reference is dropped and the empty file deleted,
                        // so no listing points at a file with no audio.
                        mMediaRecorder = null;
                        mRecTime = 0;
                        mRecordingFile.delete();
                        mRecordingFile = null;
                    }
                } else {
                    NoteLog.info("Record file create Fail!!");
                    mRecordingFile = null;
                }
            }
        }

        @Override
        public void stopRecord(boolean isAutoSaved) throws RemoteException {
            // Client-requested stops are never flagged as automatic; only the max-duration
            // listener passes that.
            stopRecording(isAutoSaved, false);
        }

        @Override
        public void startPlayAudio(String audioFileName, int time) throws RemoteException {
            if(mMediaRecorder != null){
                // An active recording is stopped with the auto-saved flag set before playback
                // begins.
                stopRecord(true);
            }
            
            // A different file is requested: the current player is torn down and its tick removed
            // so the code below creates a fresh one.
            if (mMediaPlayer != null && !audioFileName.equals(mPlayingFileName)) {
                mHandler.removeCallbacks(mPlayingRunnable);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mMediaPlayer == null){
                // The player is created only for paths whose canonical form lies inside the record
                // folder; MediaPlayer.create returns null on failure, hence the null check below.
                if (isInRecordFolder(new File(mRecordFolder + audioFileName))) {
                    mMediaPlayer = MediaPlayer.create(MediaService.this,
                            Uri.parse(mRecordFolder + audioFileName));
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                    // time is a millisecond offset; listeners receive the position actually
                    // reached after the seek, plus the duration.
                    mMediaPlayer.seekTo(time);
                    mMediaPlayer.start();

                    mPlayingFileName = audioFileName;
                    mHandler.postDelayed(mPlayingRunnable, 1000);

                    synchronized (mListeners) {
                        for (IMediaServiceListener listener : mListeners) {
                            listener.startPlayingAudio(audioFileName, 
                                    mMediaPlayer.getCurrentPosition(), 
                                    mMediaPlayer.getDuration());
                        }
                    }
                }
            } else {
                // Same file already loaded: seek, resume if paused, and restart the tick so only
                // one copy stays scheduled.
                mMediaPlayer.seekTo(time);
                if(!mMediaPlayer.isPlaying()){
                    mMediaPlayer.start();
                }
                mHandler.removeCallbacks(mPlayingRunnable);
                mHandler.postDelayed(mPlayingRunnable, 1000);
                
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.startPlayingAudio(audioFileName, 
                                mMediaPlayer.getCurrentPosition(), 
                                mMediaPlayer.getDuration());
                    }
                }

            }
        }

        @Override
        public void pausePlayAudio() throws RemoteException {
            // Toggles between pause and resume, stopping or restarting the tick to match;
            // listeners get the position and the new playing state. Does nothing when no player
            // exists.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeCallbacks(mPlayingRunnable);
                } else {
                    mMediaPlayer.start();
                    mHandler.postDelayed(mPlayingRunnable, 1000);
                }
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.pausePlayingAudio(mMediaPlayer.getCurrentPosition(), 
                                mMediaPlayer.isPlaying());
                    }
                }
            }
        }

        @Override
        public void stopPlayAudio() throws RemoteException {
            // Without a player this is a no-op and listeners are not told anything.
            if (mMediaPlayer != null) {
                mHandler.removeCallbacks(mPlayingRunnable);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mPlayingFileName = null;
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.stopPlayingAudio();
                    }
                }
            }
        }

        @Override
        public void seekTo(int time) throws RemoteException {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(time);
            }
        }

        @Override
        public void seekStart() throws RemoteException {
            // Ticks are suspended while the user drags, so refreshes do not overwrite the position
            // being chosen.
            mHandler.removeCallbacks(mPlayingRunnable);
        }

        @Override
        public void seekEnd() throws RemoteException {
            if (mMediaPlayer != null) {
                // Ticks resume only if a player still exists.
                mHandler.postDelayed(mPlayingRunnable, 1000);
            }
        }

        @Override
        public void getRecordingStatus() throws RemoteException {
            // Re-announces an ongoing recording with its original start time and an empty audio
            // name; nothing is sent while idle.
            if (mMediaRecorder != null) {
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.startRecording(mRecordingData.getRecordFileName(),
                                "", mRecTime);
                    }
                }
            }
        }

        @Override
        public void getPlayingAudioStatus() throws RemoteException {
            
        }

        @Override
        public void loadBookData(String bookUuid) throws RemoteException {
            // Same book: the cached list is replayed in stored order and the last flag is true
            // only for the final index, e.g. with 3 clips i = 0 and 1 send false and i = 2 sends
            // true. An empty list sends nothing.
            if (bookUuid.equals(mBookUuid)) {
                for (int i = 0, len = mAudioRecordJsonData.getRecordFileSize(); i < len; i++) {
                    AudioRecordData audioRecordData = mAudioRecordJsonData.getRecordFile(i);
                    synchronized (mListeners) {
                        for (IMediaServiceListener listener : mListeners) {
                            listener.addAudio(audioRecordData.getRecordFileName(),audioRecordData.getAudioName(), i + 1 == len);
                        }
                    }
                }
            } else {
                // New book: counter and list are reset, any unfinished loader is interrupted, and
                // a new loader reads from the notebook folder plus the uuid plus a slash.
                mBookUuid = bookUuid;
                mRecordingNumber = NotePreferences.getIntegerPref(MediaService.this,
                        RECORDING_NUMBER_PREFERENCE_NAME, mBookUuid, 0);
                mAudioRecordJsonData = new AudioRecordJsonData(mBookUuid);
                
                if(mAudioRecordDataLoad != null && !mAudioRecordDataLoad.isFinished()) {
                    mAudioRecordDataLoad.interrupt();
                }

                String filePath = NoteUtil.getNoteBooksFolder() + bookUuid + "/";
                mAudioRecordDataLoad = new AudioRecordDataLoad(MediaService.this, filePath);
                mAudioRecordDataLoad.start();
            }
        }

        @Override
        public void saveBookData() throws RemoteException {
            // Without a loaded book nothing is saved. The database write runs on the calling
            // thread; the JSON write runs on a background thread, and any earlier unfinished save
            // is interrupted before the new one starts with the current list.
            if (mAudioRecordJsonData != null) {
                
                // SQLite RecordData Save
                NoteBookUtils.saveRecordDataBase(MediaService.this,
                        mBookUuid, mAudioRecordJsonData.getRecordFileList());
                
                // JSON Save
                if(mAudioRecordDataSave != null && !mAudioRecordDataSave.isFinished()) {
                    mAudioRecordDataSave.interrupt();
                }
                
                String filePath = NoteUtil.getNoteBooksFolder() + mBookUuid + "/";
                mAudioRecordDataSave = new AudioRecordDataSave(
                        mAudioRecordJsonData.getRecordFileList(), filePath);
                mAudioRecordDataSave.start();
            }
        }
        
        @Override
        public void closeBook() throws RemoteException{
            // Order matters: stopping the recording first puts the new clip into the list before
            // saveBookData writes it.
            stopRecord(true);
            stopPlayAudio();
            saveBookData();
        }

        @Override
        public void renameAudio(String audioFileName,String newAudioName) throws RemoteException {
            // Only the display name changes; the file on disk keeps its name, which remains the
            // key used by listeners.
            mAudioRecordJsonData.changeRecordAudioName(audioFileName, newAudioName);
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    listener.renameAudio(audioFileName, newAudioName);
                }
            }
        }

        @Override
        public void deleteAudio(String audioFileName) throws RemoteException {
            // A clip that is playing is stopped and released before its file is removed, and
            // listeners first hear that playback ended.
            if (mMediaPlayer != null && mPlayingFileName.equals(audioFileName)) {
                mHandler.removeCallbacks(mPlayingRunnable);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mPlayingFileName = null;
                
                // notify listeners that playback stopped
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        listener.stopPlayingAudio();
                    }
                }
            }
            
            // The entry leaves the list before the file is deleted; the file is removed only if
            // its path resolves inside the record folder.
            mAudioRecordJsonData.deleteRecordFile(audioFileName);
            
            File recordFile = new File(mRecordFolder + audioFileName);
            if (isInRecordFolder(recordFile) && recordFile.exists()) {
                recordFile.delete();
            }
            
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    listener.deleteAudio(audioFileName);
                }
            }                
        }

        @Override
        public long getPlayingTime(long distance) {
            // Current position minus distance, e.g. 5000 ms and a distance of 1500 give 3500; 0
            // when nothing is loaded.
            return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() - distance : 0;
        }
    };
    
    private Runnable mRecordingRunnable = new Runnable() {

        @Override
        public void run() {
            // Reposting comes first, so the tick keeps running; past MAX_RECORDING_TIME it only
            // stops sending updates, and stopRecording, triggered by the max-duration info,
            // removes it.
            mHandler.postDelayed(mRecordingRunnable, 1000);
            // The cast is safe within the cap, since 7,200,000 fits easily in an int.
            int msec = (int) (System.currentTimeMillis() - mRecTime);
            if (msec < MAX_RECORDING_TIME) {
                showNotification(msec, mRecordingData.getRecordFileName());
                synchronized (mListeners) {
                    for (IMediaServiceListener listener : mListeners) {
                        try {
                            listener.refreshRecordingTime(msec);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    };
    
    private Runnable mPlayingRunnable = new Runnable() {

        @Override
        public void run() {
            // Every path that nulls mMediaPlayer removes this callback first, which this read
            // depends on.
            mHandler.postDelayed(mPlayingRunnable, 1000);
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    try {
                        listener.refreshPlayingTime(mMediaPlayer.getCurrentPosition());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };
    
    private MediaRecorder.OnInfoListener mOnInfoListener  = new MediaRecorder.OnInfoListener() {
        
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // On the max-duration event, elapsed time and file name are captured before
            // stopRecording clears mRecTime and mRecordingData, then the stop notification
            // replaces the ongoing one.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                int msec = (int) (System.currentTimeMillis() - mRecTime);
                String fileName = mRecordingData.getRecordFileName();
                stopRecording(false, true);
                showStopNotification(msec, fileName);
            }
        }
    };
    
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player has already stopped at completion, so it is only reset and released;
            // clearing the name makes the next startPlayAudio build a new player.
            mHandler.removeCallbacks(mPlayingRunnable);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPlayingFileName = null;
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    try {
                        listener.stopPlayingAudio();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Watches deletions of entries in the record folder and of the folder itself; started in
     * onCreate and stopped in onDestroy. FileObserver delivers events on its own thread, not the
     * Handler's.
     */
    private FileObserver mFileObserver = new FileObserver(NoteUtil.getRecordFolder(),
            FileObserver.DELETE_SELF | FileObserver.DELETE) {

        @Override
        public void onEvent(int event, String path) {
            // path is the name relative to the watched folder, the same form stored as the record
            // file name, so it serves as both database key and list key.
            if (event == FileObserver.DELETE) {
                // escape quotes so the file name cannot break out of the literal
                String escapedPath = path != null ? path.replace("\"", "\"\"") : null;
                // Deletes rows of type 3 whose longid equals the name; a name like a"b is written
                // as "a""b" inside the literal.
                String where = "type=3 AND longid=\"" + escapedPath + "\"";
                NoteDataSQLite.deleteDatabase(MediaService.this, where);
                if(mAudioRecordJsonData != null){
                    // Listeners are told only when the list reports a match rather than -1, so
                    // files from other books cause no callback.
                    if (mAudioRecordJsonData.deleteRecordFile(path) != -1) {
                        synchronized (mListeners) {
                            for (IMediaServiceListener listener : mListeners) {
                                try {
                                    listener.deleteAudio(path);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                
            } else if (event == FileObserver.DELETE_SELF) {
                // The whole folder is gone: every type 3 row is removed and the folder path is
                // read again.
                String where = "type=3";
                NoteDataSQLite.deleteDatabase(MediaService.this, where);
                mRecordFolder = NoteUtil.getRecordFolder();
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Resources and the folder path are cached before the observer starts, since its callbacks
        // use mRecordFolder.
        mResources = getResources();
        mRecordFolder = NoteUtil.getRecordFolder();

        mNotificationManager =  
            (NotificationManager)getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
        
        if (mFileObserver != null) {
            mFileObserver.startWatching();
        }
    }

    @Override
    public void onDestroy() {
        // Watching stops first, so files touched during shutdown raise no events; then the
        // recording is stopped as auto-saved, the player released and every pending tick removed.
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        stopRecording(true, false);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPlayingFileName = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return stub;
    }

    /**
     * No-op while not recording. An automatic stop always reports the clip as saved and adds the
     * max-time warning; otherwise the caller's isAutoSaved is passed through.
     */
    private void stopRecording(boolean isAutoSaved, boolean isAutoStopped){
        if (mMediaRecorder != null) {
            mHandler.removeCallbacks(mRecordingRunnable);
            mNotificationManager.cancel(RECORD_NOTIFICATION);
            
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // e.g. when stopped right after start; it is caught so reset and release still
                // run.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            // Asks the media scanner to index the finished file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(mRecordingFile)));
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    try {
                        if (isAutoStopped) {
                            listener.stopRecording(true, mRecordingData.getRecordFileName(),
                                    mRecordingData.getAudioName());
                            listener.showRecordingWarningDialog(WARNING_STATE_MAX_TIME);
                        } else {
                            listener.stopRecording(isAutoSaved, mRecordingData.getRecordFileName(),
                                    mRecordingData.getAudioName());
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Clearing these marks the service idle for getRecordingStatus and the next
            // startRecord.
            mRecordingFile = null;
            mRecordingData = null;
            mRecTime = 0;
        }
    }

    /**
     * Meant to run on the current loader thread; each existing file is added to the list and
     * announced. If the final entry's file is missing, its addAudio with the last flag never goes
     * out, so listeners get refreshAudioList instead.
     */
    public void loadAudioRecordData(AudioRecordData audioRecordData, boolean lastRecord) {
        // A loader replaced by a later book's load adds nothing to the new book.
        if (Thread.currentThread() != mAudioRecordDataLoad) {
            return;
        }
        File file = new File(mRecordFolder + audioRecordData.getRecordFileName());
        if (file.exists()) {
            mAudioRecordJsonData.addRecordFile(audioRecordData);
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    try {
                        listener.addAudio(audioRecordData.getRecordFileName(),
                                audioRecordData.getAudioName(), lastRecord);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (lastRecord) {
            synchronized (mListeners) {
                for (IMediaServiceListener listener : mListeners) {
                    try {
                        listener.refreshAudioList();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilt each second under the same id, so it updates in place. Both PendingIntents use
     * request code 0 but differ in action, so they stay distinct, and FLAG_UPDATE_CURRENT keeps
     * their book uuid extra current. The date text is derived from the file name, which starts
     * with the start time in milliseconds.
     */
    private void showNotification(int msec, String audioName){
        Intent intent = new Intent("com.galdador.android.intent.action.RECORD_DEFAULT");
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", mBookUuid);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
    
        RemoteViews remoteViews = new RemoteViews(getPackageName(), 
                R.layout.record_notification_layout);
        remoteViews.setTextViewText(R.id.record_notification_recording_time,
                getTimeString(msec));
        remoteViews.setTextViewText(R.id.record_notification_recording_date,
                NoteUtil.getStringFromTime(audioName, DATE_FORMAT));
    
        Intent stopIntent = new Intent("com.galdador.android.intent.action.STOP_RECORD");
        stopIntent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        stopIntent.putExtra("book_uuid", mBookUuid);
        PendingIntent stopPIntent = PendingIntent.getActivity(this, 0, stopIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.record_notification_stop_button,
                stopPIntent);
    
        Notification notification = new Notification.Builder(this)
            .setContentTitle(getString(R.string.notification_recording))
            .setSmallIcon(R.drawable.indicator_audio2)
            .setContent(remoteViews)
            .setContentIntent(pIntent)
            .build();
        // Keeps the notification from being cleared while recording; stopRecording cancels it.
        notification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(RECORD_NOTIFICATION, notification);
    }
    
    /**
     * Shown after a max-duration stop; auto-cancel removes it once tapped, and its intent opens
     * the same activity as the ongoing notification.
     */
    private void showStopNotification(int msec, String audioName) {
        Intent intent = new Intent("com.galdador.android.intent.action.RECORD_DEFAULT");
        intent.setClassName("com.galdador.android.acernote",
                "com.galdador.android.acernote.ui.FullPageActivity");
        intent.putExtra("book_uuid", mBookUuid);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.record_max_duration_notification_layout);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.indicator_audio)
                .setContent(remoteViews)
                .setContentIntent(pIntent)
                .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(RECORD_NOTIFICATION, notification);
    }

    /**
     * Compares canonical paths, which resolve ".." segments, so "../x.amr" falls outside. The
     * appended separator stops a sibling such as /a/rec2/x.amr matching a base of /a/rec. Any I/O
     * error counts as outside.
     */
    private boolean isInRecordFolder(File file) {
        try {
            String base = new File(mRecordFolder).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 65,000 ms gives 65 s and "01:05"; 3,725,000 ms gives 3725 s, first "62:05", then, being 3600
     * s or more, "01:02:05".
     */
    private static String getTimeString(int msec) {
        int sec = msec / 1000;
        String positionString = String.format("%02d:%02d", sec / 60, sec % 60);

        if (sec >= 3600) {
            positionString = String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60,
                    (sec % 60));
        }

        return positionString;
    }
    
}
