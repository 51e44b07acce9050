/*
 * Base for a background job tied to one book folder. run calls the subclass's worker, prints any
 * exception it throws, then sets the flag that isFinished reports.
 */
package com.galdador.android.acernote.data;

public abstract class DataThread extends Thread {
	protected String mBookFolder;
	protected boolean mFinished = false;
	
	protected DataThread(String bookfolder){
		mBookFolder = bookfolder;
	}
	
	@Override
	public void run() {
		try {
			worker();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFinished = true;
	}
	
	public boolean isFinished() {
		return mFinished;
	}
	
	abstract protected void worker();
}
