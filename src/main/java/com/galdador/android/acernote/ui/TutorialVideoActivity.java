/*
 * Plays one tutorial video full screen from the path passed in the launching intent, with a
 * tap-to-show control panel holding a play/pause button, a seek bar and a time readout. Playback
 * starts in onCreate together with a one-second polling runnable. On its first tick the runnable
 * sizes the seek bar, and on every tick it moves the bar and the time text to the current
 * position. Tapping the panel shows the controls and schedules them to hide three seconds later,
 * but they only hide while the video is playing. Pausing through the activity or the button stops
 * the polling, and reaching the end of the video closes the screen.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.galdador.android.acernote.R;

public class TutorialVideoActivity extends Activity {
    
    /**
     * Intent extra key for the video path; TutorialActivity sends its video ids under the same
     * literal.
     */
    public static final String INTENT_VIDEO_PATH = "INTENT_VIDEO_PATH";

    private RelativeLayout mPanel;
    private RelativeLayout mControlPanel;
    private VideoView mVideoView;
    private ImageButton mPlayBtn;
    private SeekBar mSeekBar;
    
    private TextSwitcher mTextSwitcher;

    private Handler mHandler = new Handler();
    
    /**
     * Guards the one-time setup in mPlayingRunnable: the seek bar max is set from the duration on
     * the first tick after playback started, not in onCreate.
     */
    private boolean isSetController = false;
    
    /**
     * Polling interval, in milliseconds, for the seek bar and the time text.
     */
    private static final int PLAYING_STATE_TIME = 1000;
    /**
     * Delay, in milliseconds, before the control panel hides after the last interaction.
     */
    private static final int HIDE_CONTROL_PANEL_TIME = 3000;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.tutorial_play_video);
        
        mPanel = (RelativeLayout)findViewById(R.id.tutorial_play_video_panel);
        mControlPanel = (RelativeLayout)findViewById(R.id.tutorial_play_video_control_panel);
        mVideoView = (VideoView)findViewById(R.id.tutorial_play_video_videoview);
        mPlayBtn = (ImageButton)findViewById(R.id.tutorial_play_video_btn);
        mSeekBar = (SeekBar)findViewById(R.id.tutorial_play_video_seekbar);
        mTextSwitcher = (TextSwitcher)findViewById(R.id.tutorial_play_video_time);
        
        String path = getIntent().getStringExtra(INTENT_VIDEO_PATH);
        
        mVideoView.setVideoPath(path);
        
        mVideoView.setOnCompletionListener(mOnCompletionListener);
         
        mPanel.setOnClickListener(mPanelOnClickListener);
       
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        
        mPlayBtn.setOnClickListener(mPlayBtnOnClickListener);
        
        mTextSwitcher.setFactory(mViewFactory);
        
        // Shows 00:00:00 until the first polling tick.
        mTextSwitcher.setText(getTimeString(0));
        
        mVideoView.start();
        
        // Starts the polling loop. The runnable reposts itself, so it keeps running until it is
        // removed in onPause, on pause by the button, or on completion.
        mHandler.postDelayed(mPlayingRunnable, PLAYING_STATE_TIME);
    }
    
    @Override
    protected void onPause(){
        // Stops polling before pausing, and the button then shows the play image. Playback resumes
        // only through the play button, which restarts the polling.
        mHandler.removeCallbacks(mPlayingRunnable);
        mVideoView.pause();
        
        setPlayBtnImage();
        
        super.onPause();
    }
    
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener(){

        @Override
        public void onCompletion(MediaPlayer mp){
            // Both pending runnables are removed before finishing, so neither runs against a
            // closing screen.
            mHandler.removeCallbacks(mPlayingRunnable);
            
            mHandler.removeCallbacks(mHideControlPanelRunnable);

            finish();
        }
    };
    
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            // Only user drags seek the video; the polling runnable's own setProgress calls arrive
            // with fromUser false. Progress is in milliseconds because the max is the duration and
            // polling feeds getCurrentPosition.
            if(fromUser){
                mVideoView.seekTo(progress);
                
                mTextSwitcher.setText(getTimeString(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){
            // The panel stays up while the thumb is held. On release the hide is re-armed only if
            // the video is playing, since a paused video keeps its controls visible anyway.
            mHandler.removeCallbacks(mHideControlPanelRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar){
            if(mVideoView.isPlaying()){
                setHideControlPanelRunnable();
            }
        }
    };
    
    private View.OnClickListener mPanelOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v){
            // Every tap restarts the three-second countdown, so the panel hides three seconds
            // after the last tap.
            setHideControlPanelRunnable();
            
            if(mControlPanel.getVisibility() != View.VISIBLE){
                mControlPanel.setVisibility(View.VISIBLE);
            }
        }
    };
    
    private View.OnClickListener mPlayBtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles playback. Starting again re-arms the hide timer and restarts the polling
            // that pausing stopped.
            if(mVideoView.isPlaying()){
                mVideoView.pause();
                mHandler.removeCallbacks(mPlayingRunnable);
            }else{    
                mVideoView.start();
                setHideControlPanelRunnable();

                mHandler.postDelayed(mPlayingRunnable, PLAYING_STATE_TIME);
            }
            
            setPlayBtnImage();
        }
    };
    
    private ViewSwitcher.ViewFactory mViewFactory = new ViewSwitcher.ViewFactory(){

        @Override
        public View makeView(){
            TextView t = new TextView(TutorialVideoActivity.this);
            t.setTextColor(Color.WHITE);
            t.setGravity(Gravity.LEFT);
            t.setTextSize(15f);
            return t;
        }  
    };
    
    private Runnable mHideControlPanelRunnable = new Runnable(){
        
        @Override
        public void run(){
            // A paused video keeps the panel visible, so the play button stays reachable.
            if(mVideoView.isPlaying()){
                // Hide the control panel
                mControlPanel.setVisibility(View.GONE);
            }
        }
    };
    
    private Runnable mPlayingRunnable = new Runnable() {
        
        @Override
        public void run() {
            if(!isSetController){
                // Set max for seekbar
                mSeekBar.setMax(mVideoView.getDuration());
                
                setPlayBtnImage();
                
                isSetController = true;
            }
            // Change the seekbar progress
            mHandler.postDelayed(mPlayingRunnable, PLAYING_STATE_TIME);
      
            // The position in milliseconds drives both the bar and the text, which keeps the two
            // in step.
            int time = mVideoView.getCurrentPosition();
            
            mSeekBar.setProgress(time);
                
            mTextSwitcher.setText(getTimeString(time));
        }
    };
    
    private void setHideControlPanelRunnable(){
        // Removing first keeps at most one hide pending, so repeated calls push the deadline back
        // instead of stacking hides.
        mHandler.removeCallbacks(mHideControlPanelRunnable);
        mHandler.postDelayed(mHideControlPanelRunnable, HIDE_CONTROL_PANEL_TIME);
    }
    
    /**
     * Formats milliseconds as hours:minutes:seconds and drops the sub-second part. For example,
     * 3723500 ms gives 3723 s; 3723 / 3600 = 1 hour, 3723 % 3600 / 60 = 2 minutes, 3723 % 60 = 3
     * seconds, so the result is 01:02:03. Hours are not wrapped, so 100 hours prints as 100.
     */
    private String getTimeString(int msec){
        final int SECONDS_OF_ONE_HOUR = 60 * 60;
        int sec = msec / 1000;
        String positionString = String.format("%02d:%02d:%02d",
                                              sec / SECONDS_OF_ONE_HOUR,
                                              sec % SECONDS_OF_ONE_HOUR / 60,
                                              sec % 60);
        return positionString;
    }
    
    /**
     * Shows the pause image while playing and the play image otherwise, so it must be called after
     * any change to the playing state.
     */
    private void setPlayBtnImage(){
        if(mVideoView.isPlaying()){
            mPlayBtn.setBackgroundResource(R.drawable.btn_tutorial_pause);
        }else{
            mPlayBtn.setBackgroundResource(R.drawable.btn_tutorial_play);
        }
    }
}
