/*
 * Shared referral constants: at most 5 referrals, each worth 10 free pages, with a 3-book base and
 * 150-page, 6-book maximums.
 */
package com.galdador.android.acernote.referral;

public class ReferralData {
    
    public static final String TAG = "Referral";
    public static final int MAX_FREE_PAGE_COUNT = 150;
    public static final int MAX_FREE_BOOK_COUNT = 6;
    public static final int FREE_PAGE_INCREASE_BASE = 10;
    public static final int DEFAULT_FREE_BOOK_BASE = 3;
    public static final int MAX_REFERRAL_COUNT = 5;
}
