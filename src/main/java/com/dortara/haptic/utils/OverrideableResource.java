/*
 * Loads a named resource's bytes, looking for a readable file first in external storage, then in
 * the app's files directory, then at the name used as a path, and otherwise opening an app asset
 * of that name. When a listener is given, it is told once at construction if bytes were found. For
 * file-backed resources only, a background thread then polls the file's modification time and
 * reloads the bytes on each change. Each reload replaces the bytes field and then notifies the
 * listener through a Handler tied to the constructing thread, and release stops that thread.
 */
package com.dortara.haptic.utils;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OverrideableResource {

	private static final String TAG = "OverrideableResource";
	private static final long POLLING_INTERVAL_MS = 1000;
	
	public interface OnBytesReadyListener {
		void onBytesReady(OverrideableResource overrideableResource);
	}
	
	protected String name;
	protected File file;
	protected byte[] bytes;
	
	private OnBytesReadyListener onBytesReadyListener;
	private PollingFileObserver pollingObserver;
	
	/**
	 * Change detection comes from its own thread, which compares lastModified every interval and
	 * feeds MODIFY to onEvent.
	 */
	private class PollingFileObserver extends FileObserver {

		private File file;
		private Handler handler;
		private long lastModified;
		private long interval;
		private Thread thread;
		private boolean running;
		// Polls the file's modification time and reports changes as MODIFY events
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					while (running) {
						Thread.sleep(interval);
						long newLastModified = file.lastModified();
						// A deleted file reports 0, which also counts as a change; the reload then
						// fails to open it and sets bytes to null.
						if (newLastModified != lastModified) {
							lastModified = newLastModified;
							onEvent(MODIFY, file.getAbsolutePath());
						}
					}
				} catch (InterruptedException e) {}
			}
		};
		
		/**
		 * Posted to the handler so the listener runs on that handler's thread rather than on the
		 * polling thread.
		 */
		private Runnable runnableOnBytesReadyListener = new Runnable() {
			@Override
			public void run() {
				if (onBytesReadyListener != null) {
					onBytesReadyListener.onBytesReady(OverrideableResource.this);
				}
			}
		}; 
		
		public PollingFileObserver(String filepath, long interval, Handler handler) {
			super(filepath, FileObserver.ALL_EVENTS);
			this.handler = handler;
			this.interval = interval;
			file = new File(filepath);
			lastModified = file.lastModified();
			thread = new Thread(runnable);
			running = true;
			thread.start();
		}
		
		public void stop() {
			// The loop checks running only after each sleep, so join can block for up to one
			// interval, 1000 ms here.
			running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {}
		}
		
		@Override
		public void onEvent(int event, String path) {
			switch (event & FileObserver.ALL_EVENTS) {
			case FileObserver.MODIFY:
				// Passing a null context and asset name means only the file is reopened, never the
				// asset.
				bytes = inputStreamToBytes(getInputStream(OverrideableResource.this.file, null, null));
				if (handler != null) {
					handler.post(runnableOnBytesReadyListener);
				} else {
					runnableOnBytesReadyListener.run();
				}
				break;
			}
		}
		
	}

	public OverrideableResource(Context context, String name, OnBytesReadyListener onBytesReadyListener) {
		this.name = name;
		this.file = getFile(context, name);
		this.bytes = inputStreamToBytes(getInputStream(file, context, name));
		this.onBytesReadyListener = onBytesReadyListener;
		if (onBytesReadyListener != null) {
			if (bytes != null) {
				onBytesReadyListener.onBytesReady(this);
			}
			if (file != null) {
				// new Handler() binds to the calling thread's Looper, so later notifications
				// return to the thread that built this object.
				pollingObserver = new PollingFileObserver(file.getAbsolutePath(), POLLING_INTERVAL_MS, new Handler());
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	public File getFile() {
		return file;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public void release() {
		if (pollingObserver != null) {
			pollingObserver.stop();
			pollingObserver = null;
		}
	}
	
	public static File getFile(Context context, String name) {
		File file = getFile(Environment.getExternalStorageDirectory().getAbsolutePath() +
  				File.separatorChar + name);
		// Each candidate is kept only if it exists and is readable; if all three miss, the null
		// result makes later reads fall back to an asset.
		if (file == null || !file.exists()) {
			file = getFile(context.getFilesDir() + File.separator + name);
			if (file == null || !file.exists()) {
				file = getFile(name);
				if (file == null || !file.exists()) {
					file = null;
				}
			}
		}
		return file;
	}
	
	public static InputStream getInputStream(Context context, String name) {
		return getInputStream(getFile(context, name), context, name);
	}
	
	public static byte[] getBytes(Context context, String name) {
		return inputStreamToBytes(getInputStream(context, name));
	}
	
	protected static File getFile(String name) {
		File file = new File(name);
		if (file.exists() && file.canRead()) {
			Log.i(TAG, "Found file " + file.getAbsolutePath());
		} else {
			Log.i(TAG, "File not found " + name);
			file = null;
		}
		return file;
	}

	protected static InputStream getAsset(Context context, String name) {
		InputStream is;
		try {
			is = context.getAssets().open(name);
			Log.i(TAG, ((is != null) ? "Found asset " : "Asset not found") + name);
		} catch (IOException e) {
			is = null;
		}
		return is;
	}
	
	protected static InputStream getInputStream(File file, Context context, 
			String assetName) {
		InputStream is = null;
		try {
			is = (file != null) ? new FileInputStream(file) : getAsset(context, assetName);
		} catch (Throwable t) {
		}
		return is;
	}
	
	protected static byte[] inputStreamToBytes(InputStream is) {
		byte[] bytes;
		try {
			// A null stream throws here and, like any read failure, gives null; the stream is
			// closed in every case.
			bytes = new byte[is.available()];
			is.read(bytes);
		} catch (Throwable t) {
			bytes = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return bytes;
	}
	
}
