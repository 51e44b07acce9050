/*
 * Inflates the bubble layout into itself and shows the page and book quota earned for a referral
 * count. The activity places it by setting its top and left margins through move.
 */
package com.galdador.android.acernote.referral;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class ReferralBubbleView extends RelativeLayout{

    private TextView mPageTextView;
    private TextView mBookTextView;
    
    public ReferralBubbleView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.referral_bubble, this);
        mPageTextView = (TextView)findViewById(R.id.text_page_quota);
        mBookTextView = (TextView)findViewById(R.id.text_book_quota);
    }
    
    /**
     * Below the maximum, pages are 10 per referral and books stay at 3; for example, 3 referrals
     * show 30 and 3. At exactly 5 it shows 150 and 6. Counts above 3 use the _l right paddings,
     * matching the large bubble the activity picks for markers 4 and 5.
     */
    public void setReferrals(int _referrals) {
        if(_referrals == ReferralData.MAX_REFERRAL_COUNT) {
            mPageTextView.setText(Integer.toString(ReferralData.MAX_FREE_PAGE_COUNT));
            mBookTextView.setText(Integer.toString(ReferralData.MAX_FREE_BOOK_COUNT));
        } else {
            mPageTextView.setText(Integer.toString(ReferralData.FREE_PAGE_INCREASE_BASE * _referrals));
            mBookTextView.setText(Integer.toString(ReferralData.DEFAULT_FREE_BOOK_BASE));
        }
        if(_referrals > 3) {
            mPageTextView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.referral_bubble_page_padding_right_l), 0);
            mBookTextView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.referral_bubble_book_padding_right_l), 0);
        } else {
            mPageTextView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.referral_bubble_page_padding_right_s), 0);
            mBookTextView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.referral_bubble_book_padding_right_s), 0);
        }
    }
    
    /**
     * Needs the view to be already added to a RelativeLayout, since the cast expects
     * RelativeLayout.LayoutParams; the margins are relative to that parent.
     */
    public void move(int _left, int _top) {
        LayoutParams params = (LayoutParams)getLayoutParams();
        params.setMargins(_left, _top, 0, 0);
        setLayoutParams(params);
        invalidate();
    }
}
