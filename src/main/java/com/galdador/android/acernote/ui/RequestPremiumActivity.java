/*
 * Shows the premium upgrade screen, whose description and purchase panel depend on whether the app
 * is already premium. When the Play Store is supported, onCreate takes the shared billing manager
 * and registers under this activity's local class name, and onDestroy unregisters with the same
 * name. The buy button hands the activity and its main-thread handler to that manager, and
 * purchase results returning through onActivityResult go to it as well. The header image is scaled
 * to the real screen width when the UI is built and again when the orientation changes.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteLog;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.billing.BillingManager;

/**
 * Description: Premium Introduction Activity
 * 
 * 
 */
public class RequestPremiumActivity extends Activity {
	private BillingManager mBillingManager = null;

	private AcerStyleDialog mErrorDialog = null;

	private Handler mHandler;

	/**
	 * Static, so the last seen orientation is shared by every instance; it starts at 0, so the
	 * first change to portrait or landscape triggers a rescale.
	 */
	private static int mLastOrientation;
	private ImageView mPremiumTitleImageView;
	private Drawable mTitleDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_premium);

		mHandler = new Handler(getMainLooper());

		if (GlobalApp.hasPlayStoreSupported()) {
			mBillingManager = BillingManager.getBillingManagerInstance(this);
			mBillingManager.registerTaskHandle(getLocalClassName());
		}

		initUI();
	}

	private void initUI() {
		TextViewRL txtDescription = (TextViewRL) findViewById(R.id.premium_description);
		if (GlobalApp.isPremiumVersion()) {
			txtDescription.setText(R.string.get_premium_done_msg);
		} else {
			txtDescription.setText(R.string.get_premium_msg);
		}

		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout bottomInfo = (LinearLayout) findViewById(R.id.premium_bottom_info);
		// The buy and invite controls are wired only for non-premium users; otherwise the whole
		// bottom panel is removed from layout.
		if (!GlobalApp.isPremiumVersion()) {
			bottomInfo.setVisibility(View.VISIBLE);

			Button btnBuyNow = (Button) findViewById(R.id.btn_upgrade_now);
			btnBuyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					procPlayStorePurchase();
				}
			});

			TextView txtInviteFriends = (TextView) findViewById(R.id.text_invite_friends);
			txtInviteFriends.setPaintFlags(txtInviteFriends.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			txtInviteFriends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startInviteFriendsActivity();
				}
			});
		} else {
			bottomInfo.setVisibility(View.GONE);
		}

		mPremiumTitleImageView = (ImageView) findViewById(R.id.premium_title_bg);
		// A uniform scale maps the drawable's intrinsic width onto the real screen width, keeping
		// its aspect ratio, e.g. a 720 px image on a 1080 px screen gets 1080 / 720 = 1.5 on both
		// axes.
		Matrix matrix = mPremiumTitleImageView.getImageMatrix();
		mTitleDrawable = getResources().getDrawable(R.drawable.img_bg_referral);
		float scale = (float) NoteUtil.getScreenRealWidth(this)
				/ (float) mTitleDrawable.getIntrinsicWidth();
		matrix.setScale(scale, scale);
		mPremiumTitleImageView.setImageMatrix(matrix);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate and showErrorDialog acquired, including dropping pending handler
		// messages.
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		if (mBillingManager != null) {
			mBillingManager.unregisterTaskHandle(getLocalClassName());
			mBillingManager = null;
		}
		
		if (mTitleDrawable != null) {mTitleDrawable = null;}

		super.onDestroy();
	}

	/**
	 * The dialog is built once and reused. The first call creates, shows and fills it, so the
	 * second block is skipped; after OK hides it, later calls show it again with the new title and
	 * message. While it is showing, new ids are ignored.
	 */
	private void showErrorDialog(int titleId, int messageId) {
		if (mErrorDialog == null) {
			mErrorDialog = new AcerStyleDialog(this, titleId, 1);
			mErrorDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mErrorDialog.show();
			mErrorDialog.setText(messageId);
			Button okBtn = (Button) mErrorDialog
					.findViewById(R.id.dialog_body_button_ok);
			okBtn.setText(R.string.btn_ok);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mErrorDialog.dismiss();
				}
			});
		}

		if (mErrorDialog.isShowing() == false) {
			mErrorDialog.show();
			mErrorDialog.setTitle(titleId);
			mErrorDialog.setText(messageId);
		}
	}

	private void procPlayStorePurchase() {
		// Without Play Store support an attention dialog appears instead; with support but no
		// manager, nothing happens.
		if (!GlobalApp.hasPlayStoreSupported()) {
			showErrorDialog(R.string.attention_title,
					R.string.error_no_play_store);
		} else {
			if (mBillingManager != null) {
				mBillingManager.requestAppPurchase(this, mHandler);
			}
		}
	}

	private void startInviteFriendsActivity() {
		Intent i = new Intent();
		i.setClassName("com.galdador.android.acernote",
				"com.galdador.android.acernote.referral.ReferralActivity");
		// CLEAR_TOP brings an existing referral activity forward, finishing those above it,
		// instead of stacking another.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code 10001 is acted on. A result the billing manager does not handle goes
		// to the default handling; when it is handled, or there is no manager, only a log line is
		// written.
		if (requestCode == 10001) {
			if (mBillingManager != null
					&& !mBillingManager.handlePurchaseResult(requestCode,
							resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				NoteLog.info("onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NoteLog.info("ConfigurationChanged orientation:" + newConfig.orientation);
		// Only a real orientation change rescales the header from the new screen width; other
		// configuration changes leave the matrix alone.
		if (mLastOrientation != newConfig.orientation)
		{
			Matrix matrix = mPremiumTitleImageView.getImageMatrix();
			float scale = (float) NoteUtil.getScreenRealWidth(this)
					/ (float) mTitleDrawable.getIntrinsicWidth();
			matrix.setScale(scale, scale);
			mPremiumTitleImageView.setImageMatrix(matrix);

			mLastOrientation = newConfig.orientation;
		}
	}
}
