/*
 * For non-premium builds, enforces free limits on notebooks and pages that grow with the invitee
 * count saved in referral preferences, and shows an upgrade dialog when a limit is hit. The
 * constructor starts a background HandlerThread whose repeating task queues an invitee fetch and
 * posts a notification when the saved count changes. onDestroy must be called to stop that loop,
 * quit the thread and release the billing registration. In premium builds no handlers are created
 * and both checks return true.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.billing.BillingManager;
import com.galdador.android.acernote.referral.FetchInviteeRunnable;
import com.galdador.android.acernote.referral.ReferralUtils;

public class AddNoteHandler {

	private static final int DEFAULT_FREE_BOOK_COUNT = 3;
	private static final int DEFAULT_FREE_PAGE_COUNT = 10;
	private static final int REFERRAL_NOTIFICATION_ID = 6000;
	
	// five minutes
	private static long sMessageDelayTime = 300000L;
	/**
	 * Both limits keep their defaults until a check method recomputes them from the current
	 * invitee count.
	 */
	private int mMaxFreeBookCount = DEFAULT_FREE_BOOK_COUNT;
	private int mMaxFreePageCount = DEFAULT_FREE_PAGE_COUNT;
	private String mRegisterName = null;
	private Handler mHandler;
	private Handler mHttpHandler;
	private HandlerThread mHttpRequestThread;
	private BillingManager mBillingManager = null;
	private AcerStyleDialog mGetPremiumDialog = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent mNotificationPendingIntent = null;
	
	private FetchInviteeRunnable mFetchInviteeTask = new FetchInviteeRunnable();
	
	/**
	 * Runs on the HTTP thread and re-posts itself, so fetches repeat every sMessageDelayTime. The
	 * fetch is only queued behind this run, so notifyReferrals reads the count saved by the
	 * previous fetch, not this one.
	 */
	private Runnable mRepeaterRunnable = new Runnable() {
		@Override
		public void run() {
			NoteLog.info("== fetch invitee task ==");
			
			mHttpHandler.post(mFetchInviteeTask);			
			mHttpHandler.postDelayed(mRepeaterRunnable, sMessageDelayTime);
			
			notifyReferrals();
		}
	};
	
	public AddNoteHandler(Activity act) {
		if (!GlobalApp.isPremiumVersion()) {
		    mRegisterName = act.getLocalClassName();
			mHandler = new Handler(act.getMainLooper());
			mHttpRequestThread = new HandlerThread("AddNoteHandler");
			mHttpRequestThread.start();
			mHttpHandler = new Handler(mHttpRequestThread.getLooper());
			
			mHttpHandler.removeCallbacks(mRepeaterRunnable);
			mHttpHandler.post(mRepeaterRunnable);
			
			if (GlobalApp.hasPlayStoreSupported()) {
				mBillingManager = BillingManager.getBillingManagerInstance(act.getApplicationContext());
			    mBillingManager.registerTaskHandle(mRegisterName);
			}
		}
	}
	
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
		if (mHttpHandler != null) {			
			mHttpHandler.removeCallbacks(mRepeaterRunnable);
			
			// quitSafely lets messages already due, such as a queued fetch, finish before the
			// looper stops, while quit drops them too.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			    mHttpRequestThread.quitSafely();
			else
				mHttpRequestThread.quit();
			
		}

		if (mBillingManager != null) {
			mBillingManager.unregisterTaskHandle(mRegisterName);
			mBillingManager = null;
		}
		
		if (mGetPremiumDialog != null) {
			mGetPremiumDialog.dismiss();
			mGetPremiumDialog = null;
		}
	}
	
	/**
	 * With fewer than 5 invitees the limit is 3, so a user who already has 3 books gets false (3
	 * >= 3).
	 */
	public boolean procAddBookCheck(int totalBookCount) {
		
		boolean check = true; 
		
		if (!GlobalApp.isPremiumVersion()) {
			mMaxFreeBookCount = requestMaxFreeBookCount(getInviteeCount());
			if (totalBookCount >= mMaxFreeBookCount)
				check = false;
		} 
		
		return check;
	}
	
	public boolean procAddPageCheck(int totalBookCount, int totalPageCount) {
		boolean check = true;
		if (!GlobalApp.isPremiumVersion()) {
			int inviteeCount = getInviteeCount();
			mMaxFreeBookCount = requestMaxFreeBookCount(inviteeCount);
			mMaxFreePageCount = requestMaxFreePageCount(inviteeCount);
			// Books use > rather than >=, so a page may still be added when the book total equals
			// the limit. Pages use >=: with 2 invitees the limit is 10 + 2*10 = 30, and 30
			// existing pages block another.
			if (totalBookCount > mMaxFreeBookCount || totalPageCount >= mMaxFreePageCount) 
				check = false;
		} 
		
		return check;
	}
	
	/**
	 * Returns the value from the last check, or the default if no check has run.
	 */
	public int getMaxFreeBookCount() {
		return mMaxFreeBookCount;
	}
	
	public int getMaxFreePageCount() {
		return mMaxFreePageCount;
	}
	
	public void getPremiumDialog(
			final Activity act,
			final int titleId,
			final String messasge,
			final DialogInterface.OnDismissListener listener) {
		
		// Posting to the main-looper handler lets callers on any thread request the dialog, since
		// its views must be touched on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showGetPremiumDialog(act, titleId, messasge, listener);
			}
		});
	}
	
	private void startRequestPremiumActivity(Activity act) {
		Intent intent = new Intent();         
        intent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.RequestPremiumActivity"); 
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(intent);
	}
	
	private void showGetPremiumDialog(
			final Activity act,
			final int titleId,
			final String messasge,
			final DialogInterface.OnDismissListener listener) {
		// The dialog is built once and reused. Later calls only reshow it with the new title and
		// text when it is hidden, and only the first call's dismiss listener is kept.
		if (mGetPremiumDialog == null) {
		
			mGetPremiumDialog = new AcerStyleDialog(act, titleId, 0);
			if (listener != null) {
				mGetPremiumDialog.setOnDismissListener(listener);
			}
			mGetPremiumDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mGetPremiumDialog.show();
			mGetPremiumDialog.setText(messasge);
			Button okBtn = (Button) mGetPremiumDialog
					.findViewById(R.id.dialog_body_button_ok);
			okBtn.setText(R.string.upgrade_premium_btn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startRequestPremiumActivity(act);
					mGetPremiumDialog.dismiss();
				}
			});
			
			Button cancelBtn = (Button) mGetPremiumDialog
					.findViewById(R.id.dialog_body_button_cancel);
			cancelBtn.setText(R.string.btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mGetPremiumDialog.dismiss();
				}
			});
		}
		
		if (!mGetPremiumDialog.isShowing()) {
			mGetPremiumDialog.show();
			mGetPremiumDialog.setDialogTitleId(titleId);
			mGetPremiumDialog.setText(messasge);
		}
	}
		
	/**
	 * 0 to 4 invitees give 3 books, and 5 or more give 6.
	 */
	private int requestMaxFreeBookCount(int inviteeCount) {
		
		int count = DEFAULT_FREE_BOOK_COUNT;
		
		if (inviteeCount < 5)
			count = DEFAULT_FREE_BOOK_COUNT;
		else
			count = 6;
		
		return count;
	}
	
	private int requestMaxFreePageCount(int inviteeCount) {
		int count = DEFAULT_FREE_PAGE_COUNT;
		int inviteePageCount = 10;
		int particular = 5;
		
		// A negative stored count is clamped so it cannot reduce the page limit below the default.
		if (inviteeCount < 0)
			inviteeCount = 0;
		
		// 0 to 4 invitees add 10 pages each (10, 20, 30, 40, 50), and 5 or more jump straight to
		// 150.
		if (inviteeCount < particular)
			count += (inviteePageCount * inviteeCount);
		else
			count = 150;
		
		return count;
	}
	
	private int getInviteeCount() {
		return ReferralUtils.getPrefInviteeCount();
	}
	
	public void setInviteeRequestDelayTime(int minutes) {
		if (!GlobalApp.isPremiumVersion()) {
			// Minutes are converted to milliseconds in int arithmetic before widening, e.g. 5
			// gives 300000. Because the field is static, every instance uses the new delay on its
			// next repost.
			sMessageDelayTime = 1000 * 60 * minutes;
			// Removing the pending run before reposting restarts the timer, so the next fetch
			// happens a full new delay from now.
			mHttpHandler.removeCallbacks(mRepeaterRunnable);
			mHttpHandler.postDelayed(mRepeaterRunnable, sMessageDelayTime);
		}
	}
	
	private void notifyReferrals() {
		int count = ReferralUtils.getPrefInviteeCount();
		int notify_count = ReferralUtils.getNotifyInviteeCount();
		
		// Notifies only for a positive count that differs from the last one notified. Storing the
		// count afterwards stops repeat runs from re-notifying the same value, while a change to
		// another positive value notifies again.
		if (count > 0 && count != notify_count) {
			String str = String.format(GlobalApp.getContext().getResources().getString(R.string.referral_notification), count);
			sendNotification(str, str);		
			
			ReferralUtils.setNotifyInviteeCount(count);
		}
	}
	
	private void sendNotification(String tickerText, String contentText) {
		
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager)GlobalApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if (mNotificationPendingIntent == null) {
	        Intent notificationIntent = new Intent();         
	        notificationIntent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.referral.ReferralActivity"); 
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			// Built once and cached. FLAG_UPDATE_CURRENT with request code 0 means later builds
			// would reuse the same PendingIntent.
			mNotificationPendingIntent = PendingIntent.getActivity(GlobalApp.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		Notification notification = new Notification.Builder(GlobalApp.getContext())
                .setTicker(tickerText)
                .setContentTitle(GlobalApp.getContext().getResources().getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.img_referral_on)
                .setContentIntent(mNotificationPendingIntent)
                .build();
		
		// Assigning rather than OR-ing replaces any flags the builder set, so tapping the
		// notification clears it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// The fixed ID makes each referral notification replace the previous one instead of
		// stacking.
		mNotificationManager.notify(REFERRAL_NOTIFICATION_ID, notification);
	}
}
