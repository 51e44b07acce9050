/*
 * Checks that tapping the upgrade button on RequestPremiumActivity runs a Play billing purchase to
 * its end without making the app premium, on a device where the Play Store package is installed.
 * The test installs a store package record through the shadow package manager and reruns the
 * application's onCreate so GlobalApp sees it. It then opens the screen and clicks the button.
 * Finally it polls the BillingManager log until a "Purchase finished" line appears or ten seconds
 * pass.
 */
package com.galdador.android.acernote.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestPremiumActivityTest {

    @Test
    public void premiumPurchaseEndsUnpaid() throws Exception {
        // The app starts on a device with the Play Store, so the screen buys through Play billing.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Google Play Store";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(store);
        // onCreate runs only after the package is in place so the store check can find it; the
        // next assert shows that it did.
        app.onCreate();
        assertTrue(GlobalApp.hasPlayStoreSupported());

        ActivityController<RequestPremiumActivity> controller =
                Robolectric.buildActivity(RequestPremiumActivity.class).setup();
        // Idling runs the work that setup posted to the main looper, so the screen is settled
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.btn_upgrade_now).performClick();

        // The purchase flow starts on the billing thread and ends on the main thread.
        long end = System.currentTimeMillis() + 10000;
        // Each pass sleeps 10 ms to give the billing thread time, then idles the main looper so a
        // callback posted there can run and log; the loop ends at the first matching log line or
        // after 10000 ms.
        while (!purchaseFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(purchaseFinished());
        // The purchase finishes, yet the app stays non-premium.
        assertFalse(GlobalApp.isPremiumVersion());
        controller.destroy();
    }

    /**
     * Looks only at ShadowLog lines tagged BillingManager and matches by prefix, so any text after
     * "Purchase finished" is accepted; returns false while nothing has been logged.
     */
    private static boolean purchaseFinished() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager")) {
            if (item.msg.startsWith("Purchase finished")) {
                return true;
            }
        }
        return false;
    }
}
