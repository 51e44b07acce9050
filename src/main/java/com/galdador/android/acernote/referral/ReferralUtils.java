/*
 * Builds the referral server URLs from an address stored in preferences. It formats the
 * URL-encoded invitation_id form used by the fetch, accept and share paths, and wraps the
 * preference entries for the invitee counts and the invitation account. Every preference access
 * uses the application context from GlobalApp, so only the share intent needs a caller's context.
 */
package com.galdador.android.acernote.referral;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.android.acernote.GlobalApp;
import com.galdador.android.acernote.NotePreferences;
import com.galdador.android.acernote.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * The referral server's addresses, the invitation shared for an account, and the invitee counts
 * kept in preferences.
 */
public class ReferralUtils {

    /**
     * Setting: the referral server's address, ending with "/".
     */
    public static final String KEY_REFERRAL_SERVER = "referral_server";
    private static final String DEFAULT_REFERRAL_SERVER = "http://localhost:8080/";

    private static final String KEY_INVITEE_COUNT = "referral_invitee_count";
    private static final String KEY_NOTIFY_INVITEE_COUNT = "referral_notify_invitee_count";
    private static final String KEY_INVITATION_ACCOUNT = "referral_invitation_account";
    private static final String KEY_INVITATION_ID = "invitation_id";

    /**
     * Paths are appended directly, so a stored address without the trailing slash gives a wrong
     * URL: an address ending in "/api" plus "accept" becomes ".../apiaccept".
     */
    private static String getServerAddress() {
        return NotePreferences.getStringPref(GlobalApp.getContext(), KEY_REFERRAL_SERVER,
                DEFAULT_REFERRAL_SERVER);
    }

    /**
     * Where the number of accepted invitations of invitationId is fetched; null when the setting
     * is not a URL.
     */
    public static URL getInviteeFetchUrl(String invitationId) {
        try {
            // A null id gives an empty query, so the URL ends in "invitee?".
            return new URL(getServerAddress() + "invitee?" + getInvitationForm(invitationId));
        } catch (MalformedURLException e) {
            Log.e(ReferralData.TAG, "invalid referral server: " + e);
            return null;
        }
    }

    /**
     * Where an accepted invitation is sent, as the form getInvitationForm makes.
     */
    public static URL getInvitationAcceptUrl() {
        try {
            return new URL(getServerAddress() + "accept");
        } catch (MalformedURLException e) {
            Log.e(ReferralData.TAG, "invalid referral server: " + e);
            return null;
        }
    }

    /**
     * "invitation_id=<id>", or "" for a null id.
     */
    public static String getInvitationForm(String invitationId) {
        if (invitationId == null) {
            return "";
        }
        try {
            // Every Java platform must support UTF-8, so the empty fallback is not expected to
            // run.
            return KEY_INVITATION_ID + "=" + URLEncoder.encode(invitationId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Both invitee counts default to 0 when nothing has been stored.
     */
    public static int getPrefInviteeCount() {
        return NotePreferences.getIntegerPref(GlobalApp.getContext(), KEY_INVITEE_COUNT, 0);
    }

    public static void setPrefInviteeCount(int count) {
        NotePreferences.setIntegerPref(GlobalApp.getContext(), KEY_INVITEE_COUNT, count);
    }

    public static String getPrefInvitationAccount() {
        return NotePreferences.getStringPref(GlobalApp.getContext(), KEY_INVITATION_ACCOUNT, null);
    }

    public static void setPrefInvitationAccount(String account) {
        NotePreferences.setStringPref(GlobalApp.getContext(), KEY_INVITATION_ACCOUNT, account);
    }

    public static int getNotifyInviteeCount() {
        return NotePreferences.getIntegerPref(GlobalApp.getContext(), KEY_NOTIFY_INVITEE_COUNT, 0);
    }

    public static void setNotifyInviteeCount(int count) {
        NotePreferences.setIntegerPref(GlobalApp.getContext(), KEY_NOTIFY_INVITEE_COUNT, count);
    }

    /**
     * A share chooser whose text links to the app's store page with the account's invitation as
     * the install referrer, which InstallReferrerReceiver reads on the invitee's device. The id
     * is the one FetchInviteeRunnable derives from the same account.
     */
    public static Intent getReferralChooserIntent(Context context, String account) {
        // A name-based UUID, so the same account bytes always give the same id; getBytes uses the
        // platform default charset.
        String invitationId = UUID.nameUUIDFromBytes(account.getBytes()).toString();
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        try {
            // The form is encoded a second time so its "=" stays inside the referrer parameter. A
            // UUID id passes through the first encoding unchanged, and "invitation_id=<id>" then
            // becomes "invitation_id%3D<id>".
            link += "&referrer=" + URLEncoder.encode(getInvitationForm(invitationId), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // The chooser title is the invite string, and the send intent carries the app name as its
        // subject and the link as its only text.
        return Intent.createChooser(intent, context.getString(R.string.invite_str));
    }
}
