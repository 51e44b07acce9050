/*
 * Shows the referral screen: a circular progress view with one marker per referral, a bubble
 * stating the free quota earned, and texts driven by the invitee count kept in preferences. The
 * invite button opens a Google account picker; the chosen account is saved as the invitation
 * account and a chooser for sending the invite is started. Marker bounds exist only after the
 * progress view draws, so the bubble is placed and shown from the view's onDrawFinished callback
 * rather than during setup. The title image is scaled to the real screen width at creation and
 * again on orientation change.
 */
package com.galdador.android.acernote.referral;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.ui.Intents;

public class ReferralActivity extends Activity {

    private ReferralBubbleView mReferralBubbleView;
    private ImageView mBubbleImageView;
    private TextView mReferralCentralTextView;
    private TextView mReferralBottomTextView;
    private ImageView mReferralTitleImageView;
    private Drawable mTitleDrawable;
    private ReferralProgressView mReferralProgressView;
    private int mReferrals = 0;
    
    /**
     * Static, so the last rescaled orientation is shared by every instance of this activity. Its
     * initial 0 is the undefined orientation value, so a first change to portrait or landscape
     * rescales.
     */
    private static int mLastOrientation;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral_page);
        initUI();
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
    protected void onDestroy() {
        if(mBubbleImageView != null) {
            mBubbleImageView.setImageResource(0);
        }
        if(mTitleDrawable != null) {
            mTitleDrawable = null;
        }
        super.onDestroy();
    }
    
    private void initUI() {
        ImageButton btnClose = (ImageButton)findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout referralInfoContainer = (RelativeLayout)findViewById(R.id.referral_info_layout);
        // The bubble is added to the info container hidden. It becomes visible only once a draw
        // finishes with at least one referral.
        mReferralBubbleView = new ReferralBubbleView(getApplicationContext());
        referralInfoContainer.addView(mReferralBubbleView);
        mReferralBubbleView.setVisibility(View.GONE);
        mBubbleImageView = (ImageView)mReferralBubbleView.findViewById(R.id.referral_bubble_bg);
        mReferralCentralTextView = (TextView)findViewById(R.id.referral_central_info);
        mReferralBottomTextView = (TextView)findViewById(R.id.referral_bottom_info);
        mReferralProgressView = (ReferralProgressView)findViewById(R.id.referral_progress);
        // Called after every draw of the progress view, so the bubble is placed again on each
        // redraw using the marker bounds just computed.
        mReferralProgressView.setOnDrawListener(new ReferralProgressView.OnDrawListener(){
            @Override
            public void onDrawFinished() {
                if(mReferrals > 0) {
                    //decide which bubble style by index of referral
                    int[] leftTopPosition = getBubbleLeftTopPosition(mReferrals);
                    mReferralBubbleView.move(leftTopPosition[0], leftTopPosition[1]);
                    mReferralBubbleView.setVisibility(View.VISIBLE);
                }
            }});
        
        // Must come after the listener and the text views are set, since it updates both the
        // progress view and the texts.
        setReferrals(ReferralUtils.getPrefInviteeCount());
        
        Button btnInviteFriends = (Button)findViewById(R.id.btn_invite_friends);
        btnInviteFriends.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Request code 10002 is matched in onActivityResult to handle the picked account.
                startActivityForResult(Intents.getGoogleAccountPicker(), 10002);
            }});
        
        TextView txtUpgradeNow = (TextView)findViewById(R.id.text_upgrade_now);
        txtUpgradeNow.setPaintFlags(txtUpgradeNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtUpgradeNow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startRequestPremiumActivity();
            }});
        
        mReferralTitleImageView = (ImageView)findViewById(R.id.referral_title_bg);
        Matrix titleMatrix = mReferralTitleImageView.getImageMatrix();
        mTitleDrawable = getResources().getDrawable(R.drawable.img_bg_referral);
        // Example: a real screen width of 1080 px and a drawable 720 px wide give a uniform scale
        // of 1.5, so the title spans the width.
        float matrixScale = (float)NoteUtil.getScreenRealWidth(this)/(float)mTitleDrawable.getIntrinsicWidth();
        titleMatrix.setScale(matrixScale, matrixScale);
        mReferralTitleImageView.setImageMatrix(titleMatrix);
    }

    /**
     * Below MAX_REFERRAL_COUNT, the bottom text is formatted with the count and count × 10 × 3;
     * for example, 2 referrals give 2 and 60. At the maximum, the goal texts are shown instead.
     * The bubble text is set only when there is at least one referral.
     */
    private void setReferrals(int _referrals) {
        mReferrals = _referrals;
        mReferralProgressView.setReferrals(mReferrals);
        
        if(mReferrals < ReferralData.MAX_REFERRAL_COUNT) {
            mReferralCentralTextView.setText(R.string.invite_str);
            mReferralBottomTextView.setText(String.format(getResources().getString(R.string.get_referrals_str), 
                    mReferrals, mReferrals * ReferralData.FREE_PAGE_INCREASE_BASE * ReferralData.DEFAULT_FREE_BOOK_BASE));
        } else {
            mReferralCentralTextView.setText(R.string.goal_achieved_str);
            mReferralBottomTextView.setText(R.string.complete_referrals_str);
        }
        
        if(mReferrals > 0) {
            mReferralBubbleView.setReferrals(_referrals);
        }
    }
    
    /**
     * Returns the bubble's left and top margins for the marker at _index. Markers 1 to 3 get the
     * small bubble at the marker's right edge; markers 4 and 5 get the large bubble ending at the
     * marker's left edge. Marker bounds are relative to the progress view, so its left and top are
     * added.
     */
    private int[] getBubbleLeftTopPosition(int _index) {
        int [] position = new int[]{0, 0};
        Rect drawableRect = mReferralProgressView.getReferralDrawableBounds(_index);
        if(_index <= (ReferralData.MAX_REFERRAL_COUNT - 2)) {
            mBubbleImageView.setBackgroundResource(R.drawable.img_bubble_s);
            //place the bubble to the right of the image, aligned with its top
            position[0] = mReferralProgressView.getLeft() + drawableRect.right;
            position[1] = mReferralProgressView.getTop() + drawableRect.top;
        } else {
            mBubbleImageView.setBackgroundResource(R.drawable.img_bubble_l);
            //place the bubble to the left of the image, aligned with its top
            mReferralBubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The bubble was measured with unspecified specs just above, so its width is known
            // before layout and it can be shifted left by that width.
            position[0] = mReferralProgressView.getLeft() + drawableRect.left - mReferralBubbleView.getMeasuredWidth();
            position[1] = mReferralProgressView.getTop() + drawableRect.top;
        }
        return position;
    }
    
    /**
     * The stored account is the one FetchInviteeRunnable later reads to query the invitee count.
     */
    private void procAppInvite(String account) {
        Log.i(ReferralData.TAG, "send invitation");
        if(account != null) {
            ReferralUtils.setPrefInvitationAccount(account);
            Intent intent = ReferralUtils.getReferralChooserIntent(this, account);
            startActivity(intent);
        }
    }
    
    private void startRequestPremiumActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.galdador.android.acernote", "com.galdador.android.acernote.ui.RequestPremiumActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10002
           && resultCode == RESULT_OK) {
            // The account name is read only for RESULT_OK from the picker, and it arrives in the
            // KEY_ACCOUNT_NAME extra.
            procAppInvite(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(ReferralData.TAG, "ConfigurationChanged orientation:" + newConfig.orientation);
        // Rescales the title only when the orientation really changed, using the new real screen
        // width.
        if (mLastOrientation != newConfig.orientation) {
            Matrix titleMatrix = mReferralTitleImageView.getImageMatrix();
            float matrixScale = (float)NoteUtil.getScreenRealWidth(this)/(float)mTitleDrawable.getIntrinsicWidth();
            titleMatrix.setScale(matrixScale, matrixScale);
            mReferralTitleImageView.setImageMatrix(titleMatrix);
            mLastOrientation = newConfig.orientation;
        }
    }
}
