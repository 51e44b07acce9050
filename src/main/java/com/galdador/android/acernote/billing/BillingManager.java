/*
 * Tracks whether the single premium item has been bought and starts its purchase. A shared
 * instance comes from getBillingManagerInstance; building it starts IabHelper setup
 * asynchronously. If setup succeeds and no purchase flow is running, the inventory is queried, and
 * an owned premium purchase calls GlobalApp.setPremiumVersion(). requestAppPurchase shows an error
 * dialog through the caller's handler while setup is not finished; otherwise it posts
 * launchPurchaseFlow to a private HandlerThread. The result must be passed back through
 * handlePurchaseResult from Activity.onActivityResult, which ends in mPurchaseFinishedListener.
 * Callers register by class name, and when the last one unregisters, onDestroy frees the thread,
 * helper and dialog and clears the shared instance.
 */
package com.galdador.android.acernote.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.billing.util.IabHelper;
import com.galdador.android.acernote.billing.util.IabResult;
import com.galdador.android.acernote.billing.util.Inventory;
import com.galdador.android.acernote.billing.util.Purchase;
import com.galdador.android.acernote.ui.AcerStyleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingManager {

    private static final String TAG = "BillingManager";
    
    /**
     * Static, so the listeners and requestAppPurchase use the context most recently given to the
     * constructor; onDestroy sets it back to null.
     */
    private static Context mContext = null;

    /**
     * Instance handed out by getBillingManagerInstance; onDestroy resets it to null so the next
     * call builds a new manager.
     */
    private static BillingManager mBillingManager = null;
    
    /**
     * Set to null by onDestroy; the listeners test for null to see that the manager was torn down
     * while an async call was pending.
     */
    private IabHelper mIabHelper;
    //set the flag for Iab (In App Billing) if setup process is finish.
    private boolean mIabSetupFinished = false;
	/**
	 * Built on the first error and reused afterwards; see showErrorDialog.
	 */
	private AcerStyleDialog mErrorDialog = null;
   
    //paste your license key here in the app.
    private static final String BASE64_ENCODE_PUBLICKEY = 
    		"YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private static final String SKU_PREMIUM = "premium"; //google in app product id for premium version

    IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.i(TAG, "Setup finished.");

            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                Log.d(TAG, "Problem setting up in-app billing: " + result);
                return;
            }
            
            // The helper can already have been disposed by onDestroy before this callback arrives.
            if(mIabHelper != null) {
            	mIabSetupFinished = true ;
            	//query mIabPurchase only if there is no flow in lanuchPurchase().
            	if(!mIabHelper.checkInPurchase()) {
	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.i(TAG, "Setup successful. Querying inventory.");
	                ArrayList<String> additionalSkuList = new ArrayList<String>();
	                additionalSkuList.add(SKU_PREMIUM);
	                // The first argument asks for item details for the listed SKUs as well as the
	                // owned purchases; the answer arrives in mGotInventoryListener.
	                mIabHelper.queryInventoryAsync(true,additionalSkuList,mGotInventoryListener);
            	}
            }            
        }
        
        @Override
        public void onInAppBillingServiceDisconnected() {
        	// Clearing the flag makes requestAppPurchase refuse and show a dialog until the new
        	// setup succeeds; the existing helper is reused because setupBillingHelper only
        	// creates one when the field is null.
        	mIabSetupFinished = false;
        	setupBillingHelper(mContext);
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.i(TAG, "Query inventory was successful.");

            // Returns null when the user does not own the premium item.
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            
            // Only ever switches premium on; a missing purchase leaves the current premium state
            // unchanged.
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                Log.i(TAG, "We have premium.");
                GlobalApp.setPremiumVersion();
            }else{
                Log.i(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Premium is the only SKU whose purchase changes app state.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
            	Log.d(TAG, "Purchase is PREMIUM.");
            	GlobalApp.setPremiumVersion();
            }
        }
    };
    
    /** Billing Handler and related modifiers */
	private HandlerThread mBillingHandlerThread;
	/**
	 * Handler bound to mBillingHandlerThread's looper, so posted purchase launches run off the
	 * caller's thread.
	 */
	private Handler mBillingHandler;
	/**
	 * Keys and values are both the class name, so registering the same name twice leaves one
	 * entry.
	 */
	private Map<String, String> mTaskArray;

	public BillingManager(Context context){
		mContext = context;
    	// Setup starts before the thread exists; the setup and inventory listeners never use
    	// mBillingHandler.
    	setupBillingHelper(context);  
    	
    	mBillingHandlerThread = new HandlerThread("BillingHandlerThread");
    	mBillingHandlerThread.start();
    	mBillingHandler = new Handler(mBillingHandlerThread.getLooper());
    	mTaskArray = new HashMap<String, String>();
	}
	
	/**
	 * Only the first context counts; later contexts are ignored until onDestroy clears the
	 * instance.
	 */
	public static BillingManager getBillingManagerInstance(Context context){
		if(mBillingManager == null)
			mBillingManager = new BillingManager(context);
		
		return mBillingManager;
	}
	/**
	 * On Destroy, this API should be called by the caller when the lifecycle onDestory() has been called.
	 */
	public void onDestroy(){
		Log.d(TAG, "BillingManager on Destroy()");
		if(mContext != null){
    		mContext = null;
    	}
    	if(mBillingHandlerThread != null){
    		// quitSafely exists only from API 18; on older devices the thread is not quit here.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    			mBillingHandlerThread.quitSafely();
    		mBillingHandlerThread = null;
    	}
    	if(mBillingHandler != null){
    		// A null token removes every pending post, including purchase launches that have not
    		// run yet.
    		mBillingHandler.removeCallbacksAndMessages(null);
    		mBillingHandler = null;
    	}
    	if(mIabHelper != null){
    		mIabHelper.dispose();
    		mIabHelper = null;
    	}
    	if(mErrorDialog != null){
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
    	mBillingManager = null;
	}

	public void registerTaskHandle(String className){
		mTaskArray.put(className, className);
	}

	/**
	 * Unregisters a task; destroys the manager once no task is left.
	 */
	public void unregisterTaskHandle(String className){
		// Removing a name that was never registered changes nothing. Example: register A and B,
		// unregister A leaves size 1, unregister B leaves 0 and calls onDestroy.
		mTaskArray.remove(className);
		if(mTaskArray.size() == 0)
			onDestroy();
			
	}
	/**
	 * Setup the billing helper
	 * @param context
	 */
	private void setupBillingHelper(Context context){
		// The helper is created once, so a reconnect after a service disconnect restarts setup on
		// the same object.
		if (mIabHelper == null) {
			mIabHelper = new IabHelper(context, BASE64_ENCODE_PUBLICKEY);
			mIabHelper.enableDebugLogging(true);
        }
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.i(TAG, "Starting setup.");
        // Reset before startSetup so that requests made while setup is running are rejected.
        mIabSetupFinished = false ;
        mIabHelper.startSetup(mIabSetupFinishedListener);
	}

	public void requestAppPurchase(final Activity act, final Handler handler) {
	
		Log.d(TAG, "mIabSetupFinished:"+mIabSetupFinished +" mIabHelper:"+ mIabHelper);
		// Not ready: the message depends on whether an account exists, and the dialog is built on
		// the thread of the handler the caller passed in.
		if (!mIabSetupFinished || mIabHelper == null) {
			
			if (!NoteUtil.isAccountExist(mContext)) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						showErrorDialog(act, R.string.error_no_account,
								R.string.error_no_account_msg);

					}
				});
				return ;
			}else{
				/**
				 * Only notify user for issue of resource not found, for both mIabHelper object & pending purchse flow.
				 * No need for fail case because no account already show error msg.
				 */
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showErrorDialog(act, R.string.attention_title,
								R.string.error_billing_version_msg);
						
					}
				});
				return;
			}
			
		}

		// lauchPurchaseFlow is executed on the billing HandlerThread.
		if(!mIabHelper.checkInPurchase()){
			mBillingHandler.post(new Runnable(){
				@Override
				public void run() {
					String payload = "";
		
				    // Request code 10001 must match the code that handlePurchaseResult later
				    // passes to the helper.
				    mIabHelper.launchPurchaseFlow(act, SKU_PREMIUM, 10001,
				    		mPurchaseFinishedListener, payload);
				}					
			});
		}
		
	}

	/** Verify the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 */

		return true;
	}

	/**
	 * Handle the result from started activity of Google Play Service for
	 * In-App Billing. This process should be called in Activity.onActivityResult()
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if the result was handled by the billing helper
	 */
	public boolean handlePurchaseResult(int requestCode, int resultCode, Intent data){
		if (mIabHelper != null) {
            // The helper checks the request code and returns false for results it did not start.
            return mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
		return false;
	}

	private void showErrorDialog(Context context, int titleId, int msgId) {

		// The dialog is tied to the first context it was built with; later calls only change its
		// title and text.
		if (mErrorDialog == null) {
			mErrorDialog = new AcerStyleDialog(context, titleId,
					1);
			mErrorDialog.getWindow()
					.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mErrorDialog.show();
			mErrorDialog.setText(msgId);

			Button buttonOk = (Button) mErrorDialog.findViewById(R.id.dialog_body_button_ok);
			buttonOk.setText(R.string.btn_ok);
			// OK and Cancel do the same thing: both only dismiss the dialog.
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mErrorDialog.dismiss();					
				}
			});

			Button buttonCancel = (Button) mErrorDialog.findViewById(R.id.dialog_body_button_cancel);
			buttonCancel.setText(R.string.btn_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mErrorDialog.dismiss();					
				}
			});

		}

		// If the dialog is already visible, the new title and message are dropped.
		if (!mErrorDialog.isShowing()) {
			mErrorDialog.show();
			mErrorDialog.setTitle(titleId);
			mErrorDialog.setText(msgId);
		}
	}

}
