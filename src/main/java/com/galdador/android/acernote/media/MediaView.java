/*
 * Plays the media at a URI through a MediaPlayer and mirrors its position on a SeekBar. play posts
 * mRunnable, which reads the position and, through mediaPlaying, posts itself again one second
 * later. This keeps the bar updating until pause, stop or completion removes the callback. User
 * drags on the bar seek the player, hiding the window or deleting the object pauses playback, and
 * the saved object content is the URI's path.
 */
package com.galdador.android.acernote.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.book.NoteObject;
import com.galdador.android.acernote.book.NotePage;
import com.galdador.android.acernote.book.ObjectContainerView;
import com.galdador.android.acernote.data.NoteObjectData;

public class MediaView extends NoteObject {
	private Uri mUri;
	protected String mPath;
	protected MediaPlayer mMediaPlayer;
	protected SeekBar mSeekBar;
	
	/**
	 * Each run re-posts itself through mediaPlaying, so a single post from play starts a
	 * once-per-second update loop.
	 */
	protected Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			final int progress = mMediaPlayer.getCurrentPosition();
			mediaPlaying(progress);
		}
	};
	
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mediaComplete();
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress set by mediaPlaying is not from the user, so the bar does not seek the
			// player back onto its own position every second.
			if (fromUser) {
				seekTo(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	};
	
	public MediaView(Context context, NotePage notePage, ObjectContainerView parent, Uri uri) {
		super(context, notePage, parent);
		mUri = uri;
		mPath = uri.getPath();
		mSeekBar = new SeekBar(mContext);
		// MediaPlayer.create returns null for a missing or unsupported file. The view then has no
		// player and an empty seek bar.
		mMediaPlayer = MediaPlayer.create(mContext, uri);
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		}
        mSeekBar.setThumb(mContext.getResources().getDrawable(R.drawable.scrubber_control_holo));
        mSeekBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.scrubber_holo));
        // Without a player the bar's range is 0, so it cannot be moved.
        mSeekBar.setMax(mMediaPlayer != null ? mMediaPlayer.getDuration() : 0);
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	protected void mediaPlaying(int progress) {
		postDelayed(mRunnable, 1000);
		mSeekBar.setProgress(progress);
	}

	protected void mediaComplete() {
		removeCallbacks(mRunnable);
	}
	
	protected void seekTo(int progress) {
		mMediaPlayer.seekTo(progress);
	}
	
	protected void play() {
		// The callback is posted before start, so the first bar update comes one second into
		// playback.
		postDelayed(mRunnable, 1000);
		mMediaPlayer.start();
	}
	
	protected void pause() {
		mMediaPlayer.pause();
		removeCallbacks(mRunnable);
	}
	
	protected void stop() {
		// Stopping is a pause plus a seek to the start, so the player stays prepared for the next
		// play.
		mMediaPlayer.pause();
		mMediaPlayer.seekTo(0);
		removeCallbacks(mRunnable);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Playback pauses whenever the window stops being visible, which also ends the one-second
		// update loop.
		if (visibility == View.GONE
				|| visibility == View.INVISIBLE) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				pause();
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}
	
	@Override
	protected void deleteObject() {
		super.deleteObject();
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			pause();
		}
	}
	
	@Override
	public NoteObjectData getNoteObjectData() {
		NoteObjectData data = super.getNoteObjectData();
		data.setObjectContent(mPath);
		return data;
	}
}
