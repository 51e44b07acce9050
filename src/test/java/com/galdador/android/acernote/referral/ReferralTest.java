/*
 * Tests the referral flow against a local ReferralServer. In one test, the store's
 * install-referrer broadcast must lead to the invitee count and inviting account being fetched,
 * stored and shown on the referral screen. In the other, clicking invite and answering the account
 * picker must share a link carrying the picked account's invitation id. Before each test a fresh
 * server is started and its address is written to the app's referral-server preference.
 */
package com.galdador.android.acernote.referral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.galdador.android.acernote.ui.Intents;

import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.R;
import com.galdador.android.referralserver.ReferralServer;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private ReferralServer mServer;

    @Before
    public void startServer() throws Exception {
        // The address is read only after start and stored under ReferralUtils.KEY_REFERRAL_SERVER,
        // so the code under test talks to this server.
        mServer = new ReferralServer(0);
        mServer.start();
        NotePreferences.setStringPref(RuntimeEnvironment.getApplication(),
                ReferralUtils.KEY_REFERRAL_SERVER, mServer.getAddress());
    }

    @After
    public void stopServer() {
        // As an @After method this runs even when the test fails, so no server outlives its test.
        mServer.stop();
    }

    @Test
    public void acceptedInvitationIsFetchedStoredAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = "inviter@example.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // The invitation id is the name-based UUID of the account's bytes, the same form the
        // second test expects in the shared link.
        String invitationId = UUID.nameUUIDFromBytes(account.getBytes()).toString();

        // The store hands the invitation link's referrer to the newly installed app.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "invitation_id=" + invitationId + "&utm_source=invite"));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver reports on its own thread; fetch until the server has counted it.
        for (int i = 0; i < 200 && ReferralUtils.getPrefInviteeCount() == 0; i++) {
            new FetchInviteeRunnable().run();
            Thread.sleep(25);
        }
        assertEquals(1, ReferralUtils.getPrefInviteeCount());
        assertEquals(account, ReferralUtils.getPrefInvitationAccount());

        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        TextView bottom = (TextView) activity.findViewById(R.id.referral_bottom_info);
        // Expected text is the format string filled with the count 1 and with 1 ×
        // FREE_PAGE_INCREASE_BASE × DEFAULT_FREE_BOOK_BASE, so the bottom line must reflect
        // exactly one invitee.
        assertEquals(String.format(activity.getString(R.string.get_referrals_str), 1,
                1 * ReferralData.FREE_PAGE_INCREASE_BASE * ReferralData.DEFAULT_FREE_BOOK_BASE),
                bottom.getText().toString());
    }

    @Test
    public void inviteSharesTheChosenAccountsInvitationLink() {
        String account = "inviter@example.com";
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        activity.findViewById(R.id.btn_invite_friends).performClick();

        // The platform's account chooser answers with the account the user picked.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The click must first launch the account picker for a result; the share only follows once
        // its answer arrives.
        assertEquals(Intents.getGoogleAccountPicker().getComponent(), picker.intent.getComponent());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        // Handling that result launches a chooser that wraps an ACTION_SEND whose text is the
        // invitation link.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT));
        // The referrer query parameter must be invitation_id= followed by the picked account's
        // UUID, the same id the first test sends in its broadcast.
        assertEquals("invitation_id=" + UUID.nameUUIDFromBytes(account.getBytes()),
                link.getQueryParameter("referrer"));
        // Picking the account also stores it as the invitation account.
        assertEquals(account, ReferralUtils.getPrefInvitationAccount());
    }
}
