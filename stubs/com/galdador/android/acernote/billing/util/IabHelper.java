// Stand-in for the Play in-app billing helper (IAB v3, as BillingManager calls it). These machines have no
// Play billing service: setup succeeds, the account owns nothing, and a purchase flow ends unpaid.
package com.galdador.android.acernote.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);

        void onInAppBillingServiceDisconnected();
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // Results come back on the main thread, as the billing service's callbacks do.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private volatile boolean mInPurchase;

    /**
     * Both arguments are ignored here, whereas the IAB v3 helper keeps the context to bind the
     * billing service and the key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** True while a purchase flow runs. */
    public boolean checkInPurchase() {
        return mInPurchase;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        logDebug("Querying owned items: " + moreSkus);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    /** The flow ends on the main thread, as the store's purchase screen would return; it ends unpaid. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching purchase flow for " + sku);
        mInPurchase = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mInPurchase = false;
                listener.onIabPurchaseFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
            }
        });
    }

    /** The flow never starts an activity, so no activity result is the billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This stub always returns false, whereas the IAB v3 helper returns true and completes the
        // purchase when the request code is that of its own flow.
        return false;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
